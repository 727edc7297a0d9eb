// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap. It keeps the map type, the
// camera and the markers, and shows them on the placeholder view of its SupportMapFragment: a
// coloured panel (by map type) with the camera centre, zoom and marker titles as text. Camera
// moves are not animated.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);
    private final List<Marker> markers = new ArrayList<>();
    private TextView view;

    GoogleMap() {
    }

    void attach(TextView view) {
        this.view = view;
        render();
    }

    public void setMapType(int type) {
        mapType = type;
        render();
    }

    public int getMapType() {
        return mapType;
    }

    public void animateCamera(CameraUpdate update) {
        cameraPosition = update.position;
        render();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        render();
        return marker;
    }

    private void render() {
        if (view == null) {
            return;
        }
        view.setBackgroundColor(mapType == MAP_TYPE_HYBRID ? Color.rgb(46, 84, 60) : Color.rgb(232, 226, 206));
        view.setTextColor(mapType == MAP_TYPE_HYBRID ? Color.WHITE : Color.BLACK);
        StringBuilder text = new StringBuilder(String.format(Locale.US, "Map centre %.5f, %.5f\nzoom %.1f",
                cameraPosition.target.latitude, cameraPosition.target.longitude, cameraPosition.zoom));
        for (Marker marker : markers) {
            text.append(String.format(Locale.US, "\nmarker %s at %.5f, %.5f", marker.getTitle(),
                    marker.getPosition().latitude, marker.getPosition().longitude));
        }
        view.setText(text);
    }
}
