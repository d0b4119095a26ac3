/*
 * Renders each entry of a popup menu list as a row showing the entry's name and icon. The list
 * given to the constructor must hold MyPopupMenu objects, since getView casts each item to that
 * type. The layout resource must have a FrameLayout root holding textView1 and imageView1.
 */
package com.mitetro.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitetro.Beans.MyPopupMenu;
import com.mitetro.R;

import java.util.List;

/**
 * Class is responsible for filling the popup-menu adapters with menu-objects
 * defined in MyPopupMenu.java
 */
public class CustomAdapter extends ArrayAdapter {
    private LayoutInflater inflater;
    private int resource;
    private Context context;

    public CustomAdapter(Context ctx, int resourceId,
                         List menu) {
        super(ctx, resourceId, menu);
        this.resource = resourceId;
        this.inflater = LayoutInflater.from(ctx);
        this.context = ctx;
    }

    public View getView(int position, View view, ViewGroup parent) {
        // A new row is inflated on every call and the recycled view is not used. Because no parent
        // is given, the root's own layout parameters are not applied.
        FrameLayout convertView = (FrameLayout) inflater.inflate(resource, null);

        MyPopupMenu app = (MyPopupMenu) getItem(position);

        TextView txtName = (TextView) convertView.findViewById(R.id.textView1);
        txtName.setText(app.getName());


        ImageView imageCity = (ImageView) convertView.findViewById(R.id.imageView1);
        imageCity.setImageDrawable(app.getIcon());

        return convertView;
    }
}
