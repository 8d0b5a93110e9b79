/*
 * Runs as a started background service that collects device locations from the GPS and network
 * providers and uploads a chosen fix to the backend. onStartCommand registers one listener per
 * provider. These keep lastKnownLocation current and, when a provider turns on, schedule a
 * GetLastLocation task on timer1. That task picks the newer of the providers' last known fixes and
 * posts it through mHandler, which sends it with the profile and device UID unless private mode is
 * on. A local broadcast receiver separately stores the position reported by the map activity.
 */
package pl.tormedor.killbo;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.Timer;
import java.util.TimerTask;

import pl.tormedor.killbo.common.FileHelper;
import pl.tormedor.killbo.common.MapsActivityHelper;
import pl.tormedor.killbo.common.MyProfile;
import pl.tormedor.killbo.http.RequestTask;

/**
 * Listener on location of device collector
 */
public final class LocationListenerService extends Service {

    public LocationManager locationManager;
    /**
     * Cached results of isProviderEnabled, refreshed by updateProviderFlags. GetLastLocation asks
     * only providers whose flag is true, so a stale false skips that provider.
     */
    boolean gps_enabled = false;
    boolean network_enabled = false;

    private static long CURRENT_LOCATION_LISTENER_DELAY0 = LocalConfiguration.CURRENT_LOCATION_LISTENER_DELAY0;

    public MyLocationListener listenerGPS;
    public MyLocationListener listenerGSM;
    /**
     * Twice the listener period via calcServerDelay: 2 × 120000 = 240000 ms.
     */
    private static long SERVER_REQUEST_DELAY0 = LocalConfiguration.calcServerDelay(CURRENT_LOCATION_LISTENER_DELAY0);
    private long previousBestLocationTimestamp = 0;

    LocationFromActivityMapHolder mLocationFromActivityMapHolder = new LocationFromActivityMapHolder();
    private Location lastKnownLocation;
    /**
     * One timer thread runs every GetLastLocation task, including retries. It is cancelled in
     * onDestroy, after which no more tasks can be scheduled on it.
     */
    Timer timer1;
    /**
     * Android Unique Device ID
     */
    private String android_id;

    /**
     * Stores the location broadcast by the map activity
     */
    private BroadcastReceiver mActivityLocationChangedMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras fall back to the defaults, so a broadcast without coordinates is
            // stored as 0.0, 0.0 rather than being ignored.
            Double lat = intent.getDoubleExtra("lat", 0.0);
            Double lon = intent.getDoubleExtra("lon", 0.0);
            Float accuracy = intent.getFloatExtra("accuracy", 0.0f);
            Float speed = intent.getFloatExtra("speed", 0.0f);
            Double altitude = intent.getDoubleExtra("altitude", 0.0);
            String loc_provider = intent.getStringExtra("loc_provider");
            Long locationDate = intent.getLongExtra("locationdate", 0L);

            mLocationFromActivityMapHolder.locationFromActivityMap = new LatLng(lat, lon);
            // This timestamp is the receive time on this device. The fix's own time travels
            // separately in locationdate, which is 0 when absent.
            mLocationFromActivityMapHolder.locationFromActivityMapTimestamp = System.currentTimeMillis();
            mLocationFromActivityMapHolder.accuracy = accuracy;
            mLocationFromActivityMapHolder.speed = speed;
            mLocationFromActivityMapHolder.altitude = altitude;
            mLocationFromActivityMapHolder.loc_provider = loc_provider;
            mLocationFromActivityMapHolder.locationdate = locationDate;

