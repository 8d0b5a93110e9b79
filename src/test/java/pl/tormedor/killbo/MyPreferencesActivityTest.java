/*
 * Tests for the preferences screen: setUp seeds one favourite tag, one favourite category, two
 * blocked users and two blocked posts, then each test edits them through the UI. Save must write
 * the comma-separated lists, "email|name" users and "id|value" posts back and load them again on
 * reopen; cancel must leave the stored values untouched.
 */
package pl.tormedor.killbo;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dpizarro.autolabel.library.AutoLabelUI;
import com.dpizarro.autolabel.library.Label;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import pl.tormedor.killbo.activity.MyPreferencesActivity;
import pl.tormedor.killbo.edittag.EditTag;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyPreferencesActivityTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = TestSupport.prefs();
        // commit() writes synchronously, so the values are stored before the activity reads them
        // while it is being set up.
        prefs.edit()
                .putString("tagsfavourite", "music")
                .putString("categoriesfavourite", "food")
                .putString("blockedusers", "ewa@example.com|Ewa Zielinska,piotr@example.com|Piotr Kowalski")
                .putString("blockedposts", "p1|100,p2|200")
                .commit();
    }

    /**
     * Joins the label texts, putting ';' after each, so "Food" and "Sport" give "Food;Sport;" and
     * no labels give "".
     */
    private static String labels(AutoLabelUI view) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < view.getLabelsCounter(); i++) text.append(((Label) view.getChildAt(i)).getText()).append(';');
        return text.toString();
    }

    /**
     * Child 1 of an EditTag is its text input, and the done action turns the typed text into a
     * tag.
     */
    private static void typeTag(EditTag tags, String tag) {
        EditText input = (EditText) tags.getChildAt(1);
        input.setText(tag);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void saveKeepsTagsCategoriesAndBlockedListsThroughAReopen() {
        MyPreferencesActivity activity = Robolectric.setupActivity(MyPreferencesActivity.class);
        assertEquals(Arrays.asList("music"), ((EditTag) activity.findViewById(R.id.taglistUlubione)).getTagList());
        // The count comes from the entries in blockedposts: the two seeded entries give 2.
        assertEquals("You currently block 2 posts", ((TextView) activity.findViewById(R.id.txtBlockedPostsInfo)).getText().toString());

        // The padding around the word is trimmed away, since the stored list ends in "coffee".
        typeTag(activity.findViewById(R.id.taglistUlubione), " coffee ");
        typeTag(activity.findViewById(R.id.taglistPomijaj), "politics");
        activity.findViewById(R.id.txtAddCategory).performClick();
        // Entry 1 of the category dialog adds the sport category, so the saved list becomes
        // "food,sport".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AutoLabelUI blockedUsers = activity.findViewById(R.id.label_view_blocked_users);
        ((Label) blockedUsers.getChildAt(1)).getChildAt(1).performClick();
        // Clearing the blocked posts asks for confirmation; idling lets the positive button's
        // handler run before saving.
        activity.findViewById(R.id.btnClearBlockedPosts).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btnSave).performClick();

        assertEquals("music,coffee", prefs.getString("tagsfavourite", null));
        assertEquals("politics", prefs.getString("tagsnotinteresting", null));
        // Categories are stored in lowercase, while the reopened labels show them capitalized.
        assertEquals("food,sport", prefs.getString("categoriesfavourite", null));
        // Only the second user's entry is gone, because the click above hit the remove control of
        // label 1.
        assertEquals("ewa@example.com|Ewa Zielinska", prefs.getString("blockedusers", null));
        // An empty list is stored as "", not removed, and the reopened screen counts it as 0
        // posts.
        assertEquals("", prefs.getString("blockedposts", null));

        MyPreferencesActivity reopened = Robolectric.setupActivity(MyPreferencesActivity.class);
        assertEquals(Arrays.asList("music", "coffee"), ((EditTag) reopened.findViewById(R.id.taglistUlubione)).getTagList());
        assertEquals("Food;Sport;", labels(reopened.findViewById(R.id.label_view)));
        assertEquals("Ewa Zielinska;", labels(reopened.findViewById(R.id.label_view_blocked_users)));
        assertEquals("You currently block 0 posts", ((TextView) reopened.findViewById(R.id.txtBlockedPostsInfo)).getText().toString());
    }

    @Test
    public void cancelKeepsNothingAndRemovingACategoryLabelDropsIt() {
        MyPreferencesActivity activity = Robolectric.setupActivity(MyPreferencesActivity.class);
        typeTag(activity.findViewById(R.id.taglistUlubione), "coffee");
        AutoLabelUI categories = activity.findViewById(R.id.label_view);
        ((Label) categories.getChildAt(0)).getChildAt(1).performClick();
        // The label goes away on screen at once; the stored value changes only on save, and cancel
        // below does not save.
        assertEquals(0, categories.getLabelsCounter());
        // After cancel, the typed tag, the removed category and the seeded blocked posts all stay
        // as seeded.
        activity.findViewById(R.id.btnCancel).performClick();

        assertEquals("music", prefs.getString("tagsfavourite", null));
        assertEquals("food", prefs.getString("categoriesfavourite", null));
        assertEquals("p1|100,p2|200", prefs.getString("blockedposts", null));
    }
}
