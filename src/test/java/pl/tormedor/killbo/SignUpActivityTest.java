/*
 * Tests for the sign-up screen: field validation, the two-step flow of registering and then
 * entering the code from the backend, a reply with an unknown action, and an e-mail already
 * registered, which offers to sign in with the entered details. type() fills the form and tests
 * press the single sign-up button for each step.
 */
package pl.tormedor.killbo;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;
import pl.tormedor.killbo.common.MapsActivityHelper;
import pl.tormedor.killbo.common.RegisterAction;
import pl.tormedor.killbo.common.RegisterResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {

    /**
     * Fills all four fields without pressing anything; callers click the sign-up button
     * themselves.
     */
    private static void type(SignUpActivity activity, String name, String email, String password, String repeat) {
        ((EditText) activity.findViewById(R.id.input_name)).setText(name);
        ((EditText) activity.findViewById(R.id.input_email)).setText(email);
        ((EditText) activity.findViewById(R.id.input_password)).setText(password);
        ((EditText) activity.findViewById(R.id.input_reEnterPassword)).setText(repeat);
    }

    @Test
    public void refusesShortNameAndUnequalPasswordsWithFieldErrors() {
        SignUpActivity activity = Robolectric.setupActivity(SignUpActivity.class);
        // A name of 2 characters is under the 3 minimum, the e-mail is valid, and the passwords
        // differ only in their last character.
        type(activity, "Al", "al@example.com", "abcd", "abce");

        activity.findViewById(R.id.btnSignUp).performClick();

        assertEquals("at least 3 characters", ((EditText) activity.findViewById(R.id.input_name)).getError().toString());
        assertNull(((EditText) activity.findViewById(R.id.input_email)).getError());
        assertEquals(activity.getString(R.string.passwords_dont_match), ((EditText) activity.findViewById(R.id.input_reEnterPassword)).getError().toString());
        // Nothing is sent when validation fails, so the button stays enabled.
        assertTrue(activity.findViewById(R.id.btnSignUp).isEnabled());
    }

    @Test
    public void registeringBringsTheCodeFieldAndTheCodeSignsIn() throws Exception {
        BackendServer backend = TestSupport.backend();
        SignUpActivity activity = Robolectric.setupActivity(SignUpActivity.class);
        type(activity, "Marta", "marta@example.com", "marta1", "marta1");

        activity.findViewById(R.id.btnSignUp).performClick();
        // The first press registers; the code field becoming visible shows that the backend
        // accepted it and sent a code.
        TestSupport.waitFor(() -> activity.findViewById(R.id.txtActivationCodeLayout).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.verification_code_sent, "marta@example.com"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ((EditText) activity.findViewById(R.id.txtActivationCode)).setText(backend.user("marta@example.com").getString("regcode"));
        // The same button now sends the code, which is read from the backend's "regcode" field for
        // this user.
        activity.findViewById(R.id.btnSignUp).performClick();
        TestSupport.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Marta", MapsActivityHelper.myProfile.getDisplayName());
        assertTrue(MapsActivityHelper.myProfile.isSignedIn());
    }

    @Test
    public void aReplyWithAnUnknownActionShowsItsMessageAndLetsTheUserTryAgain() throws Exception {
        // Called for its setup of the profile, permission, device id and server; the click below
        // sends a real request.
        TestSupport.backend();
        SignUpActivity activity = Robolectric.setupActivity(SignUpActivity.class);
        type(activity, "Anna", "anna@example.com", "anna123", "anna123");
        activity.findViewById(R.id.btnSignUp).performClick();
        // The button is disabled while the register request is outstanding.
        assertFalse(activity.findViewById(R.id.btnSignUp).isEnabled());

        // A reply built by hand with an action string the screen does not handle; the screen must
        // show the message and enable the button again.
        RegisterResult reply = new RegisterResult(RegisterAction.DO_REGISTER);
        reply.Success = true;
        reply.Action = "accountlocked";
        reply.Message = "This account is locked";
        activity.registerUserTaskResponseReceived(reply);

        assertEquals("This account is locked", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(activity.findViewById(R.id.btnSignUp).isEnabled());
    }

    @Test
    public void aKnownEmailOffersSignIn() throws Exception {
        TestSupport.backend();
        SignUpActivity activity = Robolectric.setupActivity(SignUpActivity.class);
        type(activity, "Anna", "anna@example.com", "anna123", "anna123");

        activity.findViewById(R.id.btnSignUp).performClick();
        // Waits for the dialog whose message is the already-registered prompt; its positive button
        // starts the sign-in screen with the typed e-mail and password as extras.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals(activity.getString(R.string.already_registered_sign_in)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals("anna@example.com", signIn.getStringExtra("user_email"));
        assertEquals("anna123", signIn.getStringExtra("user_password"));
    }
}