            FileHelper.logToSDCard("Got activity map location: " + lat + " , " + lon);
        }
    };

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }


    public boolean isPrivateModeEnabled() {
        SharedPreferences settings = getSharedPreferences(LocalConfiguration.PREFS_PRIVMODE_ENABLED, MODE_PRIVATE);
        // The flag lives under key "privmodeenabled" in its own preferences file and defaults to
        // false, so fixes are uploaded until private mode is switched on.
        return settings.getBoolean("privmodeenabled", false);
    }

    int counter = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        ContentResolver contentResolver = getContentResolver();
        // May be null when no ANDROID_ID is available; the value is forwarded unchanged with every
        // upload.
        android_id = LocalConfiguration.getUniqueDeviceUID(contentResolver, this);

        updateProviderFlags();
        timer1 = new Timer();

        // Registered with LocalBroadcastManager, so only in-app broadcasts with the
        // activity-location action arrive; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mActivityLocationChangedMessageReceiver,
                new IntentFilter(LocalConfiguration.BROADCAST_ACTION_ACTIVITY_LOCATION_CHANGED));
    }

    private void updateProviderFlags() {
        //exceptions will be thrown if provider is not permitted.
        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The previous start's listeners are removed first, so that only the new pair stays
        // registered.
        if (listenerGPS != null) {
            locationManager.removeUpdates(listenerGPS);
            locationManager.removeUpdates(listenerGSM);
        }
        listenerGPS=new MyLocationListener(LocationManager.GPS_PROVIDER);
        listenerGSM=new MyLocationListener(LocationManager.NETWORK_PROVIDER);
        requestLocationUpdates();
        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, which re-registers both listeners.
        return START_STICKY;
    }

    private void requestLocationUpdates(){
        try {
            // Both providers report at most about every 120000 ms with no minimum distance. A
            // missing location permission raises SecurityException, which is printed instead of
            // stopping the service.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, CURRENT_LOCATION_LISTENER_DELAY0, 0, listenerGSM);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, CURRENT_LOCATION_LISTENER_DELAY0, 0, listenerGPS);
        }catch(SecurityException e){
            e.printStackTrace();
        }catch(RuntimeException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.v("STOP_SERVICE", "DONE");

        locationManager.removeUpdates(listenerGPS);
        locationManager.removeUpdates(listenerGSM);
        timer1.cancel();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mActivityLocationChangedMessageReceiver);
    }

    public class MyLocationListener implements LocationListener {

        private final String listenerType;

        MyLocationListener(String listenerType) {
            this.listenerType = listenerType;
        }

        /**
         * When coordinates are changed in system
         */
        public void onLocationChanged(Location location) {
            // Whichever provider reports last overwrites the field, regardless of accuracy.
            // Uploading happens only through GetLastLocation.
            lastKnownLocation = location;

            FileHelper.logToSDCard("onLocationChanged: " + location.getLatitude() + " , " + location.getLongitude() + " (" + location.getAccuracy() + ") " + location.getProvider());
        }

        public void onProviderDisabled(String provider) {
            updateProviderFlags();
        }

        public void onProviderEnabled(String provider) {
            updateProviderFlags();
            // Each enable event schedules a fresh lookup after 15 s, giving the provider time to
            // obtain a fix. Repeated toggles queue several independent tasks.
            timer1.schedule(new GetLastLocation(), 15000);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    // Retrieves the last known location from the enabled providers, retrying while none is available
    class GetLastLocation extends TimerTask {

        /**
         * Starts at 0 for the first run, and retries receive 1 through 20, so one chain runs at
         * most 21 times, 10 s apart.
         */
        private int attempt = 0;

        @Override
        public void run() {
            // locationManager is set in onStartCommand, so a task firing before that does nothing
            // and schedules no retry.
            if (locationManager == null) {
                return;
            }

            //exceptions will be thrown if provider is not permitted.
            Location net_loc = null, gps_loc = null;
            if(gps_enabled)
                gps_loc=locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if(network_enabled)
                net_loc=locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            //if there are both values use the latest one
            Location currentLocation=null;

            // When both fixes exist, GPS wins only if strictly newer: with GPS at time 1000 and
            // network at 1000, the network fix is chosen.
            if(gps_loc!=null && net_loc!=null){
                if(gps_loc.getTime()>net_loc.getTime())
                    currentLocation=gps_loc;
                else
                    currentLocation=net_loc;
            }else if(gps_loc == null) {
                if(net_loc != null) {
                    currentLocation = net_loc;
                }
            } else {
                currentLocation = gps_loc;
            }

            if (currentLocation != null) {
                // The fix travels as Bundle data of a message obtained from mHandler, so the
                // upload starts on the handler's thread rather than on the Timer thread.
                Message m = mHandler.obtainMessage();
                Bundle b = new Bundle();

                Double lat = currentLocation.getLatitude();
                Double lon = currentLocation.getLongitude();
                Float accuracy = currentLocation.getAccuracy();
                Float speed = currentLocation.getSpeed();
                Double altitude = currentLocation.getAltitude();
                String loc_provider = currentLocation.getProvider();
                Long locationDate = currentLocation.getTime();

                b.putDouble("lat", lat);
                b.putDouble("lon", lon);
                b.putFloat("accuracy", accuracy);
                b.putFloat("speed", speed);
                b.putDouble("altitude", altitude);
                b.putString("loc_provider", loc_provider);
                b.putLong("locationdate", locationDate);

                m.setData(b);
                mHandler.sendMessage(m);
            } else {
                // With no fix from either provider, a new task is scheduled 10 s later. It carries
                // the attempt count on, so the lookups stop after 20 retries.
                if (attempt < 20) {
                    GetLastLocation retry = new GetLastLocation();
                    retry.attempt = attempt + 1;
                    timer1.schedule(retry, 10000);
                }
            }

        }
    }

    /**
     * Created during service construction on the main thread, so messages posted from the Timer
     * thread are handled on the main looper. The fix goes to the backend unless private mode is
     * on.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            super.handleMessage(m);
            Bundle b = m.getData();

            Double lat = b.getDouble("lat");
            Double lon = b.getDouble("lon");
            Float accuracy = b.getFloat("accuracy");
            Float speed = b.getFloat("speed");
            Double altitude = b.getDouble("altitude");
            String loc_provider = b.getString("loc_provider");
            Long locationDate = b.getLong("locationdate");

            // Private mode is read at send time, so switching it on stops uploads from the next
            // message on, even for tasks already queued.
            if (!isPrivateModeEnabled()) {
                // Relies on MapsActivityHelper.myProfile being set by the time a fix is sent,
                // since its fields are read directly.
                MyProfile profile = MapsActivityHelper.myProfile;
                new RequestTask(null, profile.getDisplayName(), profile.getDisplayEmail(), profile.getHeadIcon(), lat, lon, accuracy, speed, altitude, loc_provider, locationDate, android_id).execute();
            }
        }
    };

    private long lastTaskTimeStamp = 0;

    /**
     * Plain holder for the last map-activity position, filled field by field by the receiver. A
     * null locationFromActivityMap means no broadcast has arrived yet.
     */
    class LocationFromActivityMapHolder {
        public LatLng locationFromActivityMap = null;
        public long locationFromActivityMapTimestamp = 0;
        public Float accuracy = 0.0f;
        public Float speed = 0.0f;
        public Double altitude = 0.0;
        public String loc_provider = "";
        public Long locationdate = 0L;
    }
}
