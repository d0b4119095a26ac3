/*
 * Binds EndlessListView to MyRenterReservationsListItemAdapter and AccountItems rows. Each
 * constructor only passes through to the base class, which sets up endless scrolling, and addAll
 * appends each page of the renter's reservations that the listener loads.
 */
package com.mitetro.CustomClass;

import android.content.Context;
import android.util.AttributeSet;

import com.mitetro.Adapters.MyRenterReservationsListItemAdapter;
import com.mitetro.Beans.AccountItems;

import java.util.ArrayList;

/**
 * Endless list of a renter's reservations (see EndlessListView).
 */
public class ListViewRenterReservations extends EndlessListView<MyRenterReservationsListItemAdapter, AccountItems> {

    public ListViewRenterReservations(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ListViewRenterReservations(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewRenterReservations(Context context) {
        super(context);
    }

    @Override
    protected void addAll(MyRenterReservationsListItemAdapter adapter, ArrayList<AccountItems> data) {
        // The base class's addNewData refreshes the list and clears its loading flag after this
        // returns.
        adapter.addAll(data);
    }
}
