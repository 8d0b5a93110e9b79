/*
 * Deletes one post on the server by sending a DELETE with no body to a URL that ends in the post
 * id. The task yields true only when the reply JSON has success set to true. On confirmed success,
 * onPostExecute broadcasts a local "delete" event with the id on the shared post-list action so
 * that lists can drop the post.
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

public class DeletePostTask extends AsyncTask<String, Void, Boolean> {
    private final String urlStr;
    private final Activity ctx;
    private final String android_id;
    private final String postID;

    public DeletePostTask(Activity ctx, String android_id, String postID) {
        // The id is appended as is, so postID "42" gives a URL ending in "/posts/42".
        this.urlStr = "https://service.example:3001/posts/"+postID;
        this.android_id = android_id;
        this.postID = postID;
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
            HttpConnectionResult httpConnectionResult = HttpHelper.openHttpsConnection(urlStr, null, "DELETE", HttpHelper.DEFAULT_READ_TIMEOUT);
            // There is no null check on ctx here, so callers must pass an activity; the same ctx
            // is also used for the broadcast.
            httpConnectionResult.processUnauthorized(ctx);

            String s = HttpHelper.readFromHttpStandardOutput(httpConnectionResult.is);
            JSONObject jsonResult = new JSONObject(s);
            // Both a missing success key and a false value leave result false, and so does a
            // JSONException from an unparsable reply.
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

        // Only a delete the server confirmed is broadcast, so receivers drop the post only then.
        if (!result)
            return;
        // This action string is shared with the other post tasks; receivers tell events apart by
        // the "action" extra.
        Intent intent = new Intent("action-posts-list-action");
        intent.putExtra("action", "delete");
        intent.putExtra("id", postID);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }
}
