/*
 * Tests for the sign-in screen against the shared backend: password sign-in, a wrong password,
 * password reset, the Facebook and Google buttons, a Google token, and the Play services check.
 * open() fills the form through intent extras. Success is checked through the static
 * MapsActivityHelper.myProfile, the stored session key and the finished screen; failures are
 * checked through the latest alert dialog's message.
 */
package pl.tormedor.killbo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;
import pl.tormedor.killbo.common.MapsActivityHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // backend() also resets the static profile, so each test starts signed out.
        backend = TestSupport.backend();
    }

    /**
     * The extras "user_email" and "user_password" prefill the form; the sign-up screen starts this
     * screen with the same keys.
     */
    private static SignInActivity open(String email, String password) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SignInActivity.class);
        intent.putExtra("user_email", email);
        intent.putExtra("user_password", password);
        return Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
    }

    /**
     * Answers null until some alert dialog has been shown, so it serves as a wait condition for
     * the backend's reply.
     */
    private static String shownMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void signingInWithARegisteredAccountStoresTheProfileAndFinishes() {
        SignInActivity activity = open("piotr@example.com", "piotr123");

        activity.findViewById(R.id.btnSignIn).performClick();
        // A successful sign-in ends with the screen finishing, which is what the wait watches for.
        TestSupport.waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(MapsActivityHelper.myProfile.isSignedIn());
        assertEquals("piotr@example.com", new pl.tormedor.killbo.common.MyProfile(activity).getDisplayEmail());
        assertFalse(activity.getSharedPreferences(LocalConfiguration.PREFS_LAST_SIGNIN_VALUES, Context.MODE_PRIVATE).getString("sessionkey", "").isEmpty());
        // The password travels in the body, so the server's request log never holds it.
        for (String line : backend.requestLines) assertFalse(line, line.contains("piotr123"));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndKeepsTheScreen() {
        SignInActivity activity = open("piotr@example.com", "wrong1");

        activity.findViewById(R.id.btnSignIn).performClick();
        TestSupport.waitFor(() -> shownMessage() != null);

        assertEquals("Unknown error, try again. Wrong e-mail, password or token", shownMessage());
        assertFalse(activity.isFinishing());
        // After a failed attempt the button is enabled again, so the user can retry.
        assertTrue(activity.findViewById(R.id.btnSignIn).isEnabled());
    }

    @Test
    public void aResetRequestForAKnownEmailShowsTheResetMessageAndAnInvalidEmailSendsNothing() throws Exception {
        // An invalid e-mail stops the reset before any request: the field gets an error and no
        // progress dialog appears.
        SignInActivity activity = open("not-an-email", "");
        activity.findViewById(R.id.txtForgotPassword).performClick();
        assertEquals("enter a valid email address", ((EditText) activity.findViewById(R.id.input_email)).getError().toString());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        // The backend is shared across tests, so the password is saved here and put back at the
        // end after the reset changes it.
        String password = backend.user("ewa@example.com").getString("password");
        ((EditText) activity.findViewById(R.id.input_email)).setText("ewa@example.com");
        activity.findViewById(R.id.txtForgotPassword).performClick();
        TestSupport.waitFor(() -> shownMessage() != null);

        assertEquals(activity.getString(R.string.password_reset_sent, "ewa@example.com"), shownMessage());
        assertFalse(password.equals(backend.user("ewa@example.com").getString("password")));
        backend.user("ewa@example.com").put("password", password);
    }

    @Test
    public void theFacebookAndGoogleButtonsStartTheirSignInActivities() {
        SignInActivity activity = open("", "");

        activity.findViewById(R.id.btnFacebookSignIn).performClick();
        assertEquals("com.facebook.FacebookActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.btnGoogleSignIn).performClick();
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity",
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aGoogleTokenReachingTheBackendSignsIn() throws Exception {
        SignInActivity activity = open("", "");
        // Builds an account through the library's static factory zaa from JSON; the backend must
        // answer this tokenId with the e-mail asserted below.
        GoogleSignInAccount account = GoogleSignInAccount.zaa(
                "{\"tokenId\":\"google-token-anna\",\"expirationTime\":\"4102444800\",\"obfuscatedIdentifier\":\"a\",\"grantedScopes\":[]}");
        // The account travels in the extra that the Google sign-in library reads from the result
        // intent.
        Intent data = new Intent().putExtra("googleSignInAccount", account);

        activity.findViewById(R.id.btnGoogleSignIn).performClick();
        // The result is delivered for the exact intent that was started, so it matches the request
        // the screen made.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
        TestSupport.waitFor(activity::isFinishing);

        assertEquals("anna@example.com", MapsActivityHelper.myProfile.getDisplayEmail());
        assertTrue(MapsActivityHelper.myProfile.isSignedIn());
    }

    @Test
    public void checkPlayServicesAnswersFalseAndShowsItsDialogWherePlayServicesAreMissing() {
        SignInActivity activity = open("", "");
        // Robolectric has no Play services, so the check answers false and shows its error dialog.
        assertFalse(GoogleApiHelper.checkPlayServices(activity));
        assertNotNull(ShadowDialog.getLatestDialog());
    }
}
