/*
 * Robolectric tests that drive the main post list against the backend returned by
 * TestSupport.backend(), checking the rows, votes, edits, deletes, blocks, filters, preferences
 * and menu. Each test calls start() first; it builds the activity and waits until the RecyclerView
 * adapter has items. rows() forces a layout pass so the row views exist, row() picks one by its
 * description, and postMenu() opens a row's options dialog and picks an entry. Results are checked
 * on screen, in the backend's stored post documents, and in the SharedPreferences from
 * TestSupport.prefs().
 */
package pl.tormedor.killbo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dpizarro.autolabel.library.AutoLabelUI;
import com.dpizarro.autolabel.library.Label;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;
import pl.tormedor.killbo.activity.AboutWindow;
import pl.tormedor.killbo.activity.MyPreferencesActivity;
import pl.tormedor.killbo.activity.PostsMapActivity;
import pl.tormedor.killbo.common.AlertDialogHelper;
import pl.tormedor.killbo.common.MapsActivityHelper;
import pl.tormedor.killbo.common.RatedDocsCache;
import pl.tormedor.killbo.common.UserPost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {
    /**
     * Descriptions of two seeded posts; row() finds their rows by matching the description field
     * against these exact strings.
     */
    private static final String PIEROGI = "Best pierogi in town, small bar by the river";
    private static final String TRAVEL = "Looking for a travel mate to the Tatra mountains";

    /**
     * Set in setUp for every test; calling backend() also resets the shared signed-in profile, so
     * a test is signed out unless it calls TestSupport.signIn.
     */
    private BackendServer backend;
    private MapsActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
    }

    /**
     * Must run before rows(), row() or score(), which all read the activity and list fields set
     * here. The wait fails the test after 25 s if the list never gets an item.
     */
    private void start() {
        activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        list = activity.findViewById(R.id.postsList);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() > 0);
    }

    private List<View> rows() {
        // Robolectric does not lay out views on its own, so without this the RecyclerView has no
        // children. The exact 480 by 8000 size gives a tall viewport so every row that fits in
        // 8000 px is bound and appears as a child.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /**
     * Answers null when no bound row has this description; tests use the null to check that a post
     * was hidden or removed.
     */
    private View row(String message) {
        for (View row : rows()) {
            if (text(row, R.id.txtDescription).equals(message)) return row;
        }
        return null;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The most recently shown alert dialog, so callers must open the dialog they mean right before
     * calling this.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The item index picks an entry in the options list, and the same index means different
     * actions. Signed in on one's own post, 0 edits and 1 deletes; on another author's post, 0
     * shares, 1 blocks the author and 2 blocks the post. Idling runs the work the click posts
     * before the caller asserts.
     */
    private void postMenu(String message, int item) {
        row(message).findViewById(R.id.imgPostOptions).performClick();
        shadowOf(dialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the text the row's score field is expected to show: the backend's currentscore when
     * above zero, else the prompt string. A missing score reads as 0 through optLong, so it also
     * gives the prompt.
     */
    private String score(String postId) throws Exception {
        long score = backend.post(postId).optLong("currentscore");
        return score > 0 ? Long.toString(score) : activity.getString(R.string.badz_pierwszy_i_polub);
    }

    @Test
    public void startListsPostsWithTheirAuthorsAndLeavesOutABlockedAuthor() {
        // Blocked users are stored as "email|name". It is written before start() so that the first
        // list load already leaves out that author's posts.
        TestSupport.prefs().edit().putString("blockedusers", "ewa@example.com|Ewa Zielinska").commit();
        start();

        // Setting up the activity starts the location listener service; this is the first service
        // it started.
        assertEquals(LocationListenerService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        View row = row(PIEROGI);
        assertNotNull(row);
        assertEquals("Piotr Kowalski", text(row, R.id.txtUserName));
        assertEquals("(2 posty)", text(row, R.id.txtPostCount));
        assertEquals("#food", text(row, R.id.txtTags));
        assertEquals("Krakow", text(row, R.id.txtCity));
        assertTrue(text(row, R.id.txtTime).endsWith(" in Food"));
        assertNull(row(TRAVEL));
        // For this seeded post the city field holds a coordinate pair joined by " , " instead of a
        // city name.
        assertEquals("54.375 , 18.625", text(row("Sunset over the shipyard cranes"), R.id.txtCity));
    }

    @Test
    public void voteRaisesTheScoreAndASecondTapWithdrawsItAfterConfirmation() throws Exception {
        TestSupport.signIn("anna@example.com", "anna123");
        start();
        // The test polls this cache to learn when the activity has recorded or dropped a vote,
        // which happens only after the backend answers.
        RatedDocsCache cache = new RatedDocsCache(activity);
        // The score before any vote, read after sign-in; later steps compare against it to show
        // that the withdrawal restores it.
        String before = score("p2");

        row(PIEROGI).findViewById(R.id.imgThumbUp).performClick();
        TestSupport.waitFor(() -> cache.isAlreadyVoted("anna@example.com", "p2"));
        assertEquals(score("p2"), text(row(PIEROGI), R.id.txtScore));
        assertFalse(before.equals(score("p2")));

        // A tap on a post already voted on asks for confirmation; the positive button withdraws
        // the vote.
        row(PIEROGI).findViewById(R.id.imgThumbUp).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> !cache.isAlreadyVoted("anna@example.com", "p2"));
        assertEquals(before, score("p2"));
        assertEquals(before, text(row(PIEROGI), R.id.txtScore));

        // A vote the server holds but this device forgot: the server's "alreadyrated" is shown.
        row(PIEROGI).findViewById(R.id.imgThumbUp).performClick();
        TestSupport.waitFor(() -> cache.isAlreadyVoted("anna@example.com", "p2"));
        // Drops only the local record, so the next tap sends a new vote for a post the server
        // already counts.
        cache.removeFromCache("anna@example.com", "p2");
        row(PIEROGI).findViewById(R.id.imgThumbUp).performClick();
        TestSupport.waitFor(() -> shadowOf(dialog()).getTitle().toString().equals(activity.getString(R.string.already_rated)));
    }

    @Test
    public void deleteRemovesTheOwnPost() throws Exception {
        TestSupport.signIn("anna@example.com", "anna123");
        start();
        String running = "Running club meets on Sunday at 9";

        // On the signed-in user's own post, entry 1 is delete, and it asks for confirmation first.
        postMenu(running, 1);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TestSupport.waitFor(() -> row(running) == null);
        // backend.post answers null for an id that is no longer stored.
        assertNull(backend.post("p3"));
    }

    @Test
    public void editSavesTheNewText() throws Exception {
        TestSupport.signIn("anna@example.com", "anna123");
        start();
        // The text is read from the backend so the row is found whatever p1's seeded message is.
        String message = backend.post("p1").getString("message");

        postMenu(message, 0);
        ((EditText) shadowOf(dialog()).getView()).setText("Concert moved to Sunday");
        // Saving updates the row right away after the looper idles. The backend write lands later,
        // so it is polled.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(row("Concert moved to Sunday"));
        TestSupport.waitFor(() -> "Concert moved to Sunday".equals(backend.post("p1").optString("message")));
    }

    @Test
    public void postMenuBlocksTheAuthorReportsAbuseAndShares() {
        // Signed out, so every post here belongs to someone else and the menu offers share, block
        // author and block post.
        start();

        postMenu(TRAVEL, 1);
        assertNull(row(TRAVEL));
        // The whole stored value is compared, so blocking writes exactly one "email|name" entry.
        assertEquals("ewa@example.com|Ewa Zielinska", TestSupport.prefs().getString("blockedusers", ""));

        postMenu(PIEROGI, 2);
        assertNull(row(PIEROGI));
        // Blocked posts are stored as entries that begin with the post id and a "|" separator.
        assertTrue(TestSupport.prefs().getString("blockedposts", "").startsWith("p2|"));

        // Any row still on screen; entry 0 shares it, which starts the Facebook activity.
        String other = text(rows().get(0), R.id.txtDescription);
        postMenu(other, 0);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", shared.getComponent().getClassName());
    }

    @Test
    public void blockingTheAuthorOfAPostWithoutOwnerInfoKeepsTheEmail() throws Exception {
        start();
        String orphan = "A post whose author left";
        // The document carries only an owner e-mail, so the row must fall back to the
        // unknown-author string.
        JSONObject doc = new JSONObject().put("message", orphan).put("owner_email", "gone@example.com").put("created", System.currentTimeMillis());
        // Hands the activity a search result directly, without the backend, in the {id, doc} shape
        // that UserPost.fromJson reads.
        activity.searchPostsTaskResult(new ArrayList<>(Arrays.asList(UserPost.fromJson(new JSONObject().put("id", "p9").put("doc", doc)))));
        assertEquals(activity.getString(R.string.unknown_author), text(row(orphan), R.id.txtUserName));

        postMenu(orphan, 1);
        assertNull(row(orphan));
        // With no author name, the e-mail fills both halves of the "email|name" entry.
        assertEquals("gone@example.com|gone@example.com", TestSupport.prefs().getString("blockedusers", ""));
    }

    @Test
    public void anAuthorFilterFromARowNarrowsTheListAndRemovingItsLabelWidensIt() {
        start();
        // The unfiltered count; removing the filter must bring the list back to exactly this size.
        int all = list.getAdapter().getItemCount();

        // Tapping the author name adds an author filter label and reloads the list with only that
        // author's posts.
        row(PIEROGI).findViewById(R.id.txtUserName).performClick();
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() < all);
        for (View row : rows()) assertEquals("Piotr Kowalski", text(row, R.id.txtUserName));

        AutoLabelUI labels = activity.findViewById(R.id.label_view_filters);
        Label label = (Label) labels.getChildAt(0);
        assertEquals("Piotr Kowalski", label.getText());
        // Child 1 of a Label is its remove control; clicking it drops the filter and reloads the
        // full list.
        label.getChildAt(1).performClick();
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == all);
        assertEquals(0, labels.getLabelsCounter());
    }

    @Test
    public void aPlaceFilterNarrowsTheListAndItsDistanceCanBeChanged() {
        start();
        // Tapping the city adds a place filter whose label shows the city and a default radius of
        // 25 km.
        row(PIEROGI).findViewById(R.id.txtCity).performClick();
        AutoLabelUI labels = activity.findViewById(R.id.label_view_filters);
        TestSupport.waitFor(() -> labels.getLabelsCounter() == 1);
        assertEquals("Krakow +25km", ((Label) labels.getChildAt(0)).getText());
        for (View row : rows()) assertEquals("Krakow", text(row, R.id.txtCity));

        labels.getChildAt(0).performClick();
        // Clicking the label opens the distance list; entry 5 gives a 100 km radius, and the
        // filter is replaced rather than added, so the count stays 1.
        shadowOf(dialog()).clickOnItem(5);
        TestSupport.waitFor(() -> labels.getLabelsCounter() == 1 && ((Label) labels.getChildAt(0)).getText().equals("Krakow +100km"));
    }

    @Test
    public void savedPreferencesLeaveOutASkippedTagAndPutAFavouriteCategoryFirst() {
        start();
        // Robolectric records the started intent without running the screen, so the test builds
        // the preferences activity from that intent itself.
        shadowOf(activity).clickMenuItem(R.id.action_preferences);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        MyPreferencesActivity preferences = Robolectric.buildActivity(MyPreferencesActivity.class, opened).setup().get();
        // Child 1 of the tag editor is its text input; the done action turns the typed text into a
        // skipped tag.
        EditText skipped = (EditText) ((ViewGroup) preferences.findViewById(R.id.taglistPomijaj)).getChildAt(1);
        skipped.setText("music");
        skipped.onEditorAction(EditorInfo.IME_ACTION_DONE);
        preferences.findViewById(R.id.txtAddCategory).performClick();
        // Entry 4 adds a favourite category; the wait below expects the travel post to move to the
        // top afterwards.
        shadowOf(dialog()).clickOnItem(4);
        preferences.findViewById(R.id.btnSave).performClick();
        // Delivers a RESULT_OK result as if the preferences screen had finished, which makes the
        // list reload with the saved settings.
        shadowOf(activity).receiveResult(opened, Activity.RESULT_OK, null);

        TestSupport.waitFor(() -> text(rows().get(0), R.id.txtDescription).equals(TRAVEL));
        for (View row : rows()) assertFalse(text(row, R.id.txtTags).contains("#music"));
        // Checks that every adapter item is bound as a row, so the loop above covered the whole
        // list and not just part of it.
        assertEquals(list.getAdapter().getItemCount(), rows().size());
    }

    @Test
    public void theMenuOpensEachScreenAndSignsOut() throws Exception {
        TestSupport.signIn("anna@example.com", "anna123");
        start();
        // Pairs of menu item id and the activity class that item must start, checked in the order
        // they are listed.
        Object[][] screens = {
                {R.id.action_signin, SignInActivity.class},
                {R.id.action_signup, SignUpActivity.class},
                {R.id.action_preferences, MyPreferencesActivity.class},
                {R.id.action_posts_map, PostsMapActivity.class},
        };
        for (Object[] screen : screens) {
            shadowOf(activity).clickMenuItem((Integer) screen[0]);
            assertEquals(((Class<?>) screen[1]).getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        shadowOf(activity).clickMenuItem(R.id.action_about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about instanceof AboutWindow && about.isShowing());

        // Shows the dialog that asks to sign in; its positive button must start the sign-in
        // screen.
        AlertDialogHelper.showDialogCannotContinueUntilSignIn(activity, null, "to vote");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SignInActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.action_signout);
        assertFalse(MapsActivityHelper.myProfile.isSignedIn());
        // Signing out stores an empty session key instead of removing it; a removed key would read
        // as the null default here.
        assertEquals("", activity.getSharedPreferences(LocalConfiguration.PREFS_LAST_SIGNIN_VALUES, Context.MODE_PRIVATE).getString("sessionkey", null));
    }
}
