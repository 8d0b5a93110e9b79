/*
 * UserPost holds one post's text, image, owner, score, tags, category and location, and converts
 * it between four forms. fromJson reads server JSON, taking fields from a nested "doc" object and
 * the id from the top level, while toJson writes all fields flat into an object the caller
 * supplies. toIntent and fromIntent pass the post as Intent extras. storeInSettings, fromSettings
 * and resetSettingsStorage keep one draft under "lastNewPost_" keys in SharedPreferences. Tags
 * travel as a comma-joined string in extras and preferences. A location is either a LatLng with a
 * name or the anylocation flag, which createNew and removeLocationInfo set when there is no point.
 */
package pl.tormedor.killbo.common;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.google.common.base.Joiner;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPost {

    public boolean imageDelete = false;
    public boolean anylocation = false;

    public String message;          // our message
    public String image;
    public String owner_email;     // owner

    public String imagehost;        // who is hosting image

    public Long created;           // our date of create
    public Long updated;           // when it was updated

    private String language;        // language

    public Long currentscore;       // current score
    private long showed;            // how many times it has been shown


    public String id;           // uniqueid

    private List<String> tags = null;

    /**
     * Always replaces the list, so a null argument leaves an empty list rather than null. Each
     * entry loses every '#' and surrounding whitespace, and entries left empty are dropped. For
     * example, ["#fun ", "##", " a#b"] becomes ["fun", "ab"].
     */
    public void setTags(List<String> t){
        tags = new ArrayList<>();
        if (t!=null) {
            for (int i=0; i<t.size(); i++){
                String newTag = t.get(i).replace("#","");
                newTag = newTag.trim();
                if (!newTag.isEmpty())
                    tags.add(newTag);
            }
        }
    }

    /**
     * get tags
     * @return tags
     */
    public List<String> getTags(){
        // Returns the internal list itself, or null if no tags were ever set or parsed.
        return tags;
    }

    public String categorycode;      // what is the editor category for this msg


    // which location filter?
    public LatLng location;
    public String locationname;

    // who is the owner of this post?
    public BasicUserInfo ownerInfo;

    /**
     * Returns a post even when parsing fails, because exceptions are only printed. Fields read
     * before the failure are kept and later ones stay default. If "created" is not numeric,
     * message and image are set but everything after it, including id, is not.
     */
    public static  @Nullable
    UserPost fromJson(JSONObject data){
        UserPost res = new UserPost();
        try {
            if (data.has("doc")){
                JSONObject docData = data.getJSONObject("doc");
                if (docData.has("message"))
                    res.message = docData.getString("message");
                if (docData.has("image"))
                    res.image = docData.getString("image");
                if (docData.has("created"))
                    res.created = docData.getLong("created");
                if (docData.has("updated"))
                    res.updated = docData.getLong("updated");
                if (docData.has("owner_email"))
                    res.owner_email = docData.getString("owner_email").trim();
                if (docData.has("imagehost"))
                    res.imagehost = docData.getString("imagehost");
                if (docData.has("language"))
                    res.language = docData.getString("language");
                if (docData.has("currentscore"))
                    res.currentscore = docData.getLong("currentscore");
                if (docData.has("categorycode"))
                    res.categorycode = docData.getString("categorycode");
                if (docData.has("showed"))
                    res.showed = docData.getLong("showed");
                // Tags are taken only from a JSON array and bypass setTags, so '#' and blank
                // entries are kept as sent.
                if (docData.has("tags") && docData.get("tags") instanceof JSONArray){
                    JSONArray  jtags = docData.getJSONArray("tags");
                    ArrayList<String> tags = new ArrayList<>();
                    for (int t=0; t < jtags.length(); t++){
                        tags.add(jtags.getString(t));
                    }
                    res.tags = tags;
                }
                if (docData.has("location")){
                    // If "location" is not an object, getJSONObject throws, which skips every
                    // later field, id included.
                    JSONObject jlocation = docData.getJSONObject("location");
                    // Both coordinates are required; if either is missing, location stays null.
                    if (jlocation.has("lat")
                            && jlocation.has("lon")){
                        res.location = new LatLng(jlocation.getDouble("lat"), jlocation.getDouble("lon"));
                    }
                }
                if (docData.has("anylocation"))
                    res.anylocation = docData.getBoolean("anylocation");
                if (docData.has("locationname"))
                    res.locationname = docData.getString("locationname");
            }
            // The id sits next to "doc", not inside it, so it is read even when "doc" is absent.
            if (data.has("id"))
                res.id = data.getString("id");
        } catch (Exception e){
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Null fields are skipped so that fromIntent's hasExtra checks leave them unset. owner_email,
     * imagehost and ownerInfo are not carried.
     */
    public void toIntent(Intent desc){

        if (message!=null)
            desc.putExtra("message", message);
        if (image!=null)
            desc.putExtra("image", image);

        desc.putExtra("imageDelete", imageDelete );

        if (created!=null)
            desc.putExtra("created", created);

        if (updated!=null)
            desc.putExtra("updated", updated);

        if (id!=null)
            desc.putExtra("id", id);

        if (language!=null)
            desc.putExtra("language", language);

        desc.putExtra("currentscore",currentscore);

        desc.putExtra("showed", showed);


        if (categorycode!=null)
            desc.putExtra("categorycode", categorycode);

        if (locationname!=null)
            desc.putExtra("locationname", locationname);
        if (location!=null){
            // The point travels as two double extras, and fromIntent rebuilds it only when both
            // are present.
            desc.putExtra("locationlatitude", location.latitude);
            desc.putExtra("locationlongitude", location.longitude);
        }
        desc.putExtra("anylocation", anylocation);

        // Tags are comma-joined, and fromIntent splits them back on commas.
        if (tags!=null)
            desc.putExtra("tags", Joiner.on(",").join(tags));
    }

    /**
     * Each field is set only when its extra exists; otherwise it keeps its default of null, false
     * or 0.
     */
    public static UserPost fromIntent(Intent desc){
        UserPost res = new UserPost();

        if ( desc.hasExtra("message"))
            res.message = desc.getStringExtra("message");
        if ( desc.hasExtra("image"))
            res.image = desc.getStringExtra("image");
        if ( desc.hasExtra("created"))
            res.created = desc.getLongExtra("created", 0);
        if ( desc.hasExtra("updated"))
            res.updated = desc.getLongExtra("updated", 0);

        if ( desc.hasExtra("imageDelete"))
            res.imageDelete = desc.getBooleanExtra("imageDelete", false);

        if ( desc.hasExtra("id"))
            res.id = desc.getStringExtra("id");

        if ( desc.hasExtra("language"))
            res.language = desc.getStringExtra("language");

        if ( desc.hasExtra("currentscore"))
            res.currentscore = desc.getLongExtra("currentscore", 0 );


        if ( desc.hasExtra("categorycode"))
            res.categorycode = desc.getStringExtra("categorycode");

        if ( desc.hasExtra("showed"))
            res.showed = desc.getLongExtra("showed", 0);

        if ( desc.hasExtra("locationname"))
            res.locationname = desc.getStringExtra("locationname");

        if ( desc.hasExtra("locationlatitude") && desc.hasExtra("locationlongitude")){
            res.location = new LatLng(
                    desc.getDoubleExtra("locationlatitude",0),
                    desc.getDoubleExtra("locationlongitude",0)
            );
        }

        if ( desc.hasExtra("anylocation"))
            res.anylocation = desc.getBooleanExtra("anylocation", false);

        if ( desc.hasExtra("tags"))
            res.tags = Arrays.asList(desc.getStringExtra("tags").split(","));

        return res;
    }

    public boolean hasTags(){
        return tags!=null && !tags.isEmpty();
    }


    /**
     * A null score counts as 0, so the first call gives 1.
     */
    public void incCurrentScore(){
        if (currentscore==null)
            currentscore = 1L;
        else
            currentscore += 1L;
    }

    /**
     * Clamps at zero: null, 0 or any negative value becomes 0, and 3 becomes 2.
     */
    public void decCurrentScore(){
        if (currentscore==null || currentscore<1)
            currentscore = 0L;
        else
            currentscore -= 1L;
    }

    /**
     * user ownership for this post
     * @param ownerInfo
     */
    public void setBasicOwnerInfo(BasicUserInfo ownerInfo) {
        this.ownerInfo = ownerInfo;
    }

    /**
     * Missing keys fall back to "", 0 or false, so id, message and categorycode come back as empty
     * strings, never null, and created comes back as 0.
     */
    public static UserPost fromSettings(SharedPreferences settings) {
        UserPost lastNewPost = new UserPost();
        String lastNewPost_ID = settings.getString("lastNewPost_ID", "");
        String lastNewPost_Text = settings.getString("lastNewPost_Text", "");
        String lastNewPost_Tags = settings.getString("lastNewPost_Tags", "");
        String lastNewPost_Category = settings.getString("lastNewPost_Category", "");

        String lastNewPost_LocationName = settings.getString("lastNewPost_LocationName", "");
        Float lastNewPost_LocationLat = settings.getFloat("lastNewPost_LocationLat", 0);
        Float lastNewPost_LocationLon = settings.getFloat("lastNewPost_LocationLon", 0);
        Boolean lastNewPost_LocationAny = settings.getBoolean("lastNewPost_LocationAny", false);

        Long lastNewPost_Created = settings.getLong("lastNewPost_Created", 0 );

        // Both coordinates at exactly 0 mean "no location", matching the zeros written for a null
        // location. A point at exactly 0,0 therefore reads back as none.
        if (Math.signum(lastNewPost_LocationLat) == 0 && Math.signum(lastNewPost_LocationLon) == 0)
            lastNewPost.location = null;
        else
            lastNewPost.location = new LatLng(lastNewPost_LocationLat,lastNewPost_LocationLon);

        lastNewPost.id = lastNewPost_ID;
        lastNewPost.message = lastNewPost_Text;
        lastNewPost.locationname = lastNewPost_LocationName;
        lastNewPost.anylocation = lastNewPost_LocationAny;
        lastNewPost.created = lastNewPost_Created;
        // An empty stored string splits into [""], which setTags drops, giving an empty list;
        // "a,b" gives ["a", "b"].
        lastNewPost.setTags(Arrays.asList(lastNewPost_Tags.split(",")));

        lastNewPost.categorycode = lastNewPost_Category;
        return lastNewPost;
    }

    /**
     * Key names must match fromSettings and resetSettingsStorage. commit() writes synchronously on
     * the calling thread.
     */
    public void storeInSettings(SharedPreferences settings) {
        SharedPreferences.Editor editor = settings.edit();
        if (id==null)
            editor.putString("lastNewPost_ID", "");
        else
            editor.putString("lastNewPost_ID", id);

        editor.putString("lastNewPost_Text", message);

        // A null or non-positive created date writes nothing, so any previously stored date stays
        // in place.
        if (created!=null && created>0)
            editor.putLong("lastNewPost_Created", created);

        if (!hasTags())
            editor.putString("lastNewPost_Tags", "");
        else
            editor.putString("lastNewPost_Tags", Joiner.on(",").join(getTags()));

        editor.putString("lastNewPost_Category", categorycode);
        if (locationname!=null)
            editor.putString("lastNewPost_LocationName", locationname);
        else
            editor.putString("lastNewPost_LocationName", "");
        if (location!=null){
            // Coordinates are narrowed to float, which loses precision on the way back through
            // fromSettings.
            editor.putFloat("lastNewPost_LocationLat", (float) location.latitude );
            editor.putFloat("lastNewPost_LocationLon", (float) location.longitude);
        } else {
            editor.putFloat("lastNewPost_LocationLat", 0);
            editor.putFloat("lastNewPost_LocationLon", 0);

        }
        editor.putBoolean("lastNewPost_LocationAny", anylocation);
        editor.commit();
    }

    /**
     * Switches the post to "any location", which hasValidLocationInfo accepts.
     */
    public void removeLocationInfo() {
        location = null;
        locationname = null;
        anylocation = true;
    }

    /**
     * With anylocation set, the name and point are not checked. Otherwise both a non-empty name
     * and a point are required.
     */
    public boolean hasValidLocationInfo(){
        if (anylocation){
            return true;
        } else {
            if (locationname==null || locationname.isEmpty()) return false;
            if (location==null) return false;
            return true;
        }
    }

    /**
     * A null location sets anylocation, but locationName is stored as given either way. created is
     * the current time in milliseconds, and tags are cleaned through setTags, with null leaving
     * them null.
     */
    public static UserPost createNew(String id, String message, LatLng location, String locationName, String image, List<String> tags, String categoryCode, BasicUserInfo owner){
        UserPost resPost = new UserPost();
        resPost.id = id;
        resPost.message = message;
        resPost.categorycode = categoryCode;
        // Copies the coordinates into a new LatLng instead of keeping the caller's instance.
        if (location!=null)
            resPost.location = new LatLng(location.latitude, location.longitude);
        else
            resPost.anylocation = true;
        resPost.locationname = locationName;

        resPost.ownerInfo = owner;
        resPost.created = System.currentTimeMillis();

        if (image!=null)
            resPost.image = image;

        if (tags!=null)
            resPost.setTags(tags);

        return resPost;
    }

    /**
     * Uses an empty string, which hasValidCategoryInfo rejects just like null.
     */
    public void removeCategoryInfo() {
        categorycode = "";
    }

    public boolean hasValidCategoryInfo(){
        return (categorycode!=null && !categorycode.isEmpty());
    }

    /**
     * Also blanks "lastNewPost_BitmapBased64", a key that storeInSettings does not write.
     */
    public static void resetSettingsStorage(SharedPreferences settings) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("lastNewPost_ID", "");
        editor.putString("lastNewPost_Text", "");
        editor.putString("lastNewPost_BitmapBased64", "");
        editor.putString("lastNewPost_Tags", "");
        editor.putString("lastNewPost_Category","" );

        editor.putLong("lastNewPost_Created", 0L);

        editor.putString("lastNewPost_LocationName", "");
        editor.putFloat("lastNewPost_LocationLat", 0);
        editor.putFloat("lastNewPost_LocationLon", 0);
        editor.putBoolean("lastNewPost_LocationAny", false);
        editor.commit();
    }

    /**
     * Gives at most five decimals with trailing zeros dropped. CEILING rounds toward positive
     * infinity, so 52.123451 becomes "52.12346" and -21.000001 becomes "-21".
     */
    public String locationLatLonFormatted() {
        if (location == null) return "";
        DecimalFormat dFmtter = new DecimalFormat("#.#####");
        dFmtter.setRoundingMode(RoundingMode.CEILING);
        return (dFmtter.format(location.latitude) + " , " + dFmtter.format(location.longitude));
    }

    /**
     * Writes into the caller's object with no "doc" wrapper, putting id at the same level as the
     * other fields.
     */
    public void toJson(JSONObject obj) {
        try {
            if (message!=null)
                obj.put("message",message);

            if (image!=null)
                obj.put("image",image);

            if (owner_email!=null)
                obj.put("owner_email", owner_email);
            if (imagehost!=null)
                obj.put("imagehost", imagehost);
            if (language!=null)
                obj.put("language", language);

            if (categorycode!=null)
                obj.put("categorycode", categorycode);

            // These go through put(String, Object), and org.json removes the key when the value is
            // null instead of writing it.
            obj.put("created", created);
            obj.put("updated", updated);
            obj.put("currentscore", currentscore);
            obj.put("showed", showed);

            // Tags are copied as given, one array element per entry.
            if (tags!=null){
                JSONArray  jtags = new JSONArray();
                for (String x: tags){
                    jtags.put(x);
                }
                obj.put("tags",jtags);
            }

            if (location!=null){
                JSONObject  jlocation = new JSONObject();
                jlocation.put("lat",location.latitude);
                jlocation.put("lon",location.longitude);
                obj.put("location",jlocation);
            }

            // Written unconditionally, so the flag is present even when it is false.
            obj.put("anylocation", anylocation);

            if (locationname!=null)
                obj.put("locationname", locationname);

            if (id!=null)
                obj.put("id", id);

        } catch (JSONException  e) {
            e.printStackTrace();
        }
    }
}
