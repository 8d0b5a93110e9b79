/*
 * Keeps a list of blocked posts in the private "user_local_preferences" store as one
 * comma-separated string of "id|epochSeconds" entries; BlockPost appends to that string and
 * ExtractIDs reduces it back to plain ids.
 */
package pl.tormedor.killbo.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;

public class BlockedPostsHelper {

    /**
     * Rewrites the whole stored string on each call, dropping blank entries, and a post whose id
     * is already listed keeps its original timestamp. For example, "a|100" plus post b blocked at
     * second 250 becomes "a|100,b|250". Returns true in every case.
     */
    public static boolean BlockPost(Context context, final UserPost post)
    {
        final SharedPreferences prefs = context.getSharedPreferences("user_local_preferences", Context.MODE_PRIVATE);
        String blockedPostsIds = prefs.getString("blockedposts", "");
        String[] posts = blockedPostsIds.split(",");

        List<String> listedPostIds = new ArrayList<String>();

        boolean exists = false;
        for (int i=0;i<posts.length;i++)
        {
            if (posts[i].trim().isEmpty())
                continue;

            // Only the part before the first '|' is compared with post.id; the timestamp is
            // ignored.
            String[] keyValue = posts[i].split("\\|");
            if (keyValue[0].equals(post.id))
            {
                //nothing to do, this post is already there
                exists = true;
            }

            listedPostIds.add(posts[i]);
        }

        if (!exists) {

            // Stored in seconds, not milliseconds.
            long currentEpoch = System.currentTimeMillis() / 1000;
            String postedEpoch = post.id + "|" + currentEpoch;
            // Commas are stripped so the new entry cannot be split in two on the next read.
            postedEpoch = postedEpoch.replace(",","");
            listedPostIds.add(postedEpoch);

        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("blockedposts", Joiner.on(",").join(listedPostIds));
        // commit() writes synchronously, so the list is on disk when this method returns.
        editor.commit();

        return true;
    }

    /**
     * For example, "a|100,,b|250" yields [a, b], and an empty string yields an empty list.
     */
    public static List<String> ExtractIDs(final String blockedPostsIds)
    {
        List<String> listedPostIds = new ArrayList<String>();
        String[] posts = blockedPostsIds.split(",");
        for (int i=0;i<posts.length;i++)
        {
            if (posts[i].trim().isEmpty())
                continue;
            String[] keyValue = posts[i].split("\\|");
            listedPostIds.add(keyValue[0]);
        }
        return listedPostIds;
    }
}
