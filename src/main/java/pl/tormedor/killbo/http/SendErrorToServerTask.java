/*
 * Reports an app error to the server's error log in the background. The JSON body carries the
 * device id, the user email and the message, app and tag of the error. It is sent through
 * HttpHelper, and the task yields true only when the reply JSON has success set to true.
 */
package pl.tormedor.killbo.http;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import pl.tormedor.killbo.common.MyFrapServerError;

public class SendErrorToServerTask extends AsyncTask<String, Void, Boolean> {
    private final Activity ctx;
    private final String android_id;
    private final String user_email;
    private final MyFrapServerError err;
    private final String urlStr;

    public SendErrorToServerTask(Activity ctx, String android_id, String user_email, MyFrapServerError err) {
        this.ctx = ctx;
        this.android_id = android_id;
        this.user_email = user_email;
        this.err = err;
        this.urlStr = "https://service.example:3001/logerror";
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // This false stays if a JSONException is thrown while building the body or parsing the
        // reply, because the catch leaves it unchanged.
        Boolean result = false;
        try {
            JSONObject jo_post = new JSONObject();

            jo_post.put("uid", android_id);

            jo_post.put("user_email", user_email);
            jo_post.put("error_message", err.error_message);
            jo_post.put("error_app", err.error_app);
            jo_post.put("error_tag", err.error_tag);

            HttpConnectionResult httpConnectionResult = HttpHelper.openHttpsConnection(urlStr, jo_post, HttpHelper.DEFAULT_READ_TIMEOUT);
            // The unauthorized handling runs only with a non-null activity.
            if (ctx != null) {
                httpConnectionResult.processUnauthorized(ctx);
            }

            String s = HttpHelper.readFromHttpStandardOutput(httpConnectionResult.is);
            JSONObject jsonResult = new JSONObject(s);
            // The reply needs a success key whose value is true; a missing key or false counts as
            // failure, and the raw reply is then logged.
            if (jsonResult.has("success") && jsonResult.getBoolean("success")) {
                result = true;
            } else {
                Log.d("DevConfigurationTask", s);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The Boolean outcome goes no further than super.
        super.onPostExecute(result);
    }
}
