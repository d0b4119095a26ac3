package com.mitetro.Beans;

import android.graphics.drawable.Drawable;

/**
 * One entry of a popup menu shown by CustomAdapter: its label and icon.
 */
public class MyPopupMenu {
    private String name;
    private Drawable icon;

    public MyPopupMenu(String name, Drawable icon) {
        this.name = name;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public Drawable getIcon() {
        return icon;
    }
}
