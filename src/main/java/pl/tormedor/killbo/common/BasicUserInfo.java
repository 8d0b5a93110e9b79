/*
 * Holds a user's public profile fields parsed from a server JSON object, and formats the user's
 * post count as a Polish label.
 */
package pl.tormedor.killbo.common;

import android.content.Context;
import android.support.annotation.Nullable;

import org.json.JSONObject;

public class BasicUserInfo {
    public String id;
    public String user_name;
    public String fb_headicon;
    public String gplus_headicon;
    public long posts_counter;
    public int tzone;

    /**
     * Profile fields are read from the nested "doc" object, while id comes from the top level;
     * absent keys keep the defaults null or 0. Any parse failure is caught, so fields read before
     * it stay set and the rest, including id, are skipped. For example, a non-numeric tzone still
     * leaves user_name filled but id null.
     */
    @Nullable
    public static BasicUserInfo fromJson(final JSONObject json) {
        BasicUserInfo doc = new BasicUserInfo();
        try {
            if (json.has("doc")) {
                JSONObject docNested = json.getJSONObject("doc");

                if (docNested.has("posts_counter")) doc.posts_counter = docNested.getLong("posts_counter");
                if (docNested.has("user_name")) doc.user_name = docNested.getString("user_name");
                if (docNested.has("fb_headicon")) doc.fb_headicon = docNested.getString("fb_headicon");
                if (docNested.has("gplus_headicon")) doc.gplus_headicon = docNested.getString("gplus_headicon");
                if (docNested.has("tzone")) doc.tzone = docNested.getInt("tzone");
            }
            if (json.has("id")) {
                doc.id = json.getString("id");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return doc;
    }

    /**
     * Picks the Polish noun form by count: 0 gives "(0 postów)", 1 gives "(1 post)", 2 to 4 give
     * e.g. "(3 posty)", and any other count, e.g. 7 or a negative, gives e.g. "(7 postów)". ctx is
     * not read.
     */
    public String postsCounterFormatted(final Context ctx)
    {
        String result = "";

        if (posts_counter == 0)
            result = "(0 postów)";
        else if (posts_counter == 1)
            result = "(1 post)";
        else if (posts_counter >= 2 && posts_counter <= 4)
            result = "(" + posts_counter + " posty)";
        else
            result = "(" + posts_counter + " postów)";
        return result;
    }
}
