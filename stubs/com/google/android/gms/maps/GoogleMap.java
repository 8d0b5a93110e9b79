/*
 * Stand-in for the Google Maps renderer (play-services-maps), which needs the Play services app
 * to draw and no machine here has it. Only the members the app calls; the map keeps what it is given.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    private static final float DEFAULT_ZOOM = 2.0f;

    private final List<Circle> circles = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private float minZoom = 2.0f;
    private float maxZoom = 21.0f;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), DEFAULT_ZOOM);
    private OnMapLongClickListener longClickListener;

    public void setMinZoomPreference(float zoom) {
        minZoom = zoom;
        moveCamera(camera.target, camera.zoom);
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoom = zoom;
        moveCamera(camera.target, camera.zoom);
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * Centres on the bounds and takes the largest zoom at which they fit the given size less the
     * padding, on a 256 px Mercator world, within the zoom preferences.
     */
    public void animateCamera(CameraUpdate update) {
        double lngSpan = Math.max(update.bounds.northeast.longitude - update.bounds.southwest.longitude, 1e-9);
        double latSpan = Math.max(update.bounds.northeast.latitude - update.bounds.southwest.latitude, 1e-9);
        double zoomX = log2((update.width - 2.0 * update.padding) * 360.0 / (256.0 * lngSpan));
        double zoomY = log2((update.height - 2.0 * update.padding) * 180.0 / (256.0 * latSpan));
        moveCamera(update.bounds.getCenter(), (float) Math.min(zoomX, zoomY));
    }

    private void moveCamera(LatLng target, float zoom) {
        camera = new CameraPosition(target, Math.max(minZoom, Math.min(maxZoom, zoom)));
    }

    private static double log2(double value) {
        return Math.log(Math.max(value, 1e-9)) / Math.log(2);
    }
}
