/*
 * Robolectric tests for the app's data models and the ways each one is carried: JSON from the
 * server, Intent extras between screens, and shared preferences for the stored post draft. Most
 * tests write a model out, read it back through the matching factory and compare fields. They also
 * check what is left out: filter fields that were never set, missing extras, and JSON values of
 * the wrong type, which make the JSON factories return null. The last tests check the error dialog
 * a vote result picks and the Polish plural forms of a post count.
 */
package pl.tormedor.killbo.common;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;

import pl.tormedor.killbo.R;
import pl.tormedor.killbo.tasks.VotePostTaskResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The post, filter, campaign, position, message and vote models. */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    @Test
    public void userPostReadsTheNestedDocAndNeedsBothCoordinates() throws Exception {
        // The post's fields sit under doc, while id sits at the top level. The owner e-mail is
        // trimmed, but tags are kept exactly as sent. A location with only lat gives no location
        // at all.
        UserPost post = UserPost.fromJson(new JSONObject("{\"id\":\"p9\",\"doc\":{\"message\":\"Hi\",\"owner_email\":\" a@b.pl \","
                + "\"currentscore\":3,\"tags\":[\"#x\",\" y\"],\"location\":{\"lat\":52.1},\"anylocation\":true}}"));
        assertEquals("p9", post.id);
        assertEquals("Hi", post.message);
        assertEquals("a@b.pl", post.owner_email);
        assertEquals(Long.valueOf(3), post.currentscore);
        assertEquals(Arrays.asList("#x", " y"), post.getTags());
        assertNull(post.location);
        assertTrue(post.anylocation);

        JSONObject flat = new JSONObject();
        // toJson writes the fields flat into the given object, with no doc wrapper. For this post,
        // which was read without a created value, it writes no created key.
        post.toJson(flat);
        assertEquals("Hi", flat.getString("message"));
        assertFalse(flat.has("doc"));
        assertFalse(flat.has("created"));
    }

    @Test
    public void userPostRoundTripsThroughAnIntentAndTheStoredDraft() {
        // Unlike fromJson above, createNew cleans the tags. Spaces and a leading # are stripped
        // and an entry left empty is dropped, so " #music ", "#", "free" give music and free.
        UserPost post = UserPost.createNew("p1", "Hello", new LatLng(52.25, 21.5), "Warszawa", "img.png",
                Arrays.asList(" #music ", "#", "free"), "culture", null);
        assertEquals(Arrays.asList("music", "free"), post.getTags());

        Intent intent = new Intent();
        post.toIntent(intent);
        // Through an Intent the post keeps its message, location, cleaned tags and created time,
        // and the score comes back as 0.
        UserPost back = UserPost.fromIntent(intent);
        assertEquals("Hello", back.message);
        assertEquals(new LatLng(52.25, 21.5), back.location);
        assertEquals(Arrays.asList("music", "free"), back.getTags());
        assertEquals(post.created, back.created);
        assertEquals(Long.valueOf(0), back.currentscore);

        SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("draft", 0);
        // The draft also keeps the category code, which the Intent check above does not look at.
        // The latitude is compared within 1e-6, not exactly.
        post.storeInSettings(settings);
        UserPost draft = UserPost.fromSettings(settings);
        assertEquals("Hello", draft.message);
        assertEquals("culture", draft.categorycode);
        assertEquals(Arrays.asList("music", "free"), draft.getTags());
        assertEquals(52.25, draft.location.latitude, 1e-6);

        // With the location removed and tags set to null, the stored draft loads with no location,
        // anylocation set, and an empty tag list rather than null.
        post.removeLocationInfo();
        post.setTags(null);
        post.storeInSettings(settings);
        draft = UserPost.fromSettings(settings);
        assertNull(draft.location);
        assertTrue(draft.anylocation);
        assertEquals(Collections.emptyList(), draft.getTags());
        // After a reset the draft still loads, with an empty message rather than null.
        UserPost.resetSettingsStorage(settings);
        assertEquals("", UserPost.fromSettings(settings).message);
    }

    @Test
    public void userPostScoreAndValidity() {
        UserPost post = new UserPost();
        // A decrement on a fresh post leaves the score at 0, not -1; two increments then give 2.
        post.decCurrentScore();
        assertEquals(Long.valueOf(0), post.currentscore);
        post.incCurrentScore();
        post.incCurrentScore();
        assertEquals(Long.valueOf(2), post.currentscore);

        // A place name alone is not enough; valid location info also needs the LatLng. The LatLng
        // is then formatted as "lat , lon" with spaces around the comma.
        assertFalse(post.hasValidLocationInfo());
        post.locationname = "Gdansk";
        assertFalse(post.hasValidLocationInfo());
        post.location = new LatLng(54.35, 18.65);
        assertTrue(post.hasValidLocationInfo());
        assertEquals("54.35 , 18.65", post.locationLatLonFormatted());
        post.categorycode = "food";
        post.removeCategoryInfo();
        assertFalse(post.hasValidCategoryInfo());
    }

    @Test
    public void locationDistanceFilterCarriesOnlyWhatIsSet() throws Exception {
        LocationDistanceFilter filter = new LocationDistanceFilter();
        // An empty filter still gives a label, with null for the missing coordinates and 25km as
        // the distance, yet it writes no distance extra.
        assertEquals("null,null +25km", filter.toAutoLabelString());
        Intent empty = new Intent();
        filter.toIntent(empty);
        assertFalse(empty.hasExtra("search.distance"));

        filter.lat = 52.2;
        filter.locationname = "Warszawa";
        filter.distance = "50km";
        Intent intent = new Intent();
        filter.toIntent(intent);
        LocationDistanceFilter back = LocationDistanceFilter.fromIntent(intent);
        // lat is set here without lon and comes back null after the Intent trip, while the name
        // and the 50km distance survive.
        assertNull(back.lat);
        assertEquals("Warszawa +50km", back.toAutoLabelString());

        JSONObject json = new JSONObject();
        // For this filter, which has only a name and a distance, false writes no keys and true
        // adds distance.
        back.toJson(json, false);
        assertEquals(0, json.length());
        back.toJson(json, true);
        assertEquals("50km", json.getString("distance"));

        filter.lon = 21.0;
        // The copy is independent: changing its distance leaves the original at 50km. With false,
        // its JSON carries lon but not locationname.
        LocationDistanceFilter copy = LocationDistanceFilter.copyFrom(filter);
        copy.distance = "10km";
        json = new JSONObject();
        copy.toJson(json, false);
        assertEquals(21.0, json.getDouble("lon"), 0);
        assertFalse(json.has("locationname"));
        assertEquals("50km", filter.distance);
    }

    @Test
    public void userOwnerFilterFallsBackToTheEmail() throws Exception {
        UserOwnerFilter filter = new UserOwnerFilter();
        // With only the e-mail set, the label falls back to it. Once user_name is set, the name is
        // used instead, and toJson writes user_name only when the flag is true.
        filter.email = "7";
        Intent intent = new Intent();
        filter.toIntent(intent);
        UserOwnerFilter back = UserOwnerFilter.fromIntent(intent);
        assertEquals("7", back.toAutoLabelString());
        back.user_name = "Ewa";
        assertEquals("Ewa", back.toAutoLabelString());

        JSONObject json = new JSONObject();
        back.toJson(json, false);
        assertFalse(json.has("user_name"));
        back.toJson(json, true);
        assertEquals("Ewa", json.getString("user_name"));
    }

    @Test
    public void campaignAndPositionRoundTripAndRejectWrongTypes() throws Exception {
        CampaignDef campaign = CampaignDef.fromJson(new JSONObject("{\"title\":\"Summer\",\"showAppDownload\":true,\"dateEnd\":\"2026-08-31\"}"));
        Intent intent = new Intent();
        campaign.toIntent("c", intent);
        CampaignDef back = CampaignDef.fromIntent("c", intent);
        assertEquals("Summer", back.title);
        assertTrue(back.showAppDownload);
        // A different key prefix finds no extras and gives an object with a null title, not null
        // itself.
        assertNull(CampaignDef.fromIntent("other", intent).title);
        JSONObject json = new JSONObject();
        back.toJson("campaign", json);
        assertEquals("2026-08-31", CampaignDef.fromJson(json.getJSONObject("campaign")).dateEnd);
        // A value of the wrong type makes fromJson return null instead of throwing;
        // LastGPSPosition below does the same.
        assertNull(CampaignDef.fromJson(new JSONObject("{\"showAppDownload\":\"maybe\"}")));

        LastGPSPosition empty = new LastGPSPosition();
        Intent none = new Intent();
        empty.toIntent("gps", none);
        // An empty position written and read back under the same key stays empty.
        assertTrue(LastGPSPosition.fromIntent("gps", none).isempty);

        LastGPSPosition position = new LastGPSPosition();
        position.accuracy = 12;
        position.position = new LatLng(50.06, 19.94);
        position.isempty = false;
        // The Intent that already holds the campaign under c takes the position under gps, so the
        // prefixes keep the two apart; the JSON object is shared the same way.
        position.toIntent("gps", intent);
        assertEquals(new LatLng(50.06, 19.94), LastGPSPosition.fromIntent("gps", intent).position);
        position.toJson("last", json);
        LastGPSPosition fromJson = LastGPSPosition.fromJson(json.getJSONObject("last"));
        assertEquals(12, fromJson.accuracy);
        assertEquals(19.94, fromJson.position.longitude, 0);
        assertFalse(fromJson.isempty);
        assertNull(LastGPSPosition.fromJson(new JSONObject("{\"accuracy\":\"far\"}")));
    }

    @Test
    public void messageBoxAndVoteResultCrossAnIntent() {
        Intent intent = new Intent();
        new MyFrapMessageBox("Title", "Body").toIntent(intent);
        assertEquals("Body", MyFrapMessageBox.fromIntent(intent).message);
        // An Intent without the message-box extras gives a box whose title is null.
        assertNull(MyFrapMessageBox.fromIntent(new Intent()).title);

        VotePostTaskResult vote = new VotePostTaskResult();
        vote.result = false;
        vote.code = "alreadyrated";
        Intent voteIntent = new Intent();
        vote.toIntent(voteIntent);
        VotePostTaskResult back = VotePostTaskResult.fromIntent(voteIntent);
        assertFalse(back.result);
        // A missing result extra reads as false.
        assertFalse(VotePostTaskResult.fromIntent(new Intent()).result);

        Activity activity = Robolectric.setupActivity(Activity.class);
        // The dialog is chosen in this order. A known code such as alreadyrated gives a title from
        // resources. With no code, a non-empty server message is shown as is. With an empty
        // message, the resource text cannot_rate_message is shown.
        back.showErrorMessage(activity);
        assertEquals(activity.getString(R.string.already_rated), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        back.code = null;
        back.message = "Server says no";
        back.showErrorMessage(activity);
        assertEquals("Server says no", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        back.message = "";
        back.showErrorMessage(activity);
        assertEquals(activity.getString(R.string.cannot_rate_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void basicUserInfoReadsTheDocAndCountsPostsInPolish() throws Exception {
        BasicUserInfo user = BasicUserInfo.fromJson(new JSONObject("{\"id\":5,\"doc\":{\"user_name\":\"Ewa\",\"posts_counter\":3}}"));
        // The numeric id 5 is read as the string "5".
        assertEquals("5", user.id);
        assertEquals("Ewa", user.user_name);
        // The expected texts follow Polish plural rules: 1 takes post, 3 (in the 2 to 4 range)
        // takes posty, and 0, 5 and 12 take postów. The null argument shows these texts are built
        // without a Context.
        String[] expected = {"(0 postów)", "(1 post)", "(3 posty)", "(5 postów)", "(12 postów)"};
        long[] counts = {0, 1, 3, 5, 12};
        for (int i = 0; i < counts.length; i++) {
            user.posts_counter = counts[i];
            assertEquals(expected[i], user.postsCounterFormatted(null));
        }
    }
}
