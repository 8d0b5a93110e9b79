/*
 * Translates between category codes and display names stored as "code|name" entries in the
 * categories string-array resource.
 */
package pl.tormedor.killbo.common;

import android.content.Context;

import pl.tormedor.killbo.R;

public class CategoryHelper {
    /**
     * Splits each entry at its first '|', e.g. "x|Y" gives key "x" and name "Y", and returns the
     * name of the first key equal to categoryCode, or "" when none matches. Every entry must
     * contain '|', since indexOf otherwise returns -1 and substring then throws.
     */
    public static String categoryNameByCode(Context context, String categoryCode)
    {
        String[] categories = context.getResources().getStringArray(R.array.categories);
        for (int i=0;i<categories.length;i++)
        {
            String categoryKey = categories[i].substring(0, categories[i].indexOf("|"));
            String categoryPrettyName = categories[i].substring(categories[i].indexOf("|")+1);
            if( categoryKey.equals(categoryCode))
                return categoryPrettyName;
        }
        return "";
    }

    /**
     * Mirror of categoryNameByCode: it matches on the display name and returns that entry's code,
     * or "" if none matches.
     */
    public static String categoryCodeByName(Context context, String categoryName)
    {
        String[] categories = context.getResources().getStringArray(R.array.categories);
        for (int i=0;i<categories.length;i++)
        {
            String categoryKey = categories[i].substring(0, categories[i].indexOf("|"));
            String categoryPrettyName = categories[i].substring(categories[i].indexOf("|")+1);
            if( categoryPrettyName.equals(categoryName))
                return categoryKey;
        }
        return "";
    }
}
