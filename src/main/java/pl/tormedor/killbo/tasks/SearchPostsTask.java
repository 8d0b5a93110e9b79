/*
 * Builds one JSON request from the device id, the optional owner and location filters and three
 * comma-separated preference lists. It sends the request with a PUT over HTTPS on a background
 * thread. Each entry of the answer's "hits" array becomes a UserPost, with its author attached
 * when present. The list is handed to the listener on the main thread in onPostExecute.
 */
package pl.tormedor.killbo.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import pl.tormedor.killbo.LocalConfiguration;
import pl.tormedor.killbo.common.BasicUserInfo;
import pl.tormedor.killbo.common.LocationDistanceFilter;
import pl.tormedor.killbo.common.UserOwnerFilter;
import pl.tormedor.killbo.common.UserPost;
import pl.tormedor.killbo.http.HttpConnectionResult;
import pl.tormedor.killbo.http.HttpHelper;

/**
 * Fetches the posts that match the active filters, each with its author. A null filter is not
 * sent; the favourite tags, skipped tags and favourite categories saved in the preferences always
 * are. The listener gets an empty list when the search fails.
 */
public class SearchPostsTask extends AsyncTask<String, Void, List<UserPost>> {

    public interface SearchPostsTaskListener {
        void searchPostsTaskResult(List<UserPost> posts);
    }

    private final String urlStr;
    private final Activity ctx;
    private final String android_id;
    private final UserOwnerFilter ownerFilter;
    private final LocationDistanceFilter locationFilter;
    private final SearchPostsTaskListener listener;

    public SearchPostsTask(Activity ctx, String android_id, UserOwnerFilter ownerFilter, LocationDistanceFilter locationFilter, SearchPostsTaskListener listener) {
        this.urlStr = "https://service.example:3001/posts/search";
        this.ctx = ctx;
        this.android_id = android_id;
        this.ownerFilter = ownerFilter;
        this.locationFilter = locationFilter;
        this.listener = listener;
    }

    @Override
    protected List<UserPost> doInBackground(String... params) {
        List<UserPost> result = new ArrayList<>();
        try {
            JSONObject jo_post = new JSONObject();
            jo_post.put("uid", android_id);
            if (ownerFilter != null) {
                JSONObject owner = new JSONObject();
                // Each filter writes into a fresh nested object, which is sent under its own key.
                ownerFilter.toJson(owner, false);
                jo_post.put("owner", owner);
            }
            if (locationFilter != null) {
                JSONObject location = new JSONObject();
                locationFilter.toJson(location, false);
                jo_post.put("location", location);
            }
            SharedPreferences prefs = ctx.getSharedPreferences(LocalConfiguration.PREFS_USER_PREFERENCES, Context.MODE_PRIVATE);
            // Each key names both the saved preference and the request field, so all three lists
            // are always sent, even as empty arrays.
            for (String key : new String[]{"tagsfavourite", "tagsnotinteresting", "categoriesfavourite"}) {
                JSONArray values = new JSONArray();
                // Example: "a, ,b," splits into "a", " ", "b" and sends ["a","b"]. A missing
                // preference reads as "", splits into one empty string and sends [].
                for (String value : prefs.getString(key, "").split(",")) {
                    if (!value.trim().isEmpty()) values.put(value.trim());
                }
                jo_post.put(key, values);
            }

            HttpConnectionResult httpConnectionResult = HttpHelper.openHttpsConnection(urlStr, jo_post, "PUT", HttpHelper.DEFAULT_READ_TIMEOUT);
            httpConnectionResult.processUnauthorized(ctx);

            String s = HttpHelper.readFromHttpStandardOutput(httpConnectionResult.is);
            JSONObject jsonResult = new JSONObject(s);
            // A missing or false "success", or no "hits", leaves the list empty.
            if (jsonResult.has("success") && jsonResult.getBoolean("success") && jsonResult.has("hits")) {
                JSONArray hits = jsonResult.getJSONArray("hits");
                for (int i = 0; i < hits.length(); i++) {
                    JSONObject hit = hits.getJSONObject(i);
                    UserPost post = UserPost.fromJson(hit);
                    // Without an "owner" object, the post keeps no author info.
                    if (hit.has("owner")) {
                        post.setBasicOwnerInfo(BasicUserInfo.fromJson(hit.getJSONObject("owner")));
                    }
                    result.add(post);
                }
            }
        } catch (JSONException e1) {
            // Only a JSON error is caught here, and the posts parsed before it are kept, so the
            // listener may get a partial list.
            e1.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(List<UserPost> result) {
        // Runs on the main thread; the listener must be non-null.
        super.onPostExecute(result);
        listener.searchPostsTaskResult(result);
    }
}
