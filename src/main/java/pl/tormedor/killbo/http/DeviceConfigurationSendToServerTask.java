/*
 * Uploads the device's configuration to the backend on a background thread and reports whether the
 * server accepted it. The constructor builds the endpoint from the Android id and the user's
 * email. doInBackground serializes the device into a JSON body, sends it through HttpHelper as a
 * PUT, opens the sign-in screen on a 401, and parses the reply. It returns 1 when the reply has
 * success set to true, and 0 otherwise.
 */
package pl.tormedor.killbo.http;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;

import pl.tormedor.killbo.common.MyFriend;

/**
* This class is used to send our configuration to server
* */
public class DeviceConfigurationSendToServerTask extends AsyncTask<String, Void, Long> {

    private final Activity ctx;
    private final String urlStr;
    private final String android_id;
    private final MyFriend device;


    public DeviceConfigurationSendToServerTask(Activity ctx, String android_id, MyFriend device){
        this.ctx = ctx;
        this.android_id = android_id;
        this.device = device;
        urlStr = "https://service.backend.example:3001/deviceconfig/" + this.android_id + "?email=" + Uri.encode(this.device.user_email.toLowerCase());
    }

    @Override
    protected Long doInBackground(String... params) {
        boolean result = false;
        Long successCount = 0L;
        try {
            JSONObject postObj = new JSONObject();
            device.toJson(postObj);

            HttpConnectionResult httpConnectionResult = HttpHelper.openHttpsConnection(urlStr,  postObj, HttpHelper.DEFAULT_READ_TIMEOUT);
            // A 401 only schedules the sign-in screen, and execution continues here; the body will
            // be empty, so the result is 0.
            httpConnectionResult.processUnauthorized(ctx);
            InputStream is = httpConnectionResult.is;
            String stringToParse = HttpHelper.readFromHttpStandardOutput(is);

            // A failed or non-200 request leaves an empty string, which the JSONObject constructor
            // rejects; the caught JSONException leaves the result at 0.
            JSONObject jObject = new JSONObject(stringToParse);

            if(jObject.has("success") && jObject.getBoolean("success")) {
                result = true;
            }else{
                Log.d("DevConfigurationTask", stringToParse);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(result)
            successCount = 1L;

        return successCount;
    }

    @Override
    protected void onPostExecute(Long success) {
        super.onPostExecute(success);
    }
}
