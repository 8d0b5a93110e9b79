package pl.tormedor.killbo.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;

/**
 * "blockedusers" holds comma-separated records "email|name", as "blockedposts" holds "id|time".
 */
public class BlockedUsersHelper {

    /**
     * Adds a record for the user unless one with the same e-mail is stored already.
     */
    public static boolean BlockUser(Context context, String email, String name)
    {
        final SharedPreferences prefs = context.getSharedPreferences("user_local_preferences", Context.MODE_PRIVATE);
        List<String> records = records(prefs.getString("blockedusers", ""));

        for (String record : records)
        {
            if (record.split("\\|")[0].equals(email)) return true;
        }
        records.add((email + "|" + name).replace(",", ""));

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("blockedusers", Joiner.on(",").join(records));
        editor.commit();
        return true;
    }

    public static List<String> ExtractUserNames(final String blockedUsers)
    {
        return part(blockedUsers, 1);
    }

    public static List<String> ExtractUserEmails(final String blockedUsers)
    {
        return part(blockedUsers, 0);
    }

    /**
     * The stored record whose name is the given one, or null.
     */
    public static String ConvertNameToFullRecord(Context context, String name)
    {
        final SharedPreferences prefs = context.getSharedPreferences("user_local_preferences", Context.MODE_PRIVATE);
        for (String record : records(prefs.getString("blockedusers", "")))
        {
            String[] keyValue = record.split("\\|", 2);
            if (keyValue.length == 2 && keyValue[1].equals(name)) return record;
        }
        return null;
    }

    private static List<String> part(final String blockedUsers, int index)
    {
        List<String> result = new ArrayList<>();
        for (String record : records(blockedUsers))
        {
            String[] keyValue = record.split("\\|", 2);
            if (keyValue.length > index) result.add(keyValue[index]);
        }
        return result;
    }

    private static List<String> records(final String blockedUsers)
    {
        List<String> result = new ArrayList<>();
        for (String record : blockedUsers.split(","))
        {
            if (!record.trim().isEmpty()) result.add(record);
        }
        return result;
    }
}
