/*
 * Stand-in for com.kennyc.bottomsheet.BottomSheet (library not served): a dialog at the bottom of
 * the screen listing the visible items of a menu resource under an optional title. Choosing an
 * item reports it to the listener and closes the sheet.
 */
package com.kennyc.bottomsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

/**
 * Lays out the optional title and each visible menu item as a plain padded text row in a
 * full-width dialog pinned to the bottom of the window, with none of the item icons or grid layout
 * the library's sheet offers; a tap reports the item to the listener and then dismisses, so
 * onSheetDismissed follows onSheetItemSelected.
 */
public class BottomSheet extends Dialog {

    private BottomSheet(Context context, Menu menu, String title, Integer titleColor,
                        final BottomSheetListener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        if (title != null) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setPadding(padding, padding, padding, padding);
            if (titleColor != null)
                titleView.setTextColor(titleColor);
            layout.addView(titleView);
        }

        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible())
                continue;
            TextView itemView = new TextView(context);
            itemView.setText(item.getTitle());
            itemView.setPadding(padding, padding, padding, padding);
            itemView.setEnabled(item.isEnabled());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onSheetItemSelected(item);
                    dismiss();
                }
            });
            layout.addView(itemView);
        }

        setContentView(layout);
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (listener != null)
                    listener.onSheetShown();
            }
        });
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null)
                    listener.onSheetDismissed();
            }
        });
    }

    public static class Builder {

        private final Context mContext;
        private final int mMenuRes;
        private String mTitle;
        private Integer mTitleColor;
        private BottomSheetListener mListener;

        /**
         * menuRes: the menu resource whose items the sheet lists.
         */
        public Builder(Context context, int menuRes) {
            mContext = context;
            mMenuRes = menuRes;
        }

        public Builder setTitle(int titleRes) {
            mTitle = mContext.getString(titleRes);
            return this;
        }

        /**
         * null shows no title.
         */
        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setTitleColorRes(int colorRes) {
            mTitleColor = ContextCompat.getColor(mContext, colorRes);
            return this;
        }

        public Builder setListener(BottomSheetListener listener) {
            mListener = listener;
            return this;
        }

        public BottomSheet show() {
            Menu menu = new PopupMenu(mContext, new View(mContext)).getMenu();
            new MenuInflater(mContext).inflate(mMenuRes, menu);
            BottomSheet sheet = new BottomSheet(mContext, menu, mTitle, mTitleColor, mListener);
            sheet.show();
            return sheet;
        }
    }
}
