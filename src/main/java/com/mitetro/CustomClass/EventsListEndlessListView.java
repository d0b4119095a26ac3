/*
 * A ListView of events that asks for the next page when the user scrolls to the end. It is its own
 * scroll listener: at the last row it shows a loading footer, sets isLoading and calls
 * EndlessListener.loadData, and addNewData appends the page, drops the footer and clears the flag.
 * setListener must come before the list can reach its end, and setAdapter before addNewData.
 */
package com.mitetro.CustomClass;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.mitetro.Adapters.EventsListAdapter;
import com.mitetro.Beans.Events;

import java.util.ArrayList;

public class EventsListEndlessListView extends ListView implements AbsListView.OnScrollListener {

    private EventsListAdapter adapter;
    private View footer;
    private boolean isLoading;
    private EndlessListener listener;

    public EventsListEndlessListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnScrollListener(this);
    }

    public EventsListEndlessListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public EventsListEndlessListView(Context context) {
        super(context);
        setOnScrollListener(this);
    }

    public void setListener(EndlessListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // True when the last row is on screen: with 10 items, first visible 6 and 4 visible, 6 + 4
        // >= 10 triggers a load.
        boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;

        // Nothing loads while getAdapter() is null or reports zero rows.
        if (getAdapter() != null && getAdapter().getCount() != 0) {

            if (loadMore) {
                // isLoading stops repeated scroll callbacks from adding more footers and calling
                // loadData again until addNewData resets it.
                if (!isLoading) {
                    addFooterView(footer);
                    isLoading = true;
                    listener.loadData();
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public void setLoadingView(int resId) {
        LayoutInflater inflater = (LayoutInflater) super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footer = inflater.inflate(resId, null);
        addFooterView(footer);
    }

    public void setAdapter(EventsListAdapter adapter) {
        super.setAdapter(adapter);
        this.adapter = adapter;
        // Removes the footer added by setLoadingView, so the list starts without the loading row.
        removeFooterView(footer);
    }

    public void addNewData(ArrayList<Events.DataEntity> data) {
        removeFooterView(footer);
        adapter.addAll(data);
        adapter.notifyDataSetChanged();
        // Clearing the flag here re-arms loading; until addNewData runs, reaching the end loads
        // nothing more.
        isLoading = false;
    }

    public void setShowLoading(boolean show) {
        if (show) {
            addFooterView(footer);
            adapter.notifyDataSetChanged();
        } else {
            removeFooterView(footer);
            adapter.notifyDataSetChanged();
        }
    }

    public static interface EndlessListener {
        public void loadData();
    }

    /**
     * Returns the current listener and changes nothing.
     */
    public EndlessListener setListener() {
        return listener;
    }

}
