/*
 * Keeps the item names, their icons and a per-item selected flag in parallel arrays set by
 * setItems. The spinner itself never lists the items: its adapter holds one summary entry that
 * refreshText rebuilds. performClick opens a fresh checkable list dialog seeded from the flags and
 * copies the checks back only on OK. setSelection and getSelectedIndicies read and write the same
 * flags.
 */
package com.mitetro.CustomClass;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner that picks several items. A tap opens a dialog listing every item with its icon and a
 * check box; the spinner then shows the chosen names joined by ", ", or the default text when
 * none is chosen.
 */
public class MultiSelectSpinnerDrawable extends Spinner {

    /**
     * The three arrays start empty, so a tap before setItems opens an empty dialog.
     */
    private String[] items = new String[0];
    private int[] drawables = new int[0];
    private boolean[] selection = new boolean[0];
    private String title;
    private int iconRes;
    private String defaultText = "";
    /**
     * Holds exactly one entry, the summary text the closed spinner shows.
     */
    private ArrayAdapter<String> displayAdapter;

    public MultiSelectSpinnerDrawable(Context context) {
        super(context);
        init(context);
    }

    public MultiSelectSpinnerDrawable(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        displayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
        super.setAdapter(displayAdapter);
    }

    /**
     * names and drawables are parallel; title and iconRes head the dialog, defaultText shows
     * while nothing is selected. Clears the selection.
     */
    public void setItems(String[] names, int[] drawables, String title, int iconRes, String defaultText) {
        this.items = names;
        this.drawables = drawables;
        this.title = title;
        this.iconRes = iconRes;
        this.defaultText = defaultText;
        // A fresh array clears every earlier choice and matches the length of names; drawables is
        // not checked against it.
        this.selection = new boolean[names.length];
        refreshText();
    }

    /**
     * Selects exactly the given indices; those outside the item range are skipped.
     */
    public void setSelection(int[] indices) {
        // Clearing first means any index not passed in ends up deselected.
        for (int i = 0; i < selection.length; i++) {
            selection[i] = false;
        }
        for (int index : indices) {
            if (index >= 0 && index < selection.length)
                selection[index] = true;
        }
        refreshText();
    }

    /**
     * The indices come back in ascending order, for example [0, 2].
     */
    public List<Integer> getSelectedIndicies() {
        List<Integer> selected = new ArrayList<Integer>();
        for (int i = 0; i < selection.length; i++) {
            if (selection[i])
                selected.add(i);
        }
        return selected;
    }

    @Override
    public boolean performClick() {
        // A new list is built on each tap, so it reflects the current items and selection.
        final ListView list = new ListView(getContext());
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Converts 8 dp to pixels; at density 2.0 this gives 16 px of padding between icon and
        // text.
        final int padding = Math.round(8 * getResources().getDisplayMetrics().density);
        list.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_multiple_choice, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                // When drawables is shorter than items, the remaining rows get 0, which shows no
                // icon.
                int icon = position < drawables.length ? drawables[position] : 0;
                view.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
                view.setCompoundDrawablePadding(padding);
                return view;
            }
        });
        // Pre-checks the rows from the stored selection; Cancel discards any changes because the
        // flags are copied back only on OK.
        for (int i = 0; i < selection.length; i++) {
            list.setItemChecked(i, selection[i]);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setView(list)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Copies every row's check state back, then rebuilds the summary.
                        for (int i = 0; i < selection.length; i++) {
                            selection[i] = list.isItemChecked(i);
                        }
                        refreshText();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        if (iconRes != 0)
            builder.setIcon(iconRes);
        builder.show();
        // super.performClick is not called, so the Spinner's own dropdown never opens.
        return true;
    }

    private void refreshText() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < selection.length; i++) {
            if (selection[i]) {
                if (text.length() > 0)
                    text.append(", ");
                // With items A, B and C and indices 0 and 2 selected, the text becomes "A, C".
                text.append(items[i]);
            }
        }
        displayAdapter.clear();
        // When nothing is selected, the text falls back to defaultText, which is "" until setItems
        // sets it.
        displayAdapter.add(text.length() > 0 ? text.toString() : defaultText);
        displayAdapter.notifyDataSetChanged();
    }
}
