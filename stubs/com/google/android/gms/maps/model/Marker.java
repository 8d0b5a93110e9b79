/*
 * Stand-in for the Google Maps renderer (play-services-maps), which needs the Play services app
 * to draw and no machine here has it. Only the members the app calls; the map keeps what it is given.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private final BitmapDescriptor icon;
    private LatLng position;

    /** owner: the list of the map that shows the marker, or null. */
    public Marker(List<Marker> owner, MarkerOptions options) {
        this.owner = owner;
        this.position = options.position;
        this.icon = options.icon;
    }

    /** Takes the marker off its map. */
    public void remove() {
        if (owner != null) owner.remove(this);
    }

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
}
