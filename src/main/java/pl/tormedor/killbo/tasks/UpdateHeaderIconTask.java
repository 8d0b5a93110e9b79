/*
 * Updates the user's profile head icon on the server by sending a PUT whose JSON body holds only
 * fb_headicon. The task yields true when the reply JSON has success set to true. It then
 * broadcasts a "myprofileupdated" event on the shared post-list action so that listeners can
 * refresh.
 */
package pl.tormedor.killbo.tasks;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import pl.tormedor.killbo.http.HttpConnectionResult;
import pl.tormedor.killbo.http.HttpHelper;

public class UpdateHeaderIconTask extends AsyncTask<String, Void, Boolean> {
    private final String urlStr;
    private final Activity ctx;
    private final String fb_headicon;

    public UpdateHeaderIconTask(Activity ctx, String fb_headicon) {
        // The URL has no user or post id, and the request carries only the icon field.
        this.urlStr = "https://service.example:3001/myprofile/";
        this.fb_headicon = fb_headicon;
        this.ctx = ctx;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        Boolean result = false;
        try {
            //Setting up the JSON object
            JSONObject jo_post = new JSONObject();
            // With org.json, putting a null value removes the key, so a null icon sends an empty
            // object.
            jo_post.put("fb_headicon", fb_headicon);

            HttpConnectionResult httpConnectionResult = HttpHelper.openHttpsConnection(urlStr, jo_post, "PUT", HttpHelper.DEFAULT_READ_TIMEOUT);
            // This needs a non-null activity, because ctx is used without a check here and again
            // for the broadcast.
            httpConnectionResult.processUnauthorized(ctx);

            String s = HttpHelper.readFromHttpStandardOutput(httpConnectionResult.is);
            JSONObject jsonResult = new JSONObject(s);
            // A missing key, a false value or an unparsable reply all leave result false.
            if (jsonResult.has("success") && jsonResult.getBoolean("success")) {
                result = true;
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // This broadcasts only on confirmed success, so listeners see no update when the change
        // failed.
        if (result) {
            // The event carries no id or other extra; the "action" value alone tells receivers the
            // profile changed.
            Intent intent = new Intent("action-posts-list-action");
            intent.putExtra("action", "myprofileupdated");
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
        }
    }
}
