/*
 * Payment-picker rows are made with Builder: its methods fill fields, and build() wraps the
 * builder itself. The item keeps that builder by reference and every getter reads it live, so
 * changing the builder after build() also changes items already built, and several build() calls
 * share one state.
 */
package com.mitetro.Beans;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;

/**
 * A row of the payment-method picker: material-dialogs' MaterialSimpleListItem (content, icon,
 * background colour) plus an enabled flag, for methods listed but not usable for the garage's
 * currency.
 */
public class PaymentsMaterialSimpleListItem {

    private final Builder mBuilder;

    private PaymentsMaterialSimpleListItem(Builder builder) {
        mBuilder = builder;
    }

    public Drawable getIcon() {
        return mBuilder.mIcon;
    }

    public CharSequence getContent() {
        return mBuilder.mContent;
    }

    @ColorInt
    public int getBackgroundColor() {
        return mBuilder.mBackgroundColor;
    }

    public boolean isEnabled() {
        return mBuilder.mEnabled;
    }

    public static class Builder {

        private final Context mContext;
        protected Drawable mIcon;
        protected CharSequence mContent;
        /**
         * Left at 0 unless backgroundColor is called, which as a ColorInt is fully transparent.
         */
        protected int mBackgroundColor;
        /**
         * Starts true, so a row is disabled only through setEnabled(false).
         */
        protected boolean mEnabled = true;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder icon(@DrawableRes int iconRes) {
            // The drawable is loaded at once through the stored context; an unknown resource id
            // makes ContextCompat throw.
            mIcon = ContextCompat.getDrawable(mContext, iconRes);
            return this;
        }

        public Builder content(CharSequence content) {
            mContent = content;
            return this;
        }

        public Builder content(@StringRes int contentRes) {
            // Resolves the string now and stores the text, so the row keeps that text even if
            // resources change later.
            return content(mContext.getString(contentRes));
        }

        public Builder backgroundColor(@ColorInt int color) {
            mBackgroundColor = color;
            return this;
        }

        public Builder setEnabled(boolean enabled) {
            mEnabled = enabled;
            return this;
        }

        public PaymentsMaterialSimpleListItem build() {
            return new PaymentsMaterialSimpleListItem(this);
        }
    }
}
