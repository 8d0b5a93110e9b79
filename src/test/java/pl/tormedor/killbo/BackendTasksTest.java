/*
 * Robolectric tests that run the app's background tasks, the profile header and the posts map
 * against the BackendServer from TestSupport, whose lists record each request body it receives.
 * Those lists and the stored posts can carry data from earlier tests, so each test notes a list's
 * size first and waits for it to grow before reading the newest entry. Private fields and methods
 * are reached through reflection, so renaming them breaks these tests without a compile error.
 */
package pl.tormedor.killbo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.Profile;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import backend.BackendServer;
import pl.tormedor.killbo.activity.PostsMapActivity;
import pl.tormedor.killbo.common.GeoHelper;
import pl.tormedor.killbo.common.MapsActivityHelper;
import pl.tormedor.killbo.common.MyFrapServerError;
import pl.tormedor.killbo.common.MyFriend;
import pl.tormedor.killbo.http.DeviceConfigurationSendToServerTask;
import pl.tormedor.killbo.http.GooglePlusMyProfileTask;
import pl.tormedor.killbo.http.HttpConnectionResult;
import pl.tormedor.killbo.http.HttpHelper;
import pl.tormedor.killbo.http.RequestTask;
import pl.tormedor.killbo.http.SendErrorToServerTask;
import pl.tormedor.killbo.tasks.UpdateHeaderIconTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tasks that talk to the backend and have no screen of their own, and the posts map. */
@RunWith(RobolectricTestRunner.class)
public class BackendTasksTest {

    /**
     * Assigned in each setUp. Its devices, errors and deviceConfigs lists hold the bodies posted
     * to it.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
    }

    /**
     * Waits until the list grows past before, then returns its newest body. If two requests land
     * in the same list meanwhile, only the later one is seen.
     */
    private static JSONObject last(List<JSONObject> sent, int before) {
        TestSupport.waitFor(() -> sent.size() > before);
        return sent.get(sent.size() - 1);
    }

    @Test
    public void requestTaskSendsThePositionUnlessInPrivateMode() throws Exception {
        int before = backend.devices.size();
        // The mixed-case email must arrive lower-cased, and an empty head icon must leave
        // fb_headicon out.
        new RequestTask(null, "Anna", "Anna@Example.com", "", 52.5, 21.25, 8f, 1.5f, 110.0, "gps", 1234L, "device42").execute();
        JSONObject sent = last(backend.devices, before);
        assertEquals("anna@example.com", sent.getJSONObject("owner").getString("email"));
        assertFalse(sent.getJSONObject("owner").has("fb_headicon"));
        assertEquals(52.5, sent.getJSONObject("position").getDouble("lat"), 0);
        assertEquals(21.25, sent.getJSONObject("position").getDouble("lng"), 0);

        // The constructor without a position marks the body as private mode and sends no position,
        // but still sends a non-empty head icon. before + 1 skips the body sent just above.
        new RequestTask(null, "Anna", "anna@example.com", "icon.png", "device42").execute();
        sent = last(backend.devices, before + 1);
        assertTrue(sent.getBoolean("privateMode"));
        assertFalse(sent.has("position"));
        assertEquals("icon.png", sent.getJSONObject("owner").getString("fb_headicon"));
    }

    @Test
    public void errorReportsAndDeviceConfigurationAreStored() throws Exception {
        int errors = backend.errors.size();
        // get() blocks until the task returns, so its Boolean success is checked before the stored
        // error is read.
        assertTrue(new SendErrorToServerTask(null, "device42", "anna@example.com", new MyFrapServerError("boom", "Android", "Tag")).execute().get());
        assertEquals("boom", last(backend.errors, errors).getString("error_message"));

        int configs = backend.deviceConfigs.size();
        MyFriend device = new MyFriend("Anna@Example.com", "600100200", MyFriend.FriendContactType.FRIEND);
        // The task's result must be 1, and the stored email arrives lower-cased.
        assertEquals(1L, (long) new DeviceConfigurationSendToServerTask(null, "device42", device).execute().get());
        JSONObject sent = last(backend.deviceConfigs, configs);
        assertEquals("device42", sent.getString("uid"));
        assertEquals("anna@example.com", sent.getString("email"));
        assertEquals("600100200", sent.getString("phone_number"));
    }

