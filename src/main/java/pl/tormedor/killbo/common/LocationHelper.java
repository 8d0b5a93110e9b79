/*
 * Returns the newer last-known fix from the GPS and network providers, or null when no enabled
 * provider has one.
 */
package pl.tormedor.killbo.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.annotation.Nullable;

public class LocationHelper {

    @Nullable
    public static Location getLastLocation(Context context){
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        // A provider whose status check throws is treated as disabled.
        try{ gps_enabled     = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER); } catch(Exception e){}
        try{ network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER); } catch(Exception e){}

        Location l_gps = gps_enabled         ? locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
        Location l_net = network_enabled     ? locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) : null;

        if( l_gps != null && l_net != null  ){
            // On equal timestamps the network fix wins, because the comparison is strict.
            if( l_gps.getTime() > l_net.getTime() ) return l_gps; else return l_net;
        }else{
            if( l_gps != null ) return l_gps;
            if( l_net != null ) return l_net;
        }
        return null;
    }

}
