/*
 * Supplies the account screen's toolbar title, its tab-strip layout and its three tab title
 * strings through one enum constant.
 */
package com.mitetro.Activities;

import android.content.Context;

import com.mitetro.R;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

public enum AccountRenterTabs {
    DISTRIBUTE_EVENLY(R.string.account_renter_title, R.layout.activity_account_renter_tabs) {
        @Override public int[] tabs() {
            return tab3();
        }
    };

    public int[] tabs() {
        return tab3();
    }

    /**
     * Returns the same three strings, in the same order, as the pager titles in
     * AccountRenter.onCreate.
     */
    public static int[] tab3() {
        return new int[] { R.string.tab_renter_1, R.string.tab_renter_2, R.string.tab_renter_3};
    }

    public final int titleResId;
    public final int layoutResId;

    private AccountRenterTabs(int titleResId, int layoutResId) {
        this.titleResId = titleResId;
        this.layoutResId = layoutResId;
    }

    public void startActivity(Context context) {
        AccountRenter.startActivity(context, this);
    }

    /**
     * Empty, so the setup call in AccountRenter changes nothing.
     */
    public void setup(SmartTabLayout viewPagerTab) {
    }
}