    @Test
    public void aHostOutsideTheAllowedSuffixesFailsTheCertificateCheckAndIsReported() throws Exception {
        int before = backend.errors.size();
        // The certificate check rejects this host, giving code -1, and an error report whose
        // message ends with the host reaches the server.
        HttpConnectionResult result = HttpHelper.openHttpsConnection("https://untrusted.example:3001/registerdevice");
        assertEquals(-1, result.code);
        assertEquals("SSL: cannot verify:untrusted.example", last(backend.errors, before).getString("error_message"));
    }

    @Test
    public void updateHeaderIconStoresTheIconAndAnnouncesTheUpdatedProfile() throws Exception {
        TestSupport.signIn("ewa@example.com", "ewa123");
        final List<String> actions = new ArrayList<>();
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // Collects the "action" extra of every local broadcast on the posts-list channel, so the
        // test can wait for the profile-updated announcement.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                actions.add(intent.getStringExtra("action"));
            }
        }, new IntentFilter("action-posts-list-action"));
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();

        new UpdateHeaderIconTask(activity, "https://service.posts.example:3001/images/download/head-anna.png").execute();
        TestSupport.waitFor(() -> actions.contains("myprofileupdated"));
        // The icon URL must be stored on the signed-in user's record, whatever account its file
        // name suggests.
        assertEquals("https://service.posts.example:3001/images/download/head-anna.png", backend.user("ewa@example.com").getString("fb_headicon"));
    }

    /**
     * Draws the view's drawable at its intrinsic size and returns the centre pixel as ARGB. Sizes
     * below 1, such as the -1 reported by a drawable with no intrinsic size, are raised to 1.
     * Example: a 100 x 60 drawable is read at (50, 30).
     */
    private static int centrePixel(ImageView view) {
        Drawable drawable = view.getDrawable();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1), Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void theHeaderShowsTheHeadIconAndTheFacebookOrGoogleCover() throws Exception {
        // A Facebook login as FacebookActivity answers it: the SDK keeps the token and looks up its Profile.
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.btnFacebookSignIn).performClick();
        Intent login = shadowOf(signIn).getNextStartedActivity();
        // Reflection reaches the SDK's non-public factory for a successful token result. The
        // result is built for the very request carried in the login intent, so the SDK accepts it
        // as the answer to its own login.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult",
                Class.forName("com.facebook.login.LoginClient$Request"), AccessToken.class);
        tokenResult.setAccessible(true);
        AccessToken token = new AccessToken("fb-token-anna", "1234567890", "1001", Arrays.asList("email", "public_profile"), null, null, null, null, null);
        Object result = tokenResult.invoke(null, login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request"), token);
        // Feeding the result back as RESULT_OK makes the SDK store the token and load the profile,
        // which the wait below relies on.
        shadowOf(signIn).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result));
        TestSupport.waitFor(() -> signIn.isFinishing() && Profile.getCurrentProfile() != null);
        assertEquals("Anna Nowak", Profile.getCurrentProfile().getName());

        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        ImageView cover = activity.findViewById(R.id.imgNavHeaderBg);

        // The URL is checked first, then the drawn pixels, because the picture loads after the URL
        // is set. Waiting on pixels proves the image was actually shown.
        TestSupport.waitFor(() -> MapsActivityHelper.myProfile.urlNavHeaderBg.endsWith("/cover-anna.png"));
        TestSupport.waitFor(() -> centrePixel(cover) == 0xFF81C784);
        TestSupport.waitFor(() -> centrePixel(activity.findViewById(R.id.imgNavHeadIcon)) == 0xFFE91E63);
        assertEquals("Anna Nowak", ((TextView) activity.findViewById(R.id.txtNavHeaderName)).getText().toString());

        new GooglePlusMyProfileTask(activity, "2001").execute();
        TestSupport.waitFor(() -> MapsActivityHelper.myProfile.urlNavHeaderBg.endsWith("/cover-piotr.png"));
        TestSupport.waitFor(() -> centrePixel(cover) == 0xFF9575CD);
        // The SDK's current token and profile are cleared so later tests do not start signed in.
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    /**
     * Reads a private field declared on the object's own class. Fields inherited from a superclass
     * are not found and throw NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void thePostsMapShowsACircleAndACountForEachClusterOfPosts() throws Exception {
        ActivityController<PostsMapActivity> controller = Robolectric.buildActivity(PostsMapActivity.class).setup();
        PostsMapActivity activity = controller.get();
        // Waits until lastQueryResult is set, that is, until a cluster query result has been
        // stored.
        TestSupport.waitFor(() -> {
            try {
                return field(activity, "lastQueryResult") != null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Object result = field(activity, "lastQueryResult");
        List<?> clusters = (List<?>) field(result, "clusters");
        List<Circle> circles = (List<Circle>) field(activity, "circles");
        List<Marker> markers = (List<Marker>) field(activity, "markers");

        // Warsaw's p1 and p3 (unless another test deleted it) share a cell, as Gdansk's p4 and p6 do.
        int located = 0;
        // Counts which of these posts still exist, since tests may delete posts. The clusters'
        // doc_count values and the result's total must both equal that count.
        for (String id : new String[]{"p1", "p2", "p3", "p4", "p6"}) if (backend.post(id) != null) located++;
        int counted = 0;
        for (Object cluster : clusters) counted += (int) field(cluster, "doc_count");
        assertEquals(located, counted);
        assertEquals(located, field(result, "total"));

        // The total's label, drawn again at the camera's zoom, shows three times the total.
        Method invalidate = PostsMapActivity.class.getDeclaredMethod("invalidateTextMarkers");
        Method textSize = PostsMapActivity.class.getDeclaredMethod("zoom2textSize", float.class);
        invalidate.setAccessible(true);
        textSize.setAccessible(true);
        // Example: with five posts located, the total's label must be pixel-identical to a fresh
        // icon reading "15" at the text size for the current zoom.
        invalidate.invoke(activity);
        float zoom = ((GoogleMap) field(activity, "mMap")).getCameraPosition().zoom;
        Bitmap shown = (Bitmap) field(field(field(activity, "totalMarker"), "icon"), "bitmap");
        Bitmap tripled = (Bitmap) field(GeoHelper.createPureTextIcon(activity, Integer.toString(located * 3), true,
                (Float) textSize.invoke(activity, zoom)), "bitmap");
        assertTrue(shown.sameAs(tripled));
        // Three clusters: the two shared cells and the one holding p2. Each cluster has one circle
        // and one marker.
        assertEquals(3, clusters.size());
        assertEquals(clusters.size(), circles.size());
        assertEquals(clusters.size(), markers.size());
        for (int i = 0; i < clusters.size(); i++) {
            // Circle i is centred on cluster i's latitude, and marker i sits at circle i's centre,
            // so the three lists are index-aligned.
            assertEquals((double) field(clusters.get(i), "lat"), circles.get(i).getCenter().latitude, 1e-9);
            assertEquals(markers.get(i).getPosition(), circles.get(i).getCenter());
        }

        // Closing the map stops its zoom check.
        controller.destroy();
        Timer zoomCheck = (Timer) field(activity, "timer1");
        // A cancelled Timer throws IllegalStateException on schedule, so this proves destroy
        // cancelled timer1.
        assertThrows(IllegalStateException.class, () -> zoomCheck.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 1));
    }

    @Test
    public void anUnauthorisedAnswerOpensSignIn() {
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        // An unauthorised answer to this vote must make the activity start SignInActivity.
        // peekNextStartedActivity leaves the intent queued, so the check can repeat until the
        // intent appears.
        new pl.tormedor.killbo.tasks.VotePostTask(activity, "device42", true, "p2").execute();
        TestSupport.waitFor(() -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(SignInActivity.class.getName());
        });
    }
}
