/*
 * Holds one last-known position with its accuracy, altitude and timestamp, and copies it to and
 * from Intent extras and JSON objects. Both writers skip an empty position. Both readers mark the
 * result non-empty only when both coordinates are present, so a round trip keeps emptiness intact.
 */
package pl.tormedor.killbo.common;

import android.content.Intent;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class LastGPSPosition {

    /**
     * The -1 and 0 defaults stay in place whenever a reader finds no matching key.
     */
    public int accuracy = -1;
    public int altitude = -1;
    public long locationdate = 0;
    public LatLng position = new LatLng(0,0);
    /**
     * Stays true until both coordinates have been read; both writers check it first and write
     * nothing while it is set.
     */
    public boolean isempty = true;

    /**
     * Extras are namespaced by tag, so tag "last" gives keys such as "last.accuracy" and
     * "last.position_lat", letting several positions share one Intent.
     */
    public void toIntent(String tag, Intent intent){
        if( this.isempty ) return;

        intent.putExtra(tag+".accuracy", this.accuracy);
        intent.putExtra(tag+".altitude", this.altitude);
        intent.putExtra(tag+".locationdate", this.locationdate);

        intent.putExtra(tag + ".position_lat", this.position.latitude);
        intent.putExtra(tag + ".position_lon", this.position.longitude);

    }

    public static LastGPSPosition fromIntent(String tag, Intent intent){
        LastGPSPosition p = new LastGPSPosition();

        if( intent.hasExtra(tag+".accuracy") ){ p.accuracy = intent.getIntExtra(tag+".accuracy", -1); }
        if( intent.hasExtra(tag+".altitude") ){ p.altitude = intent.getIntExtra(tag+".altitude", -1); }
        if( intent.hasExtra(tag+".locationdate") ){ p.locationdate = intent.getLongExtra(tag+".locationdate", 0); }

        // Coordinates count only as a pair; one without the other leaves the default position and
        // isempty true.
        if( intent.hasExtra(tag+".position_lat") && intent.hasExtra(tag+".position_lon")  ){
            double lat = intent.getDoubleExtra(tag+".position_lat",0);
            double lon = intent.getDoubleExtra(tag+".position_lon",0);
            p.position = new LatLng(lat,lon);
            p.isempty = false;
        }

        return p;
    }



    /**
     * Writes a nested object under variableName, with latitude as "x" and longitude as "y". A
     * JSONException is logged, and since obj.put runs last, obj is then left without the entry.
     */
    public void toJson(String variableName, JSONObject obj){
        if( this.isempty ) return;
        JSONObject lastposition = new JSONObject();

        try {
            lastposition.put("accuracy", this.accuracy );
            lastposition.put("altitude", this.altitude );
            lastposition.put("locationdate", this.locationdate );

            JSONObject pos = new JSONObject();
            pos.put("x", this.position.latitude );
            pos.put("y", this.position.longitude );
            lastposition.put("position", pos );

            obj.put(variableName, lastposition);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects the inner object that toJson writes, not the outer one. A malformed value, such as a
     * non-numeric "accuracy", raises JSONException and makes the result null rather than partly
     * filled.
     */
    @Nullable
    public static LastGPSPosition fromJson(JSONObject json){
        LastGPSPosition p = new LastGPSPosition();
        try {
            if( json.has("accuracy")      ) { p.accuracy      = json.getInt("accuracy"); }
            if( json.has("altitude")      ) { p.altitude      = json.getInt("altitude"); }
            if( json.has("locationdate")  ) { p.locationdate  = json.getLong("locationdate"); }

            if( json.has("position")  ){
                JSONObject position = json.getJSONObject("position");
                if( position.has("x") && position.has("y") ){
                    double x = position.getDouble("x");
                    double y = position.getDouble("y");
                    p.position = new LatLng(x,y);
                    p.isempty = false;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            p = null;
        }
        return p;
    }

}
