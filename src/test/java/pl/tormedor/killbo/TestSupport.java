/*
 * Prepares the app under Robolectric the way the device would before it runs, and lets tests wait
 * for background work. backend() resets the static MapsActivityHelper.myProfile and returns a
 * server shared across tests, so data a test changes there can reach later tests unless it is put
 * back. signIn() and waitFor() work by idling the main looper until an asynchronous reply has been
 * delivered.
 */
package pl.tormedor.killbo;

import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.FacebookSdk;

import java.util.function.BooleanSupplier;

import backend.BackendServer;
import pl.tormedor.killbo.common.MapsActivityHelper;
import pl.tormedor.killbo.common.MyProfile;
import pl.tormedor.killbo.common.RegisterAction;
import pl.tormedor.killbo.common.RegisterResult;
import pl.tormedor.killbo.http.RegisterUserTask;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the host does before the app runs, and waiting for background work to land. */
public final class TestSupport {

    public static BackendServer backend() throws Exception {
        MapsActivityHelper.myProfile = new MyProfile(null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // The same device id that signIn() passes to the register task.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device42");
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        return BackendServer.startShared();
    }

    /** The app's "user_local_preferences". */
    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_local_preferences", Context.MODE_PRIVATE);
    }

    /** Signs in through the backend as the sign-in screen does, and keeps the profile. */
    public static void signIn(String email, String password) {
        final Context context = RuntimeEnvironment.getApplication();
        // A one-element array lets the callback lambda store the reply in a local variable.
        final RegisterResult[] answer = new RegisterResult[1];
        // Runs asynchronously with the DO_LOGIN action, so the reply arrives only after the looper
        // is idled in waitFor.
        new RegisterUserTask("", email, password, "", "", "device42", "1.0", result -> answer[0] = result, RegisterAction.DO_LOGIN).execute();
        waitFor(() -> answer[0] != null);
        // Stores the sign-in in the shared profile just as the sign-in screen does with a
        // successful reply.
        MapsActivityHelper.myProfile.ProcessLoginOk(context, answer[0]);
    }

    /** Idles the main looper until the condition holds, for at most 25 s. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is 25000 ms; with a 20 ms sleep per round this makes at most about 1250
        // rounds, plus the time spent idling.
        long end = System.currentTimeMillis() + 25000;
        while (System.currentTimeMillis() < end) {
            // Idling first runs the work that background threads have posted to the main thread,
            // so the condition sees their results.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Throws an AssertionError, so a condition that never becomes true fails the test instead
        // of hanging it.
        fail("condition not met in 25 s");
    }
}
