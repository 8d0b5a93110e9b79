/*
 * Serialises the post with toJson and PUTs it over HTTPS on a background thread. It returns true
 * only when the answer's "success" is true. A JSON error while building the request or parsing the
 * answer gives false.
 */
package pl.tormedor.killbo.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import pl.tormedor.killbo.common.UserPost;
import pl.tormedor.killbo.http.HttpConnectionResult;
import pl.tormedor.killbo.http.HttpHelper;

/**
 * Saves an edited post with a PUT of its fields to the post's address.
 */
public class UpdatePostTask extends AsyncTask<String, Void, Boolean> {
    private final String urlStr;
    private final Activity ctx;
    private final UserPost post;

    public UpdatePostTask(Activity ctx, UserPost post) {
        // The address is fixed from post.id at construction, so changing the id afterwards does
        // not move the request.
        this.urlStr = "https://service.example:3001/posts/" + post.id;
        this.post = post;
        this.ctx = ctx;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        Boolean result = false;
        try {
            JSONObject jo_post = new JSONObject();
            post.toJson(jo_post);

            HttpConnectionResult httpConnectionResult = HttpHelper.openHttpsConnection(urlStr, jo_post, "PUT", HttpHelper.DEFAULT_READ_TIMEOUT);
            httpConnectionResult.processUnauthorized(ctx);

            String s = HttpHelper.readFromHttpStandardOutput(httpConnectionResult.is);
            JSONObject jsonResult = new JSONObject(s);
            // A missing "success" key counts as failure.
            if (jsonResult.has("success") && jsonResult.getBoolean("success")) {
                result = true;
            }
        } catch (JSONException e1) {
            // Failure reaches the caller only as false, with the stack trace printed.
            e1.printStackTrace();
        }
        return result;
    }
}
