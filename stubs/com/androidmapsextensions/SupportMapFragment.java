/*
 * Stand-in for android-maps-extensions' com.androidmapsextensions.SupportMapFragment (library not
 * served; it needs Google Maps): a support Fragment whose view is a plain FrameLayout area showing
 * its GoogleMap stand-in. The map is handed out once the view exists.
 */
package com.androidmapsextensions;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private GoogleMap mMap;
    private final List<OnMapReadyCallback> mPending = new ArrayList<OnMapReadyCallback>();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout area = new FrameLayout(inflater.getContext());
        if (mMap == null)
            mMap = new GoogleMap();
        mMap.setArea(area);
        return area;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<OnMapReadyCallback> pending = new ArrayList<OnMapReadyCallback>(mPending);
        mPending.clear();
        for (OnMapReadyCallback callback : pending)
            callback.onMapReady(mMap);
    }

    /**
     * Calls back at once when the view exists, otherwise as soon as it has been made.
     */
    public void getExtendedMapAsync(OnMapReadyCallback callback) {
        if (mMap != null && getView() != null)
            callback.onMapReady(mMap);
        else
            mPending.add(callback);
    }
}
