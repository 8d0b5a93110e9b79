/*
 * Registers this device with the server in the background, sending the owner's email, display name
 * and optional head icon, the Firebase messaging token, the device id and, unless in private mode,
 * the last known position. The constructor used picks the mode: the identity-only one sets
 * privateMode and fills the location fields with zero or empty placeholders, while the full one
 * carries a real fix and clears privateMode. doInBackground builds the JSON body with
 * buildPostObject and sends it through HttpHelper. When an activity is present it lets the
 * connection result handle an unauthorized reply, then returns the response text.
 */
package pl.tormedor.killbo.http;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestTask extends AsyncTask<String, String, String> {
    private final String url;
    private final String displayName;
    private final String email;
    /**
     * Boxed Doubles, unboxed to double when doInBackground passes them to buildPostObject.
     */
    private final Double lat;
    private final Double lon;
    private final String fb_headicon;
    private final float accuracy;
    private final float speed;
    private final double altitude;
    private final String loc_provider;
    private final Long locationdate;
    /**
     * Decides whether a position object goes into the body; it is set only by the chosen
     * constructor.
     */
    private final boolean privateMode;
    private final String android_id;
    private final Activity ctx;

    /**
     * Identity-only mode: the location placeholders below are never sent, because private mode
     * makes buildPostObject skip the position block.
     */
    public RequestTask(Activity ctx, String displayName, String email, String fb_headicon, String android_id) {
        this.ctx = ctx;

        this.displayName = displayName;
        this.email = email;
        this.fb_headicon = fb_headicon;

        this.privateMode = true;
        this.lat = 0.0;
        this.lon = 0.0;
        this.accuracy = 0;
        this.speed = 0;
        this.altitude = 0;
        this.loc_provider = "";
        this.locationdate = Long.valueOf(0);
        this.url = "https://service.example:3001/registerdevice";
        this.android_id = android_id;
    }

    /**
     * Location mode: every fix field is stored as given and ends up in the nested position object.
     */
    public RequestTask(Activity ctx, String displayName, String email, String fb_headicon, Double lat, Double lon, float accuracy, float speed, double altitude, String loc_provider, Long locationdate, String android_id) {

        this.ctx = ctx;

        this.displayName = displayName;
        this.email = email;
        this.fb_headicon = fb_headicon;

        this.lat = lat;
        this.lon = lon;
        this.accuracy = accuracy;
        this.speed = speed;
        this.altitude = altitude;
        this.loc_provider = loc_provider;
        this.locationdate = locationdate;

        this.privateMode = false;
        this.url = "https://service.example:3001/registerdevice";
        this.android_id = android_id;
    }

    /**
     * The params are ignored and everything comes from the fields; the returned string reaches
     * onPostExecute, which only calls super.
     */
    protected String doInBackground(String...params) {
        JSONObject jo_post = buildPostObject(lat, lon, accuracy, speed, altitude, loc_provider, locationdate, android_id, privateMode);
        HttpConnectionResult result = HttpHelper.openHttpsConnection(url, jo_post, HttpHelper.DEFAULT_READ_TIMEOUT);
        // The unauthorized handling runs only when an activity was supplied, so the task can also
        // be built with a null ctx.
        if (ctx != null) {
            result.processUnauthorized(ctx);
        }
        return HttpHelper.readFromHttpStandardOutput(result.is);
    }

    /**
     * The parameters mirror the fields, with uid receiving android_id; the method returns null if
     * a JSONException is thrown while building.
     */
    private JSONObject buildPostObject(double lat, double lng, float accuracy, float speed, double altitude, String loc_provider, Long locationdate, String uid, boolean privateMode) {
        JSONObject desObj = null;
        try {
            // The token is read when the request is sent, so the body carries the token current at
            // that moment.
            String tokenid = FirebaseInstanceId.getInstance().getToken();
            JSONObject jo_owner = new JSONObject();
            jo_owner.put("email", this.email.toLowerCase());
            jo_owner.put("displayname", this.displayName);
            // A null or empty icon is left out, so owner then holds only email and displayname.
            if (fb_headicon != null && !fb_headicon.isEmpty()) {
                jo_owner.put("fb_headicon", this.fb_headicon);
            }


            JSONObject jo_post = new JSONObject();
            jo_post.put("uid", uid);
            jo_post.put("fcmid", tokenid);
            // privateMode is sent in both modes; the position key appears only when it is false.
            jo_post.put("privateMode", privateMode);
            jo_post.put("owner", jo_owner);

            if (!privateMode) {
                JSONObject jo_position = new JSONObject();
                jo_position.put("lat", lat);
                jo_position.put("lng", lng);
                jo_position.put("accuracy", accuracy);
                jo_position.put("speed", speed);
                jo_position.put("altitude", altitude);
                jo_position.put("loc_provider", loc_provider);
                jo_position.put("locationdate", locationdate);
                jo_post.put("position", jo_position);
            }
            desObj = jo_post;
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return desObj;
    }


    @Override
    protected void onPostExecute(String s) {
        // The response string is discarded here.
        super.onPostExecute(s);

    }
}
