/*
 * Stand-in for the Google Maps renderer (play-services-maps), which needs the Play services app
 * to draw and no machine here has it. Only the members the app calls; the map keeps what it is given.
 */
package com.google.android.gms.maps.model;

public final class Circle {
    private LatLng center;
    private double radius;

    public Circle(CircleOptions options) {
        this.center = options.center;
        this.radius = options.radius;
    }

    public void setCenter(LatLng center) { this.center = center; }
    public void setRadius(double radius) { this.radius = radius; }
    public LatLng getCenter() { return center; }
    public double getRadius() { return radius; }
}
