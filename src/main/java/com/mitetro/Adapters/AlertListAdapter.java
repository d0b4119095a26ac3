/*
 * Builds the rows of a dialog list from a label array and a parallel image array. The constructor
 * used decides the image source: URL strings loaded with Picasso, or drawable resource ids.
 * getView tells the two apart by whether the URL array is null. An empty URL or a zero id shows
 * the parking placeholder instead. Any failure while filling a row collapses it to one pixel and
 * hides it.
 */
package com.mitetro.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitetro.R;
import com.squareup.picasso.Picasso;

/**
 * Custom Adapter for Dialog List
 */
public class AlertListAdapter extends BaseAdapter {

    private Context context;
    private String[] arrayList;
    /**
     * Set only by the URL constructor and left null by the other one, which is how getView picks
     * the id array.
     */
    private String[] arrayImge;
    private int[] arrayImgeDw;

    public AlertListAdapter(Context context, String[] arrayList, String[] ImgeUr) {
        this.arrayList = arrayList;
        this.arrayImge = ImgeUr;
        this.context = context;
    }

    public AlertListAdapter(Context context, String[] arrayList, int[] ImgeId) {
        this.arrayList = arrayList;
        this.arrayImgeDw = ImgeId;
        this.context = context;
    }

    @Override
    public int getCount() {
        // The label array sets the row count, and each image array is read at the same index. With
        // 3 labels and 2 URLs, the third row throws inside getView and ends up hidden.
        return arrayList.length;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }


    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View vi = layoutInflater.inflate(R.layout.spinner_custom_list_items, viewGroup, false);
        if (vi.getVisibility() == View.GONE) {
            vi.setVisibility(View.VISIBLE);
            vi.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
        }
        try {
            ImageView picture = (ImageView) vi.findViewById(R.id.ivIcon);
            if (arrayImge != null) {
                if (!arrayImge[i].equals("")) {
                    Picasso.with(context).load(arrayImge[i]).placeholder(R.drawable.ic_placeholder_parking4x).into(picture);
                } else {
                    picture.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_placeholder_parking4x));
                }
            } else {
                if (arrayImgeDw[i] != 0) {
                    picture.setImageDrawable(context.getResources().getDrawable(arrayImgeDw[i]));
                } else {
                    picture.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_placeholder_parking4x));
                }
            }


            TextView name = (TextView) vi.findViewById(R.id.text1);
            name.setText(arrayList[i]);
            CheckBox cbItem = (CheckBox) vi.findViewById(R.id.cbItem);
            cbItem.setVisibility(View.GONE);
        } catch (Exception e) {
            // Any exception lands here, such as a missing view id or an index past the end of the
            // image array. A 1-pixel height is set along with GONE.
            vi.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    1));
            vi.setVisibility(View.GONE);
        }

        return vi;
    }

}
