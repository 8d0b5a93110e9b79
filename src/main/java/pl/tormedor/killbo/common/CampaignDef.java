/*
 * Carries one campaign's title, links, download flag and start and end date strings, and moves
 * them between JSON and Intent extras. fromJson reads a flat object, but toJson writes the fields
 * nested under a prefix key. toIntent and fromIntent use flat extras named by the prefix plus a
 * dotted field name. A JSON round trip must therefore pass fromJson the nested object, not the
 * outer one.
 */
package pl.tormedor.killbo.common;

import android.content.Intent;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignDef {
    public String title;
    public String desc_url;
    public String fb_url;
    public boolean showAppDownload;
    public String dateStart;
    public String dateEnd;

    /**
     * Missing keys leave a field null or false. A value of the wrong type, such as a non-boolean
     * showAppDownload, makes the getter throw, and the whole result is then null.
     */
    @Nullable
    public static CampaignDef fromJson(final JSONObject json) {
        CampaignDef campaignDef = new CampaignDef();
        try {
            if (json.has("title")) campaignDef.title = json.getString("title");
            if (json.has("desc_url")) campaignDef.desc_url = json.getString("desc_url");
            if (json.has("fb_url")) campaignDef.fb_url = json.getString("fb_url");
            if (json.has("showAppDownload")) campaignDef.showAppDownload = json.getBoolean("showAppDownload");
            if (json.has("dateStart")) campaignDef.dateStart = json.getString("dateStart");
            if (json.has("dateEnd")) campaignDef.dateEnd = json.getString("dateEnd");

        } catch (JSONException e) {
            e.printStackTrace();
            campaignDef = null;
        }
        return campaignDef;
    }

    /**
     * Each extra key is prefix + "." + field, e.g. prefix "campaign" gives "campaign.title". Null
     * strings are stored too, so fromIntent later finds the key present with a null value.
     */
    public void toIntent(final String prefix, final Intent intent)
    {
        intent.putExtra(prefix + ".title", title);
        intent.putExtra(prefix + ".desc_url", desc_url);
        intent.putExtra(prefix + ".fb_url", fb_url);
        intent.putExtra(prefix + ".showAppDownload", showAppDownload);
        intent.putExtra(prefix + ".dateStart", dateStart);
        intent.putExtra(prefix + ".dateEnd", dateEnd);
    }

    /**
     * Uses the same key scheme as toIntent. Absent extras leave fields null or false, so an
     * unknown prefix yields an empty object rather than null.
     */
    public static CampaignDef fromIntent(final String prefix, final Intent intent)
    {
        CampaignDef campaignDef = new CampaignDef();

        if (intent.hasExtra(prefix + ".title")) campaignDef.title = intent.getStringExtra(prefix + ".title");
        if (intent.hasExtra(prefix + ".desc_url")) campaignDef.desc_url = intent.getStringExtra(prefix + ".desc_url");
        if (intent.hasExtra(prefix + ".fb_url")) campaignDef.fb_url = intent.getStringExtra(prefix + ".fb_url");
        if (intent.hasExtra(prefix + ".showAppDownload")) campaignDef.showAppDownload = intent.getBooleanExtra(prefix + ".showAppDownload", false);
        if (intent.hasExtra(prefix + ".dateStart")) campaignDef.dateStart = intent.getStringExtra(prefix + ".dateStart");
        if (intent.hasExtra(prefix + ".dateEnd")) campaignDef.dateEnd = intent.getStringExtra(prefix + ".dateEnd");

        return campaignDef;
    }

    /**
     * Writes all six fields into a new object stored under json[prefix], replacing any value
     * already at that key. put with a null string removes the key, so null fields are absent from
     * the output. A JSONException is only printed.
     */
    public void toJson(final String prefix, final JSONObject json)
    {
        JSONObject campaignDef = new JSONObject();
        try {

            campaignDef.put("title", title);
            campaignDef.put("desc_url", desc_url);
            campaignDef.put("fb_url", fb_url);
            campaignDef.put("showAppDownload", showAppDownload);
            campaignDef.put("dateStart", dateStart);
            campaignDef.put("dateEnd", dateEnd);

            json.put(prefix, campaignDef);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
