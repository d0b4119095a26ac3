/*
 * Binds EndlessListView to MyOwnerReservationsListItemAdapter and AccountItems rows. Each
 * constructor only passes through to the base class, which sets up the scroll listener, and addAll
 * appends each loaded page of reservations.
 */
package com.mitetro.CustomClass;

import android.content.Context;
import android.util.AttributeSet;

import com.mitetro.Adapters.MyOwnerReservationsListItemAdapter;
import com.mitetro.Beans.AccountItems;

import java.util.ArrayList;

/**
 * Endless list of an owner's reservations (see EndlessListView).
 */
public class ListViewOwnerReservations extends EndlessListView<MyOwnerReservationsListItemAdapter, AccountItems> {

    public ListViewOwnerReservations(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ListViewOwnerReservations(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewOwnerReservations(Context context) {
        super(context);
    }

    @Override
    protected void addAll(MyOwnerReservationsListItemAdapter adapter, ArrayList<AccountItems> data) {
        // The base class's addNewData refreshes the list after this returns.
        adapter.addAll(data);
    }
}
