/*
 * Shows one device's location on a hybrid Google map: onCreate sets up the toolbar, asks for the
 * map asynchronously and reads the DevicesModel passed under TANK_DATA. onMapReady later uses that
 * model's latitude and longitude strings to move the camera. mMap holds the map from the ready
 * callback until onDestroy clears it.
 */
package com.obtarel.raqeb.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;

import com.obtarel.raqeb.R;
import com.obtarel.raqeb.model.DevicesModel;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapActivity extends BaseActivity implements OnMapReadyCallback {

    private GoogleMap mMap;
    private DevicesModel deviceModel;
    private Toolbar toolbar;
    private Double latitude = 24.0;
    private Double longitude = 45.0;
    private float zoomLevel = 15;

    /**
     * Intent extra key under which the caller puts a Serializable DevicesModel; onMapReady reads
     * its tank coordinates.
     */
    public static final String TANK_DATA = "tank_data";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_maps);
        logScreenView(this, "maps_screen");

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        // Read here, after getMapAsync, but used only in onMapReady, so it must be set before that
        // callback runs.
        deviceModel = (DevicesModel) getIntent().getSerializableExtra(TANK_DATA);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        addMarker(deviceModel.getTankLatitude(), deviceModel.getTankLongitude());
        mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
    }

    /**
     * Parses both strings, marks that point with the tank's title and animates the camera to it at
     * zoomLevel 15. A null or non-numeric value makes parseDouble throw, which is only printed, so
     * no marker is added and the camera stays where it was.
     */
    private void addMarker(String lat, String lng) {
        double lati ;
        double lngi;
        try {
            lati = Double.parseDouble(lat);
            lngi = Double.parseDouble(lng);
            LatLng location = new LatLng(lati, lngi);
            mMap.addMarker(new MarkerOptions().position(location).title(deviceModel.getTankTitle()));
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, zoomLevel));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        mMap = null;
        super.onDestroy();
    }
}
