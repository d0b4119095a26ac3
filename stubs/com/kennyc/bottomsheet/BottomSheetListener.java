/*
 * Stand-in for com.kennyc.bottomsheet.BottomSheetListener (library not served): what the
 * BottomSheet stand-in reports.
 */
package com.kennyc.bottomsheet;

import android.view.MenuItem;

public interface BottomSheetListener {
    void onSheetShown();

    void onSheetItemSelected(MenuItem item);

    void onSheetDismissed();
}
