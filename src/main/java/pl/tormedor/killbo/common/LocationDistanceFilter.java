/*
 * Describes a search area as a place name and/or coordinates plus a radius string. It moves that
 * area between Intent extras under fixed "search." keys, a JSON object and a display label. The
 * radius is written only alongside a name or coordinates. copyFrom returns a new filter holding
 * the same four values.
 */
package pl.tormedor.killbo.common;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationDistanceFilter {

    public String locationname;
    public Double lat;
    public Double lon;
    /**
     * Kept as text with its unit and passed on unparsed.
     */
    public String distance = "25km";


    public static LocationDistanceFilter fromIntent(Intent intent) {
        LocationDistanceFilter f = new LocationDistanceFilter();
        if( intent.hasExtra("search.locationname") ) f.locationname = intent.getStringExtra("search.locationname");
        if( intent.hasExtra("search.distance") ) f.distance = intent.getStringExtra("search.distance");
        // lat and lon are read separately, so an Intent carrying only one leaves the other null.
        if( intent.hasExtra("search.lat") ) f.lat = intent.getDoubleExtra("search.lat", 0);
        if( intent.hasExtra("search.lon") ) f.lon = intent.getDoubleExtra("search.lon", 0);
        return f;
    }

    /**
     * Prefers the place name and otherwise joins the coordinates. Example: name "Centre" with
     * distance "25km" gives "Centre +25km".
     */
    public String toAutoLabelString() {
        String label = "";
        if( this.locationname != null  ){
            label = this.locationname;
        }else{
            label = this.lat + "," + this.lon;
        }
        label += " +" + this.distance;
        return label;
    }



    public void toIntent(Intent intent) {
        boolean need_distance = false;
        // An empty name is skipped just like a null one.
        if( this.locationname != null && !this.locationname.isEmpty() ){
            intent.putExtra("search.locationname", this.locationname );
            need_distance = true;
        }

        if( this.lat != null && this.lon != null ){
            intent.putExtra("search.lat", this.lat );
            intent.putExtra("search.lon", this.lon );
            need_distance = true;
        }
        if( need_distance ){
            intent.putExtra("search.distance", this.distance );
        }
    }

    /**
     * Coordinates go in whenever both are set, but the place name is added only when usePlainText
     * is true.
     */
    public void toJson(JSONObject o, boolean usePlainText) {
        boolean need_distance = false;

        try {
            if( this.lat != null && this.lon != null ){
                o.put("lat", this.lat );
                o.put("lon", this.lon );
                need_distance = true;
            }

            if( usePlainText && this.locationname != null && !this.locationname.isEmpty() ){
                //use only if explicitly specified
                o.put("locationname", this.locationname );
                need_distance = true;
            }

            if( need_distance ){
                o.put("distance", this.distance );
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static LocationDistanceFilter copyFrom(LocationDistanceFilter from){
        LocationDistanceFilter l = new LocationDistanceFilter();
        l.lat = from.lat;
        l.lon = from.lon;
        l.distance = from.distance;
        l.locationname = from.locationname;
        return l;
    }
}
