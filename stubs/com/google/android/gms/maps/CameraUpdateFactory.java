/*
 * Stand-in for the Google Maps renderer (play-services-maps), which needs the Play services app
 * to draw and no machine here has it. Only the members the app calls; the map keeps what it is given.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(bounds, width, height, padding);
    }
}
