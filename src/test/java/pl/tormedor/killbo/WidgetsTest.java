/*
 * Robolectric tests that drive four UI pieces inside a bare Activity: the About dialog, an icon
 * context menu inflated from a menu resource, a time-picker fragment that hands the chosen time to
 * a listener, and a token text view. Each test acts through the widget's public calls. It then
 * reads the outcome back from Robolectric shadows (the next started intent, the latest alert
 * dialog) or from the view itself.
 */
package pl.tormedor.killbo;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import pl.tormedor.killbo.activity.AboutWindow;
import pl.tormedor.killbo.activity.TimePickerFragment;
import pl.tormedor.killbo.common.IconContextMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The About dialog, the icon context menu, the time picker and the token text view. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * JUnit makes a new instance of the class for each test, so every test gets its own created
     * and resumed Activity. The shadow of this Activity records the intents the About dialog
     * starts.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void aboutShowsTheVersionAndOpensTheWebsite() {
        AboutWindow about = new AboutWindow(activity);
        about.show();
        assertEquals("1.0", ((TextView) about.findViewById(R.id.TXT_VERSION)).getText().toString());

        about.findViewById(R.id.TXT_WEBSITE).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(activity.getString(R.string.home_website), web.getDataString());
        // Opening the website must leave the dialog on screen; only the OK button closes it.
        assertTrue(about.isShowing());

        about.findViewById(R.id.OkButton).performClick();
        assertFalse(about.isShowing());
    }

    @Test
    public void theIconContextMenuReportsTheTappedItem() {
        final List<MenuItem> selected = new ArrayList<>();
        IconContextMenu menu = new IconContextMenu(activity, R.menu.othereditpostcontextmenu);
        menu.setTitle("Select action");
        menu.setOnIconContextItemSelectedListener((item, info) -> selected.add(item));
        menu.show();

        // Item positions are zero-based, so 2 taps the third entry of the menu resource, which
        // must be the report action.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);

        assertEquals(1, selected.size());
        assertEquals(R.id.action_report_obusive_content, selected.get(0).getItemId());
        assertEquals("Select action", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void theTimePickerHandsBackTheTimeWithItsViewAndClientData() {
        final Object[] got = new Object[4];
        TextView target = new TextView(activity);
        TimePickerFragment picker = new TimePickerFragment();
        // No listener is set yet, so this call only has to return without throwing.
        picker.onTimeSet(null, 9, 15);

        picker.setTargetListener((hour, minute, view, clientData) -> {
            got[0] = hour;
            got[1] = minute;
            got[2] = view;
            got[3] = clientData;
        }, target, 7);
        picker.show(activity.getFragmentManager(), "time");
        // Runs the pending fragment transaction now, so the dialog exists before getDialog is
        // read.
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(picker.getDialog() instanceof android.app.TimePickerDialog);
        picker.onTimeSet(null, 21, 45);

        assertEquals(21, got[0]);
        assertEquals(45, got[1]);
        assertSame(target, got[2]);
        assertEquals(7, got[3]);
    }

    @Test
    public void theTokenTextViewDropsItsDrawablesWhenSelectedOrDeselected() {
        TokenTextView token = new TokenTextView(activity);
        // A fresh left drawable is set in each round, so the view must drop its drawables on
        // select and on deselect alike while still keeping the selected flag.
        for (boolean selected : new boolean[]{true, false}) {
            token.setCompoundDrawablesWithIntrinsicBounds(R.drawable.cross, 0, 0, 0);
            token.setSelected(selected);
            assertNull(token.getCompoundDrawables()[0]);
            assertEquals(selected, token.isSelected());
        }
    }
}
