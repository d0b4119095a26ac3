package com.mitetro.Fragments;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.OnMapReadyCallback;
import com.androidmapsextensions.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.mitetro.Activities.GarageStepCrud;
import com.mitetro.Beans.GaragesDetails;
import com.mitetro.R;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.Utils;

import java.util.Locale;

/**
 * Location step (page 0) of the garage editor: a map with a pin marking where the space is. The
 * pin moves to a tapped or long-pressed point, to where it is dragged, or to the device's position. A new listing also takes an optional promo
 * (seller) code. GarageStepCrud reads the pin with getLocation and sends it only when
 * isInfoChange says the user moved it.
 */
public class GarageStepLocation extends Fragment {

    private AppPreferences appPreferences;

    /**
     * Set when the user moves the pin; setLocationInfo clears it. GarageStepCrud also writes it.
     */
    public boolean isInfoChange = false;

    private SupportMapFragment mapFragment;
    private GoogleMap map;
    private Marker pin;

    /**
     * Where the pin is. Kept outside the views, so it can be read and set before the page exists.
     */
    private LatLng location;
    private String addressText = "";
    private boolean promoHidden = false;
    private float camera_distance = 16f;

    TextView txtAddress, txtCoordinates;
    Button btnMyLocation;
    LinearLayout layPromoCode;
    EditText etPromoCode;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        appPreferences = new AppPreferences(getActivity());
        return inflater.inflate(R.layout.activity_garage_step_location, container, false);
    }

    @Override
    public void onViewCreated(View _v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(_v, savedInstanceState);

        txtAddress = (TextView) _v.findViewById(R.id.txtAddress);
        txtCoordinates = (TextView) _v.findViewById(R.id.txtCoordinates);
        btnMyLocation = (Button) _v.findViewById(R.id.btnMyLocation);
        layPromoCode = (LinearLayout) _v.findViewById(R.id.layPromoCode);
        etPromoCode = (EditText) _v.findViewById(R.id.etPromoCode);

        if (location == null) {
            location = getStartLocation();
        }
        showLocationInfo();
        layPromoCode.setVisibility(promoHidden ? View.GONE : View.VISIBLE);

        btnMyLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToMyLocation();
            }
        });

        createMapFragmentIfNeeded();
        setUpMapIfNeeded();

        // Editing: the wizard knows only the garage id until the garage is loaded, which this
        // first page starts. garage_id is emptied once it has loaded.
        GarageStepCrud crud = (GarageStepCrud) getActivity();
        if (crud.garage == null && !crud.garage_id.equals("")) {
            crud.invokeWS_loadGarage();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map belongs to the child fragment and is made again with the view.
        map = null;
        pin = null;
    }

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

    private void initializerMap() {
        map.getUiSettings().setZoomControlsEnabled(true);
        map.clear();
        pin = map.addMarker(new MarkerOptions().position(location)
                .title(getString(R.string.garage_location_pin))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin))
                .draggable(true));
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(location, camera_distance));

        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                setPinByUser(point, "");
            }
        });
        map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng point) {
                setPinByUser(point, "");
            }
        });
        map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {
            }

            @Override
            public void onMarkerDrag(Marker marker) {
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                setPinByUser(marker.getPosition(), "");
            }
        });
    }

    /**
     * The start point of a new listing: the position the user last set on the search map, else
     * the last searched place, else the device's last known position.
     */
    private LatLng getStartLocation() {
        String[][] keys = {{"MyLatitude", "MyLongitude"}, {"LastLatitude", "LastLongitude"}};
        for (String[] key : keys) {
            try {
                String lat = appPreferences.getString(key[0], "");
                String lng = appPreferences.getString(key[1], "");
                if (!lat.equals("") && !lng.equals("")) {
                    return new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
                }
            } catch (Exception e) {
                Utils.log("GarageStepLocation: " + e.toString());
            }
        }
        Location last = getDeviceLocation();
        if (last != null) {
            return new LatLng(last.getLatitude(), last.getLongitude());
        }
        return new LatLng(0, 0);
    }

    private Location getDeviceLocation() {
        try {
            LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last == null) {
                last = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            return last;
        } catch (Exception e) {
            Utils.log("GarageStepLocation: " + e.toString());
            return null;
        }
    }

    private void goToMyLocation() {
        Location my = null;
        if (map != null) {
            map.setMyLocationEnabled(true);
            my = map.getMyLocation();
        }
        if (my == null) {
            my = getDeviceLocation();
        }
        if (my != null) {
            setPinByUser(new LatLng(my.getLatitude(), my.getLongitude()), "");
        } else {
            Toast.makeText(getActivity(), getString(R.string.garage_location_unknown), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A pin placed by the user: marks the page as changed.
     */
    private void setPinByUser(LatLng point, String address) {
        isInfoChange = true;
        setPin(point, address);
    }

    private void setPin(LatLng point, String address) {
        location = point;
        addressText = address;
        if (pin != null) {
            pin.setPosition(point);
        }
        if (map != null) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(point, camera_distance));
        }
        showLocationInfo();
    }

    private void showLocationInfo() {
        if (txtCoordinates == null) {
            return;
        }
        txtAddress.setText(addressText);
        txtAddress.setVisibility(addressText.equals("") ? View.GONE : View.VISIBLE);
        txtCoordinates.setText(String.format(Locale.US, "%.6f, %.6f", location.latitude, location.longitude));
    }

    public boolean getInfoChange() {
        return isInfoChange;
    }

    /**
     * The pin's position (the start point until the user moves it).
     */
    public LatLng getLocation() {
        if (location == null) {
            if (appPreferences == null) {
                appPreferences = new AppPreferences(getActivity());
            }
            location = getStartLocation();
        }
        return location;
    }

    /**
     * The typed promo (seller) code, "" when none.
     */
    public String getPromoCode() {
        if (etPromoCode == null) {
            return "";
        }
        return etPromoCode.getText().toString();
    }

    /**
     * Puts the pin on the garage's stored position and shows its address. A null garage, or one
     * without a position yet, leaves the pin where it is. Loading saved data is not a user change.
     */
    public void setLocationInfo(GaragesDetails garage) {
        isInfoChange = false;
        if (garage == null) {
            return;
        }
        try {
            LatLng point = new LatLng(Double.parseDouble(garage.getLatitude()), Double.parseDouble(garage.getLongitude()));
            String address = garage.getAddress() != null ? garage.getAddress() : "";
            String place = Utils.formatLocation(garage.getCity(), garage.getState(), garage.getCountry());
            if (!place.equals("")) {
                address = address.equals("") ? place : address + "\n" + place;
            }
            setPin(point, address);
        } catch (Exception e) {
            Utils.log("GarageStepLocation.setLocationInfo: " + e.toString());
        }
    }

    /**
     * The promo code is only sent when the garage is created, so an existing garage hides it.
     */
    public void hidePromoCode() {
        promoHidden = true;
        if (layPromoCode != null) {
            layPromoCode.setVisibility(View.GONE);
        }
    }
}
