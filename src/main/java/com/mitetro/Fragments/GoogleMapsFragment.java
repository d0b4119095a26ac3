/*
 * Shows a map of garages around a chosen position, drawn as a draggable position marker with a
 * search-radius circle, plus price and cluster markers built from database items. onViewCreated
 * adds the child map fragment. onResume requests the map asynchronously, and the ready callback
 * runs initializerMap to set up the UI, listeners, position marker and circle, and to ask for one
 * network location fix. Tapping, long-pressing, dragging, the my-location button, an address or a
 * location fix can change the position; the change is stored in AppPreferences, posted on EventBus
 * and handed to MainActivity. An "updateGarages" EventBus string starts an AsyncTask that builds
 * markers off the UI thread; the shared markers list skips positions already drawn until
 * clearMarkers resets it.
 */
package com.mitetro.Fragments;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.androidmapsextensions.Circle;
import com.androidmapsextensions.CircleOptions;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.OnMapReadyCallback;
import com.androidmapsextensions.SupportMapFragment;
import com.mitetro.Activities.FindParking;
import com.mitetro.Activities.FilterAvailableDialog;
import com.mitetro.Activities.MainActivity;
import com.mitetro.Beans.Money;
import com.mitetro.DBObject.dbClusterItems;
import com.mitetro.DBObject.dbMarkerItems;
import com.mitetro.R;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.Utils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.ui.IconGenerator;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.listeners.ActionClickListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class GoogleMapsFragment extends Fragment implements LocationListener {
    private AppPreferences appPreferences;
    public Button btnFilterOption, btnDate;
    private Button btnPlace;
    LocationManager L;
    MainActivity activity;
    /**
     * Kept so that onLocationChanged and onPause can remove this listener again; it is assigned in
     * initializerMap and in onProviderEnabled.
     */
    private LocationManager locationManager;
    private LinearLayout LayoutSearch;
    /**
     * Stays null until the async map callback sets it; setUpMapIfNeeded uses that null check, and
     * most public methods dereference it, so they need the map to be ready.
     */
    private GoogleMap map;
    /**
     * Saved state from onCreate, later handed to setWindowInfoLayout so the info-window adapter
     * can call getLayoutInflater(Bundle).
     */
    private Bundle mBundle;
    private SupportMapFragment mapFragment;
    /**
     * Four IconGenerators are built in onActivityCreated, one per marker look: regular, selected,
     * unavailable, and selected plus unavailable. Each has its own layout and its own LruCache.
     */
    private IconGenerator icon;
    public Circle circle_map;
    private IconGenerator icon_active;
    private IconGenerator icon_unavailable;
    private IconGenerator icon_active_unavailable;
    /**
     * ARGB colours for the circle: GRAY is the opaque stroke, and GRAY_ALPHA is the same RGB with
     * alpha 0x1A (26/255, about 10%) for the fill.
     */
    public final static int GRAY = 0xFF687177;
    public final static int GRAY_ALPHA = 0x1A687177;
    /**
     * Snapshots loaded by updateMarkers and then read by the background task and the count
     * getters; both stay null until the first update.
     */
    List<dbClusterItems> clusterList;
    CameraUpdate cameraUpdate;
    /**
     * Written on each iteration of the background loop in addMarkers, so these hold the last item
     * processed rather than any selection.
     */
    dbClusterItems itemCluster;
    List<dbMarkerItems> markerList;
    dbMarkerItems item;
    /**
     * Data of the garage marker currently highlighted by showFirstMarker; Book Now reads its id.
     * It is set to null when selecting fails.
     */
    private dbMarkerItems ItemID = null;
    /**
     * Marker whose icon is currently the selected variant; showFirstMarker uses it to restore the
     * previous icon, and every position change resets it to null.
     */
    private Marker MarkerPoint = null;
    /**
     * Differs from myPosition only by case: this is the map marker, while myPosition is the LatLng
     * value it is moved to.
     */
    private Marker MyPosition = null;
    /**
     * Makes hideMarkerInfo undo the selection layout only once per selection, so the activity's
     * hideInfo is not called repeatedly.
     */
    private boolean isShowInfo = false;
    /**
     * True after clearMarkers; onProgressUpdate auto-selects the first marker added while it is
     * set, then clears it.
     */
    private boolean isFirst = true;
    /**
     * Loaded from preferences in onCreateView, or (0,0) when parsing fails; onLocationChanged
     * treats exactly (0,0) as "no position yet".
     */
    private LatLng myPosition = null;
    /**
     * Zoom level for position changes: 13.95 by default, and updateMyLocation switches it to 19
     * for addresses whose first word is a positive number.
     */
    private float camera_distance = 13.95f;
    /**
     * Positions already drawn; the background task compares new items by LatLng equality against
     * it to skip duplicates, and only clearMarkers empties it.
     */
    List<LatLng> markers = new ArrayList<LatLng>();

    /**
     * Looks up the child by its container id first, so after recreation a restored map fragment is
     * reused instead of a second one being added. The transaction commits asynchronously, but
     * mapFragment is assigned right away.
     */
    private void createMapFragmentIfNeeded() {
        FragmentManager fm = getChildFragmentManager();
        mapFragment = (SupportMapFragment) fm.findFragmentById(R.id.mapview);
        if (mapFragment == null) {
            mapFragment = new SupportMapFragment();
            FragmentTransaction tx = fm.beginTransaction();
            tx.add(R.id.mapview, mapFragment);
            tx.commit();
        }
    }

    /**
     * Called from every onResume, so the async request is repeated until map has been assigned.
     * The callback initializes the Maps SDK before initializerMap uses BitmapDescriptorFactory and
     * CameraUpdateFactory; an initialization exception is only printed.
     */
    private void setUpMapIfNeeded() {
        if (map == null) {
            mapFragment.getExtendedMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;
                    try {
                        MapsInitializer.initialize(getActivity());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    initializerMap();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBundle = savedInstanceState;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The four generators get a null background so only the inflated layout is drawn. The
        // caches are also created here, not where they are declared, so the getIcon methods depend
        // on this having run; it does so before onResume triggers any marker work.
        icon = new IconGenerator(getActivity());
        icon.setBackground(null);
        icon.setContentView(getActivity().getLayoutInflater().inflate(R.layout.icon_map, null));
        icon_active = new IconGenerator(getActivity());
        icon_active.setBackground(null);
        icon_active.setContentView(getActivity().getLayoutInflater().inflate(R.layout.icon_map_active, null));
        icon_unavailable = new IconGenerator(getActivity());
        icon_unavailable.setBackground(null);
        icon_unavailable.setContentView(getActivity().getLayoutInflater().inflate(R.layout.icon_map_unavailable, null));
        icon_active_unavailable = new IconGenerator(getActivity());
        icon_active_unavailable.setBackground(null);
        icon_active_unavailable.setContentView(getActivity().getLayoutInflater().inflate(R.layout.icon_map_active_unavailable, null));
        cache = new LruCache<String, BitmapDescriptor>(128);
        cache_active = new LruCache<String, BitmapDescriptor>(128);
        cache_unavailable = new LruCache<String, BitmapDescriptor>(128);
        cache_active_unavailable = new LruCache<String, BitmapDescriptor>(128);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.marker_view_map, container, false);
        appPreferences = new AppPreferences(getActivity());
        try {
            Utils.log("LastLatitude: " + appPreferences.getString("LastLatitude", ""));
            Utils.log("LastLongitude: " + appPreferences.getString("LastLongitude", ""));
            Utils.log("MyLatitude: " + appPreferences.getString("MyLatitude"));
            Utils.log("MyLongitude: " + appPreferences.getString("MyLongitude"));
            // LastLatitude is read with the MyLatitude value passed as its default, and the same
            // for longitude. Any exception while reading or parsing, such as a missing value,
            // leaves the position at (0,0).
            myPosition = new LatLng(Double.parseDouble(appPreferences.getString("LastLatitude", appPreferences.getString("MyLatitude"))), Double.parseDouble(appPreferences.getString("LastLongitude", appPreferences.getString("MyLongitude"))));
        } catch (Exception e) {
            e.printStackTrace();
            myPosition = new LatLng(0, 0);
        }
        LayoutSearch = (LinearLayout) v.findViewById(R.id.LayoutSearchMap);
        // The host must be MainActivity; the cast fails for any other activity, and many methods
        // below use its fields and callbacks.
        activity = ((MainActivity) getActivity());
        btnPlace = (Button) v.findViewById(R.id.btnPlace);
        btnPlace.setText(activity.FindParkingLocation);
        // Opens the FindParking search, tagged with activity_from "map" so that screen can tell
        // where it was opened from.
        btnPlace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, FindParking.class);
                intent.putExtra("activity_from", "map");
                activity.startActivity(intent);
            }
        });
        btnDate = (Button) v.findViewById(R.id.btnDate);
        btnDate.setText(activity.search_text);
        btnFilterOption = (Button) v.findViewById(R.id.btnFilterOption);
        setMapFilterType();
        Button btnBookNow = (Button) v.findViewById(R.id.btnBookNow);
        // Books the garage last highlighted through showFirstMarker, reading its id from ItemID
        // when clicked.
        btnBookNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity sct = (MainActivity) getActivity();
                sct.getBookNow(ItemID.get_Id());
            }
        });
        Utils.sendAnalyticsScreenName(activity.getApplication(), "Garages/Map");
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The child map fragment can only be added once the view exists, because its container
        // R.id.mapview is part of the layout inflated in onCreateView.
        createMapFragmentIfNeeded();
    }

    /**
     * Adopts a fix only while no position is known, i.e. exactly (0,0). It then moves the marker
     * created in initializerMap and always unregisters, so each request yields at most one update.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (myPosition.latitude == 0 && myPosition.longitude == 0) {
            appPreferences.setString("MyLatitude", "" + location.getLatitude());
            appPreferences.setString("MyLongitude", "" + location.getLongitude());
            appPreferences.setString("MyLocationText", getString(R.string.point_location_title));
            myPosition = new LatLng(location.getLatitude(), location.getLongitude());
            MyPosition.setPosition(myPosition);
            activity.setMyPosition(myPosition);
        }
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Re-registers for network updates when a provider is switched on; the arguments are a 400 ms
     * minimum interval and a 1000 m minimum distance. Any failure, for example a missing
     * permission, is only printed.
     */
    @Override
    public void onProviderEnabled(String provider) {
        try {
            locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 400, 1000, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    //Enable Location
    public void setEnableLocation() {
        // Asks the user to turn on location; the positive button opens the system location-source
        // settings screen, and the negative one just closes the dialog.
        new MaterialDialog.Builder(activity)
                .title(getActivity().getString(R.string.enable_location_title))
                .iconRes(R.drawable.ic_pin)
                .content(getActivity().getString(R.string.enable_location_msg))
                .positiveText(getActivity().getString(R.string.enable))
                .negativeText(getActivity().getString(R.string.cancel))
                .dividerColorRes(R.color.fleck_text_active)
                .positiveColorRes(R.color.fleck_text_active)
                .negativeColorRes(R.color.fleck_text_inactive)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        Intent I = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(I);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    //Enable En Init Filter Options
    public void initFilterOptions() {
        // Both buttons open the same FilterAvailableDialog under the tag "Calendar". These
        // listeners are attached only from initializerMap, so until the map is ready the buttons
        // do nothing.
        btnDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FilterAvailableDialog dt = new FilterAvailableDialog();
                dt.show(getFragmentManager(), "Calendar");
            }
        });
        btnFilterOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FilterAvailableDialog dt = new FilterAvailableDialog();
                dt.show(getFragmentManager(), "Calendar");
            }
        });
    }

    //Inicializar Mapa
    public void initializerMap() {
        // Step order matters. The listeners and info-window adapter exist before any marker is
        // added, and the position marker is created before location updates are requested, because
        // onLocationChanged moves that marker. The 100 dp top padding shifts the controls and
        // camera centre down.
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.setPadding(0, Utils.DpToPixel(100, getActivity().getApplication()), 0, 0);
        activity.setFloatingMenuBottomPaddingDp(10);
        initFilterOptions();
        setStartInitialCameraPosition();
        setMapListeners();
        setWindowInfoLayout(mBundle);
        // Draggable so the drag listener can move the position; clusterGroup(-1) keeps this marker
        // out of the library's clustering.
        MyPosition = map.addMarker(new MarkerOptions().position(myPosition)
                        .title(getActivity().getString(R.string.marker_my_position_title))
                        .snippet(getActivity().getString(R.string.marker_my_position_msg))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_my_position))
                        .draggable(true).clusterGroup(-1)
        );
        // The radius in miles is half of progressDistance + 10, converted to meters by Utils; for
        // example, progressDistance 10 gives 10 miles.
        circle_map = map.addCircle(new CircleOptions()
                        .center(myPosition)
                        .radius(Utils.milesToMeters(getConvertedValue(activity.progressDistance + 10)))
                        .strokeColor(GRAY)
                        .fillColor(GRAY_ALPHA)
                        .visible(true)
                        .strokeWidth(2)
        );
        L = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The prompt appears only when both GPS and network are off, but the network request below
        // is attempted either way.
        if (!L.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !L.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            setEnableLocation();
        }
        try {
            locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 400, 1000, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Halves the value; for example, a progressDistance of 6 gives 6 + 10 = 16, which becomes 8.0.
     */
    public float getConvertedValue(int intVal) {
        return .5f * intVal;
    }

    //Setear tipo de Informacion
    public void setWindowInfoLayout(final Bundle savedInstanceState) {
        final Bundle bundle = savedInstanceState;
        // Returning null from getInfoWindow keeps the default window frame, and getInfoContents
        // fills it with a layout showing only the snippet. Garage markers get an empty snippet,
        // cluster markers the space count, and the position marker its message.
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker arg0) {
                return null;
            }

            @Override
            public View getInfoContents(Marker arg0) {
                View v = getLayoutInflater(bundle).inflate(R.layout.map_info_window, null);
                TextView tvLat = (TextView) v.findViewById(R.id.description);
                tvLat.setText("" + arg0.getSnippet());
                return v;
            }
        });
    }

    //Eventos iniciales del mapa
    public void setStartInitialCameraPosition() {
        // The starting LatLng is posted on EventBus before the camera animates, so subscribers
        // learn the initial position even before any user change.
        cameraUpdate = CameraUpdateFactory.newLatLngZoom(myPosition, camera_distance);
        EventBus.getDefault().post(myPosition);
        map.animateCamera(cameraUpdate);
    }

    //Eventos del mapa
    public void setMapListeners() {
        // Returning false lets the map's default behaviour run too, moving the camera to the
        // device location alongside goToMyLocation.
        map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                activity.hideFloatingMenuOptions();
                Utils.log("onMyLocationButtonClick");
                goToMyLocation();
                return false;
            }
        });
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                Utils.log("Zoom: " + cameraPosition.zoom);
            }
        });
        // A non-cluster marker whose title is not the position title is treated as a garage: the
        // panel opens, the camera centres on it at the current zoom, and it is highlighted. The
        // position marker only shows its info window. Returning true stops the default centring
        // and info window for all markers.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(final Marker marker) {
                activity.hideFloatingMenuOptions();
                if (marker != null && !marker.isCluster()
                        && !marker.getTitle().equals(getActivity().getString(R.string.marker_my_position_title))) {
                    try {
                        activity.showInfo(((dbMarkerItems) marker.getData()).get_Id(), true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Keeps the current zoom and only re-centres, unlike position changes, which
                    // zoom to camera_distance.
                    cameraUpdate = CameraUpdateFactory.newLatLngZoom(marker.getPosition(), map.getCameraPosition().zoom);
                    map.animateCamera(cameraUpdate);
                    showFirstMarker(marker);
                } else if (marker != null && !marker.isCluster()) {
                    marker.showInfoWindow();
                }
                return true;
            }
        });
        // Confirms before using the long-pressed point as the new position. The positive branch
        // runs the same update sequence as onMapClick, dragging, and goPointPatch.
        map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(final LatLng latLng) {
                activity.hideFloatingMenuOptions();
                final LatLng aux = latLng;
                new MaterialDialog.Builder(activity)
                        .title(getActivity().getString(R.string.set_maker_position_title))
                        .iconRes(R.drawable.ic_my_position)
                        .content(getActivity().getString(R.string.set_maker_position_msg))
                        .positiveText(getActivity().getString(R.string.yes))
                        .negativeText(getActivity().getString(R.string.cancel))
                        .dividerColorRes(R.color.fleck_text_active)
                        .positiveColorRes(R.color.fleck_text_active)
                        .negativeColorRes(R.color.fleck_text_inactive)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                myPosition = aux;
                                // Persisted as MyLatitude/MyLongitude only; LastLatitude is not
                                // written here.
                                appPreferences.setString("MyLatitude", "" + myPosition.latitude);
                                appPreferences.setString("MyLongitude", "" + myPosition.longitude);
                                MyPosition.setPosition(myPosition);
                                activity.setMyPosition(myPosition);
                                EventBus.getDefault().post(MyPosition.getPosition());
                                cameraUpdate = CameraUpdateFactory.newLatLngZoom(MyPosition.getPosition(), camera_distance);
                                map.animateCamera(cameraUpdate);
                                hideKeyboard();
                                // Clears the selection panel and padding, then nulls MarkerPoint
                                // so setCameraPosition and showFirstMarker no longer refer to the
                                // old garage.
                                hideMarkerInfo();
                                MarkerPoint = null;
                                activity.setMyPosition(myPosition);
                                // Lets the activity reload its garage list for the new position;
                                // marker updates come later through the "updateGarages" event.
                                activity.refreshGarageList();
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
        // Unlike the long-press path, the keyboard and any selection panel are hidden before the
        // dialog opens, so a tap on the map deselects a garage even if the dialog is cancelled.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(final LatLng point) {
                hideKeyboard();
                hideMarkerInfo();
                activity.hideFloatingMenuOptions();
                final LatLng aux = point;
                new MaterialDialog.Builder(activity)
                        .title(getActivity().getString(R.string.set_maker_position_title))
                        .iconRes(R.drawable.ic_my_position)
                        .content(getActivity().getString(R.string.set_maker_position_msg))
                        .positiveText(getActivity().getString(R.string.yes))
                        .negativeText(getActivity().getString(R.string.cancel))
                        .dividerColorRes(R.color.fleck_text_active)
                        .positiveColorRes(R.color.fleck_text_active)
                        .negativeColorRes(R.color.fleck_text_inactive)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                myPosition = aux;
                                appPreferences.setString("MyLatitude", "" + myPosition.latitude);
                                appPreferences.setString("MyLongitude", "" + myPosition.longitude);
                                MyPosition.setPosition(myPosition);
                                activity.setMyPosition(myPosition);
                                EventBus.getDefault().post(MyPosition.getPosition());
                                cameraUpdate = CameraUpdateFactory.newLatLngZoom(MyPosition.getPosition(), camera_distance);
                                map.animateCamera(cameraUpdate);
                                hideKeyboard();
                                hideMarkerInfo();
                                MarkerPoint = null;
                                activity.setMyPosition(myPosition);
                                activity.refreshGarageList();
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // Turns on the my-location layer once tiles have loaded; the my-location button
                // and map.getMyLocation() in goToMyLocation rely on it.
                if (!map.isMyLocationEnabled()) {
                    map.setMyLocationEnabled(true);
                }
            }
        });
        // Only the position marker is created draggable in this class, so the drag-end handler
        // always updates the user position.
        map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {
                activity.hideFloatingMenuOptions();
            }

            @Override
            public void onMarkerDrag(Marker marker) {
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                // The marker's final position is applied right away, without the confirmation
                // dialog the tap paths use.
                myPosition = marker.getPosition();
                appPreferences.setString("MyLatitude", "" + myPosition.latitude);
                appPreferences.setString("MyLongitude", "" + myPosition.longitude);
                MyPosition.setPosition(myPosition);
                activity.setMyPosition(myPosition);
                EventBus.getDefault().post(MyPosition.getPosition());
                cameraUpdate = CameraUpdateFactory.newLatLngZoom(MyPosition.getPosition(), camera_distance);
                map.animateCamera(cameraUpdate);
                hideKeyboard();
                hideMarkerInfo();
                MarkerPoint = null;
                activity.setMyPosition(myPosition);
                activity.refreshGarageList();

            }
        });
    }

    /**
     * A bounds built from one point has that point as its centre, so this re-centres on the
     * selected marker at the current zoom; it does nothing when no marker is selected.
     */
    public void setCameraPosition() {
        if (MarkerPoint != null) {
            LatLngBounds garage = new LatLngBounds(MarkerPoint.getPosition(), MarkerPoint.getPosition());
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(garage.getCenter(), map.getCameraPosition().zoom));
        }
    }

    /**
     * Only logs the given percent; the map padding is not changed here.
     */
    public void setMapPadding(float percent) {
        Utils.log("percent: " + percent);
    }

    /**
     * Moves the position to a fixed coordinate, labelled with the default_location string, and
     * runs the usual update sequence: store, move marker, post, animate, reset selection, refresh.
     */
    public void goPointPatch() {
        myPosition = new LatLng(37.8686054, -122.2503127);
        appPreferences.setString("MyLatitude", "" + myPosition.latitude);
        appPreferences.setString("MyLongitude", "" + myPosition.longitude);
        appPreferences.setString("MyLocationText", getString(R.string.default_location));
        MyPosition.setPosition(myPosition);
        activity.setMyPosition(myPosition);
        EventBus.getDefault().post(MyPosition.getPosition());
        cameraUpdate = CameraUpdateFactory.newLatLngZoom(MyPosition.getPosition(), camera_distance);
        map.animateCamera(cameraUpdate);
        hideKeyboard();
        hideMarkerInfo();
        MarkerPoint = null;
        activity.setMyPosition(myPosition);
        activity.refreshGarageList();
    }

    //Mostrar la primera opcion
    public void showFirstMarker(Marker marker) {
        try {
            if (MarkerPoint != null) {
                dbMarkerItems tmp = MarkerPoint.getData();
                int priceToDisplay = (int) Math.ceil(Double.parseDouble(Utils.getPreferredPrice(
                        activity.getFilterTypeLabel(),
                        Math.ceil(tmp.getPrice()),
                        Math.ceil(tmp.getPriceDaily()),
                        Math.ceil(tmp.getPriceMonthly()), true, activity)));
                // ItemID still holds the previous selection's data here, so its availability flags
                // match MarkerPoint's item before both are replaced below.
                MarkerPoint.setIcon(getIconColor(priceToDisplay, tmp.getCurrency(), ItemID.isRes_av(), ItemID.isCal_av()));
            }
            MarkerPoint = marker;
            ItemID = (dbMarkerItems) marker.getData();
            int priceToDisplay = (int) Math.ceil(Double.parseDouble(Utils.getPreferredPrice(
                    activity.getFilterTypeLabel(),
                    Math.ceil(ItemID.getPrice()),
                    Math.ceil(ItemID.getPriceDaily()),
                    Math.ceil(ItemID.getPriceMonthly()), true, activity)));
            marker.setIcon(getIconColorSelected(priceToDisplay, ItemID.getCurrency(), ItemID.isRes_av(), ItemID.isCal_av()));
            isShowInfo = true;
            // A 75 dp bottom padding and an 85 dp floating-menu padding leave room for the info
            // panel; hideMarkerInfo puts back the 0 and 10 set by initializerMap.
            map.setPadding(0, Utils.DpToPixel(100, getActivity().getApplication()), 0, Utils.DpToPixel(75, getActivity().getApplication()));
            activity.setFloatingMenuBottomPaddingDp(85);
        } catch (Exception e) {
            Utils.log("Error en: map.setOnMarkerClickListener");
            e.printStackTrace();
            ItemID = null;
            MarkerPoint = null;
        }
    }

    //Ocultar Informacion del MAPA
    public void hideMarkerInfo() {
        // Does nothing unless a selection is showing. Only ArrayIndexOutOfBoundsException is
        // caught, so any other exception reaches the caller.
        try {
            if (isShowInfo == true) {
                isShowInfo = false;
                activity.hideInfo();
                map.setPadding(0, Utils.DpToPixel(100, getActivity().getApplication()), 0, 0);
                activity.setFloatingMenuBottomPaddingDp(10);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            Utils.log("Error: " + e.toString());
        }
    }

    //Obtener el tipo de filtro para el tipo de precio
    public void setMapFilterType() {
        // Shows the activity's current filter label, which also decides which price
        // getPreferredPrice picks for the icons.
        btnFilterOption.setText(activity.getFilterTypeLabel());
    }

    //Habilitar Layout de Busqueda
    public void enableSearchLayout(boolean enable) {
        // Only direct children of the search layout are toggled; nested views keep their state.
        // All map gestures are switched together.
        for (int i = 0; i < LayoutSearch.getChildCount(); i++) {
            View view = LayoutSearch.getChildAt(i);
            view.setEnabled(enable);
        }
        map.getUiSettings().setAllGesturesEnabled(enable);
        map.getUiSettings().setScrollGesturesEnabled(enable);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * map.clear removes every marker and circle, including the position marker and radius circle,
     * so both are rebuilt. Emptying markers lets the next update re-add all items, and isFirst
     * makes the first of them auto-selected.
     */
    public void clearMarkers() {
        isFirst = true;
        hideMarkerInfo();
        map.clear();
        markers.clear();
        MyPosition = map.addMarker(new MarkerOptions().position(myPosition)
                        .title(getActivity().getString(R.string.marker_my_position_title))
                        .snippet(getActivity().getString(R.string.marker_my_position_msg))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_my_position))
                        .draggable(true).clusterGroup(-1)
        );
        circle_map = map.addCircle(new CircleOptions()
                        .center(myPosition)
                        .radius(Utils.milesToMeters(getConvertedValue(activity.progressDistance + 10)))
                        .strokeColor(GRAY)
                        .fillColor(GRAY_ALPHA)
                        .visible(true)
                        .strokeWidth(2)
        );
    }

    //Obtener la cantidad de garages Encontrados
    public int getMarkerListCount() {
        // Returns 0 before the first updateMarkers call, when the list is still null.
        return (markerList != null ? markerList.size() : 0);
    }

    //Obtener la cantidad de cluster garages Encontrados
    public int geClusterListCount() {
        return (clusterList != null ? clusterList.size() : 0);
    }

    //Actualizar la informacion de nuestra ubicacion
    public void updateMyLocation(String address_location) {
        // The point-location title means "use the device location". For other text, a positive
        // leading number zooms closer: "221 Main St" gives 19, while "Main St"
        // (NumberFormatException) or "0 Main" give 13.95. Coordinates are then re-read from
        // preferences, so the caller must store them first. Read failures show a short snackbar.
        if (address_location.equals(getString(R.string.point_location_title))) {
            goToMyLocation();
        } else {
            if (address_location != null && !address_location.isEmpty()) {
                String s = address_location.trim();
                String[] ss = s.split(" ");
                try {
                    int num = Integer.parseInt(ss[0]);
                    if (num > 0) {
                        camera_distance = 19.0f;
                    } else {
                        camera_distance = 13.95f;
                    }
                } catch (NumberFormatException nfe) {
                    camera_distance = 13.95f;
                    Utils.log("No se pudo convertir la primera cadena a numero");
                }
            }
            try {
                btnPlace.setText(activity.FindParkingLocation);
                // Same lookup as onCreateView: LastLatitude with MyLatitude passed as the default.
                // A missing or unparseable value throws and takes the snackbar branch.
                myPosition = new LatLng(Double.parseDouble(appPreferences.getString("LastLatitude", appPreferences.getString("MyLatitude"))), Double.parseDouble(appPreferences.getString("LastLongitude", appPreferences.getString("MyLongitude"))));
                MyPosition.setPosition(myPosition);
                EventBus.getDefault().post(MyPosition.getPosition());
                cameraUpdate = CameraUpdateFactory.newLatLngZoom(MyPosition.getPosition(), camera_distance);
                map.animateCamera(cameraUpdate);
                hideKeyboard();
                hideMarkerInfo();
                MarkerPoint = null;
                activity.setMyPosition(myPosition);
                activity.refreshGarageList();
            } catch (Exception e) {
                SnackbarManager.show(
                        Snackbar.with(activity)
                                .text(getActivity().getString(R.string.error_getting_location_info_msg))
                                .actionLabel(getActivity().getString(R.string.ok))
                                .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        snackbar.dismiss();
                                    }
                                })
                        , activity);
                e.printStackTrace();
            }
        }
    }

    /**
     * map.getMyLocation() yields no location when the layer is off or has no fix, and the
     * resulting exception leads to the enable-location prompt. Both the My* and Last* keys are
     * written, so later preference reads in onCreateView and updateMyLocation return this fix. The
     * button and the activity's FindParkingLocation switch to the point-location title.
     */
    public void goToMyLocation() {
        try {
            myPosition = new LatLng(map.getMyLocation().getLatitude(), map.getMyLocation().getLongitude());
            MyPosition.setPosition(myPosition);
            activity.setMyPosition(myPosition);
            MarkerPoint = null;
            appPreferences.setString("MyLatitude", "" + map.getMyLocation().getLatitude());
            appPreferences.setString("MyLongitude", "" + map.getMyLocation().getLongitude());
            appPreferences.setString("LastLatitude", "" + map.getMyLocation().getLatitude());
            appPreferences.setString("LastLongitude", "" + map.getMyLocation().getLongitude());
            btnPlace.setText(getString(R.string.point_location_title));
            appPreferences.setString("MyLocationText", getString(R.string.point_location_title));
            appPreferences.setString("LastLocationText", getString(R.string.point_location_title));
            activity.FindParkingLocation = getString(R.string.point_location_title);
            activity.setMyPosition(myPosition);
            cameraUpdate = CameraUpdateFactory.newLatLngZoom(MyPosition.getPosition(), camera_distance);
            map.animateCamera(cameraUpdate);
            activity.refreshGarageList();
        } catch (Exception e) {
            setEnableLocation();
            Utils.log("Error: OnMyLocationButtonClickListener");
            e.printStackTrace();
        }
    }

    //Obtener la informacion del mapa
    public String getLocationText() {
        return btnPlace.getText().toString();
    }

    @Override
    public void onResume() {
        // The child map fragment is resumed before super, and the map is then requested;
        // setUpMapIfNeeded does nothing once map is set.
        if (mapFragment != null) {
            mapFragment.onResume();
        }
        super.onResume();
        setUpMapIfNeeded();
    }

    @Override
    public void onPause() {
        if (mapFragment != null) {
            mapFragment.onPause();
        }
        super.onPause();
        // Stops location updates when the fragment leaves the foreground; they are requested again
        // only through initializerMap or onProviderEnabled.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onStop() {
        // Paired with the register call in onStart, so onEventMainThread receives events only
        // while the fragment is started.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus delivers events to onEventMainThread on the main thread; only String events
        // reach it, so the LatLng and list this class posts are not received here.
        EventBus.getDefault().register(this);
    }

    //Evento de actualizacion de los Garages
    public void onEventMainThread(String request) {
        // Any string other than "updateGarages" is ignored.
        if (!request.equals("updateGarages")) {
            return;
        } else {
            updateMarkers();
        }
    }

    //Actualizacion de los marcadores y del cluster de los marcadores
    public void updateMarkers() {
        // Both lists are loaded on the calling thread. Garages are filtered by the activity's
        // current filter, while clusters are loaded unfiltered.
        markerList = dbMarkerItems.getAllByFilter(activity.getFilter());
        clusterList = dbClusterItems.getAll();
        new addMarkers().execute();
    }

    //Tarea con progreso para la informacion de los marcadores
    class addMarkers extends AsyncTask<String, MarkerOptions, String> {

        /**
         * Builds marker options off the UI thread and hands each one to onProgressUpdate through
         * publishProgress. Icons are rendered here through the caches. Garages and clusters sit in
         * separate try blocks, so a failure in one list still lets the other be processed. The
         * returned result is always empty.
         */
        @Override
        protected String doInBackground(String... params) {
            String result = "";

            try {
                if (markerList != null && markerList.size() > 0) {
                    int marker_count = markerList.size();
                    int count_add = 0;
                    int count_not_add = 0;
                    for (int i = 0; i < marker_count; i++) {
                        item = markerList.get(i);
                        int priceToDisplay = (int) Math.ceil(Double.parseDouble(Utils.getPreferredPrice(
                                activity.getFilterTypeLabel(),
                                Math.ceil(item.getPrice()),
                                Math.ceil(item.getPriceDaily()),
                                Math.ceil(item.getPriceMonthly()), true, activity)));
                        LatLng aux = new LatLng(item.getLatitude(), item.getLongitude());
                        // Skips any item whose exact LatLng was already drawn since the last
                        // clearMarkers, so repeated updates only add new positions.
                        if (!markers.contains(aux)) {
                            markers.add(aux);
                            publishProgress(new MarkerOptions().position(new LatLng(item.getLatitude(), item.getLongitude()))
                                    .title(item.getTitle())
                                    .snippet("")
                                    .data(item)
                                    .icon(getIconColor(priceToDisplay, item.getCurrency(), item.isCal_av(), item.isRes_av()))
                            );
                            count_add++;
                        } else {
                            count_not_add++;
                        }
                    }
                    Utils.log("Add Markers:" + count_add + " Not Added Markers:" + count_not_add);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (clusterList != null && clusterList.size() > 0) {
                    int cluster_count = clusterList.size();
                    int count_add = 0;
                    int count_not_add = 0;
                    for (int i = 0; i < cluster_count; i++) {
                        itemCluster = clusterList.get(i);
                        // A cluster is drawn only if it is unseen and farther from the position
                        // than the circle radius. With progressDistance 10 the limit is 10 miles
                        // in meters, so a cluster 5 miles away is skipped and one 15 miles away is
                        // added.
                        Double minDistance = Utils.milesToMeters(getConvertedValue(activity.progressDistance + 10));
                        LatLng pos1 = new LatLng(itemCluster.getLatitude(), itemCluster.getLongitude());
                        LatLng pos2 = new LatLng(myPosition.latitude, myPosition.longitude);
                        Double distanceFromCluster = Utils.distanceToInMeter(pos1, pos2);
                        LatLng aux = new LatLng(itemCluster.getLatitude(), itemCluster.getLongitude());
                        if (!markers.contains(aux) && distanceFromCluster > minDistance) {
                            markers.add(aux);
                            publishProgress(new MarkerOptions().position(new LatLng(itemCluster.getLatitude(), itemCluster.getLongitude()))
                                    .title(Math.round(itemCluster.getNumspaces()) + " " + getString(R.string.spaces_area))
                                    .snippet(Math.round(itemCluster.getNumspaces()) + " " + getString(R.string.spaces_area))
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_cluster))
                            );
                            count_add++;
                        } else {
                            count_not_add++;
                        }
                    }
                    Utils.log("Add Cluster Markers:" + count_add + " Not Added Cluster Markers:" + count_not_add);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(MarkerOptions... options) {
            // Runs on the UI thread once per published option. The anchor's vertical fraction
            // animates from 20 down to 1 over 500 ms, so the icon starts far above its point and
            // drops until its bottom edge rests on the position.
            final Marker m = map.addMarker(options[0]);
            ValueAnimator va = ValueAnimator.ofFloat(20f, 1f);
            va.setDuration(500);
            va.setInterpolator(new AccelerateInterpolator());
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    m.setAnchor(0, (Float) animation.getAnimatedValue());
                }
            });
            va.start();
            // The first marker added after clearMarkers opens its garage panel and becomes the
            // selected marker. If its data is not a garage, the panel call fails and is only
            // printed.
            if (isFirst == true) {
                isFirst = false;
                try {
                    activity.showInfo(((dbMarkerItems) m.getData()).get_Id());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                showFirstMarker(m);
            }
        }

        /**
         * Posts the full filtered list, not just the markers added this run, and passes the same
         * list to the activity's list view.
         */
        protected void onPostExecute(String result) {
            EventBus.getDefault().post(markerList);
            activity.updateFragmentList(markerList);
        }
    }

    //Distancia del circulo del mapa
    public void setCircleRadius() {
        // Re-centres the circle on the current position and recomputes the radius from
        // progressDistance; call it after either one changes.
        circle_map.setCenter(myPosition);
        circle_map.setRadius(Utils.milesToMeters(getConvertedValue(activity.progressDistance + 10)));
        circle_map.setVisible(true);
    }

    //Ocultar teclado
    private void hideKeyboard() {
        // Uses the focused view's window token; when nothing has focus there is no token, so it
        // does nothing.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    //Memoria Cache para almacenar la informacion
    private LruCache<String, BitmapDescriptor> cache;
    /**
     * Keys are the currency string followed by the integer price, for example "USD" and 12 give
     * "USD12". Each cache belongs to one IconGenerator look.
     */
    private LruCache<String, BitmapDescriptor> cache_active;
    private LruCache<String, BitmapDescriptor> cache_unavailable;
    private LruCache<String, BitmapDescriptor> cache_active_unavailable;

    //Cargar iconos para el mapa
    private BitmapDescriptor getIconColor(int price, String currency, boolean res, boolean cal) {
        // The regular look is used only when both availability flags are true; any false flag
        // gives the unavailable look.
        if (res == true && cal == true) {
            return getIcon(price, currency);
        } else {
            return getIcon_unavailable(price, currency);
        }
    }

    //Cargar colores seleccionados
    private BitmapDescriptor getIconColorSelected(int price, String currency, boolean res, boolean cal) {
        // The selected-state counterpart of getIconColor, with the same rule: both flags true
        // gives the active look, anything else the active unavailable look.
        if (res == true && cal == true) {
            return getIconActive(price, currency);
        }
        return getIconActive_unavailable(price, currency);
    }

    //Obtener el icono de manera regular
    public BitmapDescriptor getIcon(int price, String currency) {
        // Icons are cached per currency and price, with up to 128 entries in each of the four visual states. A
        // miss renders the icon once through the matching IconGenerator.
        BitmapDescriptor cachedIcon = cache.get(currency + price);
        if (cachedIcon == null) {
            Money mPrice = new Money(currency, String.valueOf(price));
            cachedIcon = BitmapDescriptorFactory.fromBitmap(icon.makeIcon(mPrice.getShortFormattedValue()));
            cache.put(currency + price, cachedIcon);
        }
        return cachedIcon;
    }

    //Obtener el icono de manera seleccionada
    public BitmapDescriptor getIconActive(int price, String currency) {
        // Same lookup and render-on-miss as getIcon, but with the selected layout and its own
        // cache, so a price can have separate regular and selected bitmaps.
        BitmapDescriptor cachedIcon = cache_active.get(currency + price);
        if (cachedIcon == null) {
            Money mPrice = new Money(currency, String.valueOf(price));
            cachedIcon = BitmapDescriptorFactory.fromBitmap(icon_active.makeIcon(mPrice.getShortFormattedValue()));
            cache_active.put(currency + price, cachedIcon);
        }
        return cachedIcon;
    }

    //Obtener el icono de manera no disponible
    public BitmapDescriptor getIcon_unavailable(int price, String currency) {
        // Renders through the unavailable layout and caches in cache_unavailable, so the same
        // price can appear in both looks without clashing.
        BitmapDescriptor cachedIcon = cache_unavailable.get(currency + price);
        if (cachedIcon == null) {
            Money mPrice = new Money(currency, String.valueOf(price));
            cachedIcon = BitmapDescriptorFactory.fromBitmap(icon_unavailable.makeIcon(mPrice.getShortFormattedValue()));
            cache_unavailable.put(currency + price, cachedIcon);
        }
        return cachedIcon;
    }

    //Obtener el icono de manera seleccionada y no disponible
    public BitmapDescriptor getIconActive_unavailable(int price, String currency) {
        // The fourth variant, for a selected marker whose item is not fully available, cached
        // separately under the same currency-plus-price key.
        BitmapDescriptor cachedIcon = cache_active_unavailable.get(currency + price);
        if (cachedIcon == null) {
            Money mPrice = new Money(currency, String.valueOf(price));
            cachedIcon = BitmapDescriptorFactory.fromBitmap(icon_active_unavailable.makeIcon(mPrice.getShortFormattedValue()));
            cache_active_unavailable.put(currency + price, cachedIcon);
        }
        return cachedIcon;
    }
}
