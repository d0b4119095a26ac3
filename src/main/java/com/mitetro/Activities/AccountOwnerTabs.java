/*
 * Describes an account-owner tabbed screen as an enum constant carrying its title and layout
 * resource ids plus the string ids of its tab titles; startActivity hands the constant, with
 * optional extras, to AccountOwner.startActivity.
 */
package com.mitetro.Activities;

import android.content.Context;
import android.os.Bundle;

import com.mitetro.R;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

public enum AccountOwnerTabs {
    DISTRIBUTE_EVENLY(
            R.string.account_owner_title,
            R.layout.activity_account_owner_tabs) {
        @Override
        public int[] tabs() {
            return tab3();
        }
    };

    public final int titleResId;
    public final int layoutResId;

    AccountOwnerTabs(int titleResId, int layoutResId) {
        this.titleResId = titleResId;
        this.layoutResId = layoutResId;
    }

    public int[] tabs() {
        return tab3();
    }

    /**
     * Builds a new array on each call, so a caller may change the returned ids without affecting
     * any other caller.
     */
    public static int[] tab3() {
        return new int[] {R.string.tab_owner_1, R.string.tab_owner_2, R.string.tab_owner_3};
    }

    public void startActivity(Context context) {
        AccountOwner.startActivity(context, this);
    }

    public void startActivity(Context context, Bundle parameters) {
        AccountOwner.startActivity(context, this, parameters);
    }

    /**
     * Hook for per-constant tab setup; constants that need nothing leave the tab layout untouched.
     */
    public void setup(SmartTabLayout smartTabLayout) {
        // Default do nothing.
    }
}
