package pl.tormedor.killbo;

import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.facebook.FacebookSdk;

import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the host does before the app runs, and waiting for background work to land. */
public final class TestSupport {

    public static BackendServer backend() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device42");
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        return BackendServer.startShared();
    }

    /** Idles the main looper until the condition holds, for at most 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in 20 s");
    }
}
