/*
 * Tracks a map selection made of a center marker, a radius marker and a circle, keeping them in
 * step as the selection moves or the radius changes.
 */
package pl.tormedor.killbo.common;

import android.location.Location;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class EditorMarkers {
    public Marker mMarkerCenter, mMarkerRadius;
    public Circle circle;


    /**
     * Moves the center marker to target and shifts the radius marker by the lat/lng offset it had
     * before. For example, center (10,20) with radius (10.01,20) moved to (11,21) puts the radius
     * marker at (11.01,21). Does nothing unless both markers and the circle are set, and leaves
     * the circle itself unmoved.
     */
    public void recalculateSelectionTo(LatLng target)
    {
        if (mMarkerCenter == null || mMarkerRadius == null) {
            return;
        }

        if (circle == null) {
            return;
        }

        double latOffsetRadius = mMarkerRadius.getPosition().latitude - mMarkerCenter.getPosition().latitude;
        double lngOffsetRadius = mMarkerRadius.getPosition().longitude - mMarkerCenter.getPosition().longitude;

        mMarkerCenter.setPosition(target);
        mMarkerRadius.setPosition(new LatLng(target.latitude + latOffsetRadius, target.longitude + lngOffsetRadius));
    }
    public void moveSelectionTo(LatLng target)
    {
        recalculateSelectionTo(target);
        if (circle != null) {
            circle.setCenter(target);
        }
    }

    /**
     * Sets the circle radius to the ground distance in metres between the two markers, so it must
     * be called after either marker moves.
     */
    public void redrawRadius()
    {

        if (mMarkerCenter == null || mMarkerRadius == null) {
            return;
        }

        if (circle == null) {
            return;
        }

        float[] distance = new float[1];
        Location.distanceBetween(mMarkerRadius.getPosition().latitude, mMarkerRadius.getPosition().longitude, mMarkerCenter.getPosition().latitude, mMarkerCenter.getPosition().longitude, distance);
        circle.setRadius(distance[0]);
    }
    /**
     * Only drops the references; the markers and the circle are not removed from the map here.
     */
    public void clear()
    {
        mMarkerCenter = null;
        mMarkerRadius = null;
        circle = null;
    }
}
