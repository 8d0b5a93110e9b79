/*
 * Robolectric tests of LocationListenerService, of the token-refresh service and of FileHelper's
 * log file, run against the BackendServer whose devices list records each registration body.
 * Location permissions are granted before every test so the service can register listenerGPS and
 * listenerGSM. The tests drive the service through its package-visible fields and its
 * GetLastLocation task.
 */
package pl.tormedor.killbo;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import backend.BackendServer;
import pl.tormedor.killbo.common.FileHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The location service, the messaging token refresh and the log file. */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Starts the service, then sets a last known GPS fix at 50.0647, 19.945 with accuracy 12,
     * stamped now. The fix is set after the start, so only lookups made later can see it.
     */
    private static LocationListenerService startService() {
        LocationListenerService service = Robolectric.buildService(LocationListenerService.class).create().startCommand(0, 1).get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.0647);
        fix.setLongitude(19.945);
        fix.setAccuracy(12);
        fix.setTime(System.currentTimeMillis());
        shadowOf(service.locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        return service;
    }

    @Test
    public void aProviderComingOnSendsTheLastFix() throws Exception {
        TestSupport.signIn("piotr@example.com", "piotr123");
        LocationListenerService service = startService();
        int before = backend.devices.size();

        // The provider is switched off and the switch awaited first, so turning it on is a real
        // change the service reacts to.
        shadowOf(service.locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        TestSupport.waitFor(() -> !service.gps_enabled);
        shadowOf(service.locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // The service looks the fix up 15 s after the provider comes on.
        TestSupport.waitFor(() -> backend.devices.size() > before);
        JSONObject sent = backend.devices.get(backend.devices.size() - 1);
        // The body carries the signed-in user's email and the fix set in startService.
        assertEquals("piotr@example.com", sent.getJSONObject("owner").getString("email"));
        assertEquals(50.0647, sent.getJSONObject("position").getDouble("lat"), 1e-9);
        assertEquals("gps", sent.getJSONObject("position").getString("loc_provider"));
    }

    @Test
    public void inPrivateModeNothingIsSent() throws Exception {
        LocationListenerService service = startService();
        // commit() writes synchronously, so the flag is in place before GetLastLocation reads it.
        // gps_enabled is forced on so that only the private flag can hold the send back.
        service.getSharedPreferences(LocalConfiguration.PREFS_PRIVMODE_ENABLED, Context.MODE_PRIVATE).edit().putBoolean("privmodeenabled", true).commit();
        service.gps_enabled = true;
        int before = backend.devices.size();

        // Runs directly on the test thread. The waits and the pause give any send it started time
        // to reach the server before the count is compared.
        service.new GetLastLocation().run();
        TestSupport.waitFor(() -> true);
        Thread.sleep(1000);
        TestSupport.waitFor(() -> true);

        assertEquals(before, backend.devices.size());
    }

    @Test
    public void aSecondStartKeepsOnePairOfListenersAndStoppingReleasesAll() {
        // Two start commands must still leave exactly two registered listeners, the GPS one and
        // the GSM one.
        ServiceController<LocationListenerService> controller = Robolectric.buildService(LocationListenerService.class).create().startCommand(0, 1).startCommand(0, 2);
        LocationListenerService service = controller.get();
        ShadowLocationManager manager = shadowOf(service.locationManager);
        assertEquals(2, manager.getLocationUpdateListeners().size());
        assertTrue(manager.getLocationUpdateListeners().containsAll(Arrays.asList(service.listenerGPS, service.listenerGSM)));

        // After destroy, the listeners are removed, a broadcast no longer sets the location from
        // the map, and the cancelled timer refuses new tasks.
        controller.destroy();
        assertTrue(manager.getLocationUpdateListeners().isEmpty());
        LocalBroadcastManager.getInstance(service).sendBroadcastSync(new Intent(LocalConfiguration.BROADCAST_ACTION_ACTIVITY_LOCATION_CHANGED).putExtra("lat", 50.0));
        assertNull(service.mLocationFromActivityMapHolder.locationFromActivityMap);
        assertThrows(IllegalStateException.class, () -> service.timer1.schedule(service.new GetLastLocation(), 1));
    }

    @Test
    public void withoutAFixTheLookupStopsAfterTwentyRetries() {
        LocationListenerService service = Robolectric.buildService(LocationListenerService.class).create().startCommand(0, 1).get();
        service.gps_enabled = true;
        int[] retries = {0};
        // No fix is set here, so each lookup reschedules itself. This Timer runs each task at once
        // instead of later, so the whole retry chain runs on the test thread and the count of
        // schedule calls is exact.
        service.timer1 = new Timer() {
            @Override
            public void schedule(TimerTask task, long delay) {
                retries[0]++;
                task.run();
            }
        };

        service.new GetLastLocation().run();
        assertEquals(20, retries[0]);
    }

    @Test
    public void aTokenRefreshRegistersTheDevice() throws Exception {
        int before = backend.devices.size();
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().startCommand(0, 1);

        TestSupport.waitFor(() -> backend.devices.size() > before);
        JSONObject sent = backend.devices.get(backend.devices.size() - 1);
        // The registration body carries the current messaging token and the device uid, and no
        // position.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), sent.getString("fcmid"));
        assertEquals("device42AABBCCDD", sent.getString("uid"));
        assertFalse(sent.has("position"));
    }

    @Test
    public void logToSDCardAppendsATimedLine() throws Exception {
        // The log file may already hold lines, so only the last two are checked. The last must be
        // a timestamp of the form digits-digits-digits digits:digits:digits, then a space and the
        // message.
        FileHelper.logToSDCard("first");
        FileHelper.logToSDCard("second line");

        List<String> lines = Files.readAllLines(new File(Environment.getExternalStorageDirectory(), "killbo.log").toPath());
        String last = lines.get(lines.size() - 1);
        assertTrue(last, last.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d second line"));
        assertTrue(lines.get(lines.size() - 2).endsWith(" first"));
    }
}
