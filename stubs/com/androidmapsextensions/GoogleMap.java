/*
 * Stand-in for android-maps-extensions' com.androidmapsextensions.GoogleMap (library not served;
 * it needs Google Maps): a plain map shown as a FrameLayout area. It keeps its markers, camera,
 * UI settings and listeners. Camera moves take effect at once and call the
 * camera-change listener; the map-loaded callback runs as soon as it is set; a tap or long press
 * on the area is a click or long click on the point the camera is centred on; an info window is
 * shown as a view in the middle of the area.
 */
package com.androidmapsextensions;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition cameraPosition);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    // Camera and UI settings live in the plain Google Maps stand-in.
    private final com.google.android.gms.maps.GoogleMap mMap = new com.google.android.gms.maps.GoogleMap();
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private FrameLayout mArea;
    private View mInfoWindow;
    private boolean mMyLocationEnabled;
    private int mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom;

    private InfoWindowAdapter mInfoWindowAdapter;
    private OnCameraChangeListener mOnCameraChangeListener;
    private OnMapClickListener mOnMapClickListener;
    private OnMapLongClickListener mOnMapLongClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnMarkerDragListener mOnMarkerDragListener;
    private OnMyLocationButtonClickListener mOnMyLocationButtonClickListener;

    GoogleMap() {
    }

    /**
     * Shows the map in this area (called by SupportMapFragment each time it makes its view).
     */
    void setArea(FrameLayout area) {
        mArea = area;
        mInfoWindow = null;
        area.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
        area.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnMapClickListener != null)
                    mOnMapClickListener.onMapClick(getCameraPosition().target);
            }
        });
        area.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mOnMapLongClickListener == null)
                    return false;
                mOnMapLongClickListener.onMapLongClick(getCameraPosition().target);
                return true;
            }
        });
    }

    public UiSettings getUiSettings() {
        return mMap.getUiSettings();
    }

    public void setPadding(int left, int top, int right, int bottom) {
        mPaddingLeft = left;
        mPaddingTop = top;
        mPaddingRight = right;
        mPaddingBottom = bottom;
        if (mArea != null)
            mArea.setPadding(left, top, right, bottom);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        mMarkers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        return new Circle(options);
    }

    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(mMarkers);
    }

    /**
     * Removes every marker and the shown info window.
     */
    public void clear() {
        mMarkers.clear();
        removeInfoWindow();
    }

    public void animateCamera(CameraUpdate update) {
        mMap.animateCamera(update);
        if (mOnCameraChangeListener != null)
            mOnCameraChangeListener.onCameraChange(getCameraPosition());
    }

    public CameraPosition getCameraPosition() {
        return mMap.getCameraPosition();
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    /**
     * The device's last known position (GPS first, then network) while the my-location layer is
     * on; null when it is off or no position is known.
     */
    public Location getMyLocation() {
        if (!mMyLocationEnabled || mArea == null)
            return null;
        LocationManager manager = (LocationManager) mArea.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null)
            location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        return location;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mOnMapLongClickListener = listener;
    }

    /**
     * The plain map has nothing to render, so it is loaded already: the callback runs at once.
     */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (callback != null)
            callback.onMapLoaded();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        mOnMarkerDragListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        mOnMyLocationButtonClickListener = listener;
    }

    /**
     * The adapter's getInfoWindow view, else its getInfoContents view, else the marker's title and
     * snippet, in the middle of the area.
     */
    void showInfoWindow(Marker marker) {
        if (mArea == null)
            return;
        removeInfoWindow();
        View view = null;
        if (mInfoWindowAdapter != null) {
            view = mInfoWindowAdapter.getInfoWindow(marker);
            if (view == null)
                view = mInfoWindowAdapter.getInfoContents(marker);
        }
        if (view == null) {
            TextView text = new TextView(mArea.getContext());
            String snippet = marker.getSnippet();
            text.setText(snippet == null || snippet.isEmpty() ? marker.getTitle() : marker.getTitle() + "\n" + snippet);
            view = text;
        }
        mArea.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mInfoWindow = view;
    }

    private void removeInfoWindow() {
        if (mArea != null && mInfoWindow != null)
            mArea.removeView(mInfoWindow);
        mInfoWindow = null;
    }
}
