/*
 * Rates or unrates one post on the server. The constructor builds the URL path from voteUp, and
 * doInBackground sends a POST with no body, collecting the success flag, error code and message
 * from the reply into a VotePostTaskResult. onPostExecute then broadcasts "rate" or "unrate" on
 * the shared post-list action, adding the result's extras and the post id. It does this whether
 * the vote succeeded or not, so receivers can rebuild the outcome with
 * VotePostTaskResult.fromIntent and show any error.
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

public class VotePostTask extends AsyncTask<String, Void, VotePostTaskResult> {
    private final String postID;
    /**
     * This field is not final because the constructor appends the vote path to it.
     */
    private String urlStr;
    private final Activity ctx;
    private final boolean voteUp;
    private final String android_id;

    public VotePostTask(Activity ctx, String android_id, boolean voteUp, String postID) {
        this.urlStr = "https://service.example:3001/posts/";
        this.voteUp = voteUp;
        // For example, postID "7" yields a path ending in "posts/rate/7" when voteUp is true and
        // "posts/unrate/7" when it is false.
        if (voteUp) {
            this.urlStr += "rate/"+postID;
        } else {
            this.urlStr += "unrate/"+postID;
        }
        this.android_id = android_id;
        this.postID = postID;
        this.ctx = ctx;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected VotePostTaskResult doInBackground(String... params) {
        VotePostTaskResult result = new VotePostTaskResult();
        // The result starts as failure, with code and message null until the reply supplies them.
        result.result = false;
        try {
            HttpConnectionResult httpConnectionResult = HttpHelper.openHttpsConnection(urlStr, null, "POST", HttpHelper.DEFAULT_READ_TIMEOUT);
            httpConnectionResult.processUnauthorized(ctx);

            String s = HttpHelper.readFromHttpStandardOutput(httpConnectionResult.is);
            JSONObject jsonResult = new JSONObject(s);
            if (jsonResult.has("success") && jsonResult.getBoolean("success")) {
                result.result = true;
            }
            // Code and message are read whatever the success value, so a failed vote can carry the
            // server's reason.
            if (jsonResult.has("code")) {
                result.code = jsonResult.getString("code");
            }
            if (jsonResult.has("message")) {
                result.message = jsonResult.getString("message");
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(VotePostTaskResult result) {
        super.onPostExecute(result);

        // Unlike the delete task, this broadcast is sent on failure too, with the outcome carried
        // in the extras.
        Intent intent = new Intent("action-posts-list-action");
        if (voteUp) {
            intent.putExtra("action", "rate");
        } else {
            intent.putExtra("action", "unrate");
        }

        // toIntent writes only the non-null fields, and the post id is added after it.
        result.toIntent(intent);
        intent.putExtra("id", postID);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }
}
