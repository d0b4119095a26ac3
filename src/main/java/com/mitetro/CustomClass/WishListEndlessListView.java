/*
 * Extends ListView to load more rows when the user scrolls to the end. onScroll adds the footer
 * loading view, sets isLoading and calls the listener's loadData. The caller then hands the
 * fetched rows to addNewData, which removes the footer, appends the rows to the adapter and clears
 * the flag. setLoadingView must be called before scrolling so that footer holds an inflated view.
 */
package com.mitetro.CustomClass;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.mitetro.Adapters.WishListAdapter;
import com.mitetro.Beans.MarkerItems;

import java.util.ArrayList;

public class WishListEndlessListView extends ListView implements AbsListView.OnScrollListener
{

    private View footer;
    /**
     * Stops repeated loadData calls while a load is pending; only addNewData sets it back to
     * false.
     */
    private boolean isLoading;
    private EndlessListener listener;
    private WishListAdapter adapter;

    public WishListEndlessListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setOnScrollListener(this);
    }

    public WishListEndlessListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public WishListEndlessListView(Context context)
    {
        super(context);
        setOnScrollListener(this);
    }

    public void setListener(EndlessListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        if (getAdapter() == null)
            return;

        if (getAdapter().getCount() == 0)
            return;

        // Position one past the last visible row; e.g. first 10 plus 5 visible gives 15, which
        // reaches a total of 15 and starts a load.
        int l = visibleItemCount + firstVisibleItem;
        if (l >= totalItemCount && !isLoading)
        {
            // It is time to add new data. We call the listener
            addFooterView(footer);
            isLoading = true;

            listener.loadData();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
    }

    public void setLoadingView(int resId)
    {
        LayoutInflater inflater = (LayoutInflater) super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footer = inflater.inflate(resId, null);
        // The footer is added at once, but setAdapter removes it again, so once the adapter is set
        // the footer shows only while a load runs.
        this.addFooterView(footer);
    }

    public void setAdapter(WishListAdapter adapter)
    {
        super.setAdapter(adapter);
        this.adapter = adapter;
        this.removeFooterView(footer);
    }

    public void addNewData(ArrayList<MarkerItems> newData)
    {
        this.removeFooterView(footer);
        adapter.addAll(newData);
        adapter.notifyDataSetChanged();

        isLoading = false;
    }

    public void setShowLoading(boolean value)
    {
        if (value)
        {
            this.addFooterView(footer);
            adapter.notifyDataSetChanged();

        } else
        {
            this.removeFooterView(footer);
            adapter.notifyDataSetChanged();
        }
    }

    public EndlessListener setListener()
    {
        return listener;
    }

    public static interface EndlessListener
    {
        public void loadData();
    }
}
