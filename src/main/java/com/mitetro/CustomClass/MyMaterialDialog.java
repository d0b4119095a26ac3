package com.mitetro.CustomClass;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * MaterialDialog that remembers an index, such as the question it shows in a series.
 */
public class MyMaterialDialog extends MaterialDialog {

    private int index;

    public MyMaterialDialog(MaterialDialog.Builder builder) {
        super(builder);
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
