/*
 * Binds EndlessListView to CommentsListItemAdapter and Comments rows. The constructors only pass
 * through to the base class, which registers the scroll listener, and addAll appends each loaded
 * page.
 */
package com.mitetro.CustomClass;

import android.content.Context;
import android.util.AttributeSet;

import com.mitetro.Adapters.CommentsListItemAdapter;
import com.mitetro.Beans.Comments;

import java.util.ArrayList;

/**
 * Endless list of comments (see EndlessListView).
 */
public class ListViewComments extends EndlessListView<CommentsListItemAdapter, Comments> {

    public ListViewComments(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ListViewComments(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewComments(Context context) {
        super(context);
    }

    @Override
    protected void addAll(CommentsListItemAdapter adapter, ArrayList<Comments> data) {
        // addNewData calls notifyDataSetChanged right after this, so it is not repeated here.
        adapter.addAll(data);
    }
}
