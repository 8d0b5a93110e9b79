package pl.tormedor.killbo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.provider.Settings;

public class LocalConfiguration {

    /**
     * Name of shared preferences file stored in the app
     */
    public static final String PREFS_CONTACTS_SYNC_ENABLED = "contacts_sync_enabled";
    /**
     * These PREFS_ names are used as SharedPreferences file names, not keys; renaming one orphans
     * the data already stored under the old name.
     */
    public static final String PREFS_ENDOMONDO = "endomondo_settings";
    public static final String PREFS_HOWTOSTART = "howtostart_settings";
    public static final String PREFS_USER_PREFERENCES = "user_local_preferences";
    public static final String PREFS_LAST_SIGNIN_VALUES = "last_signin_values";
    public static final String PREFS_PRIVMODE_ENABLED = "priv_mode_enabled";
    public static final String PREFS_DEVICE_HIDDENMODE_ENABLED = "devices_mode_enabled";
    public static final String PREFS_GPLUS_IMPORTED_CONTACTS = "gplus_imported_contacts";
    public static final String PREFS_LAST_CONFIRMED_PHONE_NUMBER = "confirmed_phone_number";

    /**
     * Name of local Broadcasts's
     */
    public static final String BROADCAST_ACTION_ACTIVITY_LOCATION_CHANGED = "activity-location-changed";


    /**
     * URL to server side of the application
     */
    public static final String SAFE_SERVICE_URL = "https://api.gamehost.example:3001";

    /**
     * Web client ID used for Google sign-in
     */
    public static final String WEBCLIENT_OAUTH2_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";


    /**
     * Uploaded photo image width (without decoration)
     */
    public static final int UPLOADED_IMAGE_WIDTH = 600;
    /**
     * Default head icon dimensions
     */
    public static final int DEFAULT_HEADICON_H = 96;
    public static final int DEFAULT_HEADICON_W = 96;

    /**
     * A compile-time constant, so calcServerDelay sees 2 even while the static fields below are
     * being initialised.
     */
    private static final long DELAY_COEFF = 2;

    /**
     * Default location retrieving continous period while Our Service is started [millis]
     */
    public static final long CURRENT_LOCATION_LISTENER_DELAY0 = 120000; // 120s

    /**
     * 45 s and 7 s, shorter alternatives to the 120 s default.
     */
    public static final long CURRENT_LOCATION_LISTENER_DELAY1 = 45000;

    public static final long CURRENT_LOCATION_LISTENER_DELAY2 = 7000;

    /**
     * Default delay between retrievers request to retrieve current location from server in milliseconds [millis]
     */
    public static final long SERVER_REQUEST_DELAY0 = calcServerDelay(CURRENT_LOCATION_LISTENER_DELAY0);

    /**
     * Minimal interested frieds group internal operating mode markers reloader delay
     */
    public static final long OPERATING_MODE_MARKERS_RELOADER_MODE0 = CURRENT_LOCATION_LISTENER_DELAY0 * 3 / 2;
    /**
     * With the 120 s base, MODE0 = 120000 * 3 / 2 = 180000 ms, MODE1 = 60000 ms and MODE2 = 15000
     * ms.
     */
    public static final long OPERATING_MODE_MARKERS_RELOADER_MODE1 = CURRENT_LOCATION_LISTENER_DELAY0 / 2;
    public static final long OPERATING_MODE_MARKERS_RELOADER_MODE2 = CURRENT_LOCATION_LISTENER_DELAY0 / 8;

    /**
     * Max number of tag with interested frieds which user can have
     **/
    public static final int MAX_NUMBER_TAGS = 30;

    /**
     * minimal length of phone number
     */
    public static final int MIN_PHONE_NUMBER_LENGTH = 6;

    /**
     * number of hearths for single tag
     ***/
    public static final Integer DEFAULT_HEARTS_NUMBER = 5;

    /**
     * Default number of counter for voice chat
     */
    public static final Integer VOICE_CHAT_LIMIT = 30;

    /**
     * Sharing device configuration flag, set by default to true
     */
    public static boolean SHARING_DEVICE_CONFIGURATION = true;

    /**
     * Delay in miliseconds (10 hours)
     * After this time GPS settings dialog will be shown
     */
    public static final long ENABLE_GPS_DIALOG_WAITTIME = 60L * 60L * 10L * 1000L;

    /**
     * Delay in miliseconds (3 hours)
     */
    public static final long PROFILEUPDATE_WAITTIME = 10800000L;

    /**
     * A public mutable array, so code elsewhere can change its contents at runtime.
     */
    public static String[] AllowedSSLHostSuffixes = {
              "devstudio.example"
            , ".devstudio.example"
            , "gamehost.example"
            , ".gamehost.example"
            , ".google.com"
            , "tracker.example"
            , ".tracker.example"
            , ".facebook.com"
            , ".fbsbx.com"
            , ".accountkit.com"
            , ".fbcdn.net"
            , ".googleapis.com"
            , ".gstatic.com"
            , ".googleusercontent.com"
            , ".crashlytics.com"
    };


    /**
     * Returns the raw ANDROID_ID, without the suffix that getUniqueDeviceUID appends and without
     * the stored-value lookup.
     */
    public static String getUniqueDeviceUIDWithoutControlSum(ContentResolver contentResolver, Context context) {
        return android.provider.Settings.Secure.getString(contentResolver, android.provider.Settings.Secure.ANDROID_ID);
    }

    /**
     * A non-empty value stored under "LOGGED_DEVICE_UID" always wins over ANDROID_ID. This method
     * only reads that key and never writes it.
     */
    public static String getUniqueDeviceUID(ContentResolver contentResolver, Context context){

        SharedPreferences settings = context.getSharedPreferences(LocalConfiguration.PREFS_LAST_SIGNIN_VALUES, Context.MODE_PRIVATE);
        String storedDeviceUID = settings.getString("LOGGED_DEVICE_UID", "");
        if (!storedDeviceUID.isEmpty()) {
            return storedDeviceUID;
        }

        String android_id = android.provider.Settings.Secure.getString(contentResolver, android.provider.Settings.Secure.ANDROID_ID);

        // When ANDROID_ID is missing or empty, null is returned, so callers must handle a null
        // UID. An activity also shows a non-cancelable dialog; a service has no window for one.
        if (android_id == null || android_id.isEmpty()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Cannot determine device UID");
            builder.setMessage("Cannot determine device UID. Tracker! service may not work properly.")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            if (context instanceof Activity)
                alert.show();
            return null;
        }

        // The fixed suffix makes this value differ from getUniqueDeviceUIDWithoutControlSum for
        // the same device.
        return android_id+"AABBCCDD";
    }

    /**
     * Scales a listener interval by DELAY_COEFF, for example 120000 ms gives 240000 ms.
     */
    public static long calcServerDelay(long delay) {
        return DELAY_COEFF * delay;
    }


}
