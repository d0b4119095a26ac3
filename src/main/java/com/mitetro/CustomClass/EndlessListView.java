package com.mitetro.CustomClass;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.github.clans.fab.FloatingActionButton;

import java.util.ArrayList;

/**
 * ListView that calls EndlessListener.loadData when scrolled to the end, showing a
 * footer while loading. With a button and a refresh layout set, scrolling down hides the button
 * and scrolling up shows it again, and pull-to-refresh is enabled only while the list is at its
 * top. A subclass names its adapter and row types and says how a page of rows joins the adapter.
 */
public abstract class EndlessListView<A extends BaseAdapter, T> extends ListView implements AbsListView.OnScrollListener {

    private A adapter;
    private View footer;
    private boolean isLoading;
    private EndlessListener listener;
    private FloatingActionButton fab;
    private SwipeRefreshLayout pullToRefresh;
    private int lastFirstVisibleItem;

    public EndlessListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnScrollListener(this);
    }

    public EndlessListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public EndlessListView(Context context) {
        super(context);
        setOnScrollListener(this);
    }

    /**
     * fab and pullToRefresh may be null.
     */
    public void setListener(EndlessListener listener, FloatingActionButton fab, SwipeRefreshLayout pullToRefresh) {
        this.listener = listener;
        this.fab = fab;
        this.pullToRefresh = pullToRefresh;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        if (pullToRefresh != null) {
            boolean atTop = firstVisibleItem == 0
                    && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
            if (pullToRefresh.isEnabled() != atTop)
                pullToRefresh.setEnabled(atTop);
        }

        if (fab != null) {
            if (firstVisibleItem > lastFirstVisibleItem && !fab.isHidden())
                fab.hide(true);
            else if (firstVisibleItem < lastFirstVisibleItem && fab.isHidden())
                fab.show(true);
        }
        lastFirstVisibleItem = firstVisibleItem;

        // True when the last row, footer included, is on screen.
        boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;

        // An empty list never triggers a load.
        if (getAdapter() != null && getAdapter().getCount() != 0) {
            if (loadMore && !isLoading && listener != null) {
                // isLoading blocks repeat calls while scrolling. Only addNewData clears it, so
                // after the last page (setShowFooter(false)) no further loads start.
                addFooterView(footer);
                isLoading = true;
                listener.loadData();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Call this before setAdapter.
     */
    public void setLoadingView(int resId) {
        LayoutInflater inflater = (LayoutInflater) super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footer = inflater.inflate(resId, null);
        addFooterView(footer);
    }

    public void setAdapter(A adapter) {
        super.setAdapter(adapter);
        this.adapter = adapter;
        // The footer shows only while a load is pending.
        removeFooterView(footer);
    }

    /** Adds one page of rows to the adapter. */
    protected abstract void addAll(A adapter, ArrayList<T> data);

    public void addNewData(ArrayList<T> data) {
        removeFooterView(footer);
        addAll(adapter, data);
        adapter.notifyDataSetChanged();
        isLoading = false;
    }

    public void setShowFooter(boolean show) {
        removeFooterView(footer);
        if (show)
            addFooterView(footer);
        adapter.notifyDataSetChanged();
    }

    public static interface EndlessListener {
        public void loadData();
    }
}
