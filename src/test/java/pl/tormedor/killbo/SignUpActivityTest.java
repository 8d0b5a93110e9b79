package pl.tormedor.killbo;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {

    private static void type(SignUpActivity activity, String name, String email, String password, String repeat) {
        ((EditText) activity.findViewById(R.id.input_name)).setText(name);
        ((EditText) activity.findViewById(R.id.input_email)).setText(email);
        ((EditText) activity.findViewById(R.id.input_password)).setText(password);
        ((EditText) activity.findViewById(R.id.input_reEnterPassword)).setText(repeat);
    }

    @Test
    public void refusesShortNameAndUnequalPasswordsWithFieldErrors() {
        SignUpActivity activity = Robolectric.setupActivity(SignUpActivity.class);
        type(activity, "Al", "al@example.com", "abcd", "abce");

        activity.findViewById(R.id.btnSignUp).performClick();

        assertEquals("at least 3 characters", ((EditText) activity.findViewById(R.id.input_name)).getError().toString());
        assertNull(((EditText) activity.findViewById(R.id.input_email)).getError());
        assertEquals(activity.getString(R.string.passwords_dont_match), ((EditText) activity.findViewById(R.id.input_reEnterPassword)).getError().toString());
        assertTrue(activity.findViewById(R.id.btnSignUp).isEnabled());
    }
}
