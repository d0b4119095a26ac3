/*
 * Shows the selected item's text and, on click, opens a ListPopupWindow over a copy of the items
 * with the current one checked. attachDataSource resets the selection to the first item.
 * setItemChecked updates both text and index, and is also used by the popup when the user picks a
 * row, before the outside listener is told.
 */
package com.mitetro.CustomClass;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Text field that shows the selected item and, when tapped, drops down the whole list below
 * itself. Picking an item selects it and is reported to the item click listener.
 */
public class NiceSpinner extends TextView {

    private List<String> items = new ArrayList<String>();
    /**
     * Index into items of the shown entry; after attachDataSource it is 0 even when the list is
     * empty.
     */
    private int selectedIndex;
    private AdapterView.OnItemClickListener onItemClickListener;

    public NiceSpinner(Context context) {
        super(context);
        init();
    }

    public NiceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NiceSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDropDown();
            }
        });
    }

    /**
     * Replaces the items and selects the first one.
     */
    public void attachDataSource(List<String> dataset) {
        // Copies the list, so later changes to the caller's list do not reach the spinner.
        items = new ArrayList<String>(dataset);
        selectedIndex = 0;
        // An empty list shows "" rather than throwing.
        setText(items.isEmpty() ? "" : items.get(0));
    }

    public void addOnItemClickListener(AdapterView.OnItemClickListener listener) {
        // Replaces any earlier listener; only one is kept.
        this.onItemClickListener = listener;
    }

    /**
     * Selects the item at position; throws IndexOutOfBoundsException outside the items.
     */
    public void setItemChecked(int position) {
        // get runs first, so a bad position throws before selectedIndex changes.
        setText(items.get(position));
        selectedIndex = position;
    }

    private void showDropDown() {
        // A new popup is built on each click, listing the items as they are now.
        final ListPopupWindow popup = new ListPopupWindow(getContext());
        popup.setAnchorView(this);
        popup.setModal(true);
        popup.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_single_choice, items));
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The selection is updated before the listener runs, so the listener sees the new
                // text.
                setItemChecked(position);
                popup.dismiss();
                if (onItemClickListener != null)
                    onItemClickListener.onItemClick(parent, view, position, id);
            }
        });
        // The popup's ListView exists only after show, hence the choice mode is set afterwards and
        // guarded against null.
        popup.show();
        if (popup.getListView() != null) {
            popup.getListView().setChoiceMode(android.widget.ListView.CHOICE_MODE_SINGLE);
            popup.getListView().setItemChecked(selectedIndex, true);
        }
    }
}
