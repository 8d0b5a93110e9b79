/*
 * Robolectric tests for the location helpers. They cover relative-time texts, unit conversion and
 * the preferred units read from shared preferences, and the speed between two fixes. They also
 * cover text icons for map markers, three LatLng interpolators, the editor's centre-and-radius
 * markers, the last known location across providers, and two layout utilities. Marker and Circle
 * objects are built directly without a map. One check reads the private bitmap field of a
 * BitmapDescriptor through reflection.
 */
package pl.tormedor.killbo.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.text.format.DateUtils;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import pl.tormedor.killbo.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Geo helpers, interpolators, editor markers, the last location and the UI utilities. */
@RunWith(RobolectricTestRunner.class)
public class GeoTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void agoTextsFollowTheDistanceInTime() {
        long now = System.currentTimeMillis();
        // Thirty seconds in the past counts as just now for generateAgo, while generateShortAgo
        // below turns the same 30 s into 0 minutes.
        assertEquals(context.getString(R.string.just_now), GeoHelper.generateAgo(context, now - 30000));
        // 4.5 days back reads as 4 days, so the day count is cut down, not rounded.
        assertEquals("4 " + context.getString(R.string.text_days_ago), GeoHelper.generateAgo(context, now - (long) (4.5 * DateUtils.DAY_IN_MILLIS)));
        // Five days plus one minute ahead gives the starting-in form with 5. The extra minute
        // matters because the count is cut down: without it, the milliseconds that pass before the
        // call would turn the count into 4.
        assertEquals(context.getString(R.string.text_starting_in) + " 5 " + context.getString(R.string.text_days),
                GeoHelper.generateShortAgo(context, now + 5 * DateUtils.DAY_IN_MILLIS + 60000));
        // This check and the next compare with literal English texts, so they pass only with the
        // default English resources.
        assertEquals("2 hours ago", GeoHelper.generateAgo(context, now - 2 * DateUtils.HOUR_IN_MILLIS));
        assertEquals("0 minutes ago", GeoHelper.generateShortAgo(context, now - 30000));
    }

    @Test
    public void unitsConversionsPreferencesAndSpeed() throws Exception {
        assertEquals(1.0, GeoHelper.convertMetersToUnit(1000, GeoHelper.DistanceUnit.Km), 0);
        // For 1000 m the expected factors per metre are 0.00062137 for miles, 3.2808 for feet and
        // 1.0936 for yards.
        assertEquals(0.62137, GeoHelper.convertMetersToUnit(1000, GeoHelper.DistanceUnit.Mile), 1e-9);
        assertEquals(3280.8, GeoHelper.convertMetersToUnit(1000, GeoHelper.DistanceUnit.Feet), 1e-9);
        assertEquals(1093.6, GeoHelper.convertMetersToUnit(1000, GeoHelper.DistanceUnit.Yard), 1e-9);
        assertEquals("yd", GeoHelper.getDistanceUnitText(GeoHelper.DistanceUnit.Yard));
        assertEquals("km/h", GeoHelper.getSpeedUnitText(GeoHelper.SpeedUnit.kph));

        // These defaults hold only while the preferences file has no unit keys, as in the fresh
        // application Robolectric gives each test.
        assertEquals(GeoHelper.DistanceUnit.Meter, GeoHelper.getPrefferedDistanceUnit(context));
        assertEquals(GeoHelper.SpeedUnit.mps, GeoHelper.getPrefferedSpeedUnit(context));
        // commit writes synchronously, so the reads just below already see mile and kph.
        context.getSharedPreferences("user_local_preferences", Context.MODE_PRIVATE).edit()
                .putString("distanceunit", "mile").putString("speedunit", "kph").commit();
        assertEquals(GeoHelper.DistanceUnit.Mile, GeoHelper.getPrefferedDistanceUnit(context));
        assertEquals(GeoHelper.SpeedUnit.kph, GeoHelper.getPrefferedSpeedUnit(context));

        float[] metres = new float[1];
        LatLng from = new LatLng(52.0, 21.0);
        LatLng to = new LatLng(52.01, 21.0);
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, metres);
        // The fixes are 0.01° of latitude apart (about 1.1 km) and 100999 ms apart. The expected
        // kph is metres / 100 s × 3.6, rounded to four places, so the speed uses whole seconds:
        // 100999 ms counts as 100 s, and 100.999 s would miss the 1e-3 tolerance.
        double kph = GeoHelper.getSpeed(from, 0L, to, 100999L, GeoHelper.SpeedUnit.kph);
        assertEquals(Math.round(metres[0] / 100.0 * 3.6 * 10000) / 10000.0, kph, 1e-3);
        assertEquals(kph / 3.6, GeoHelper.getSpeed(from, 0L, to, 100000L, GeoHelper.SpeedUnit.mps), 1e-3);
        // drawRect puts the translucent green behind the text; without it the corner stays clear.
        Field bitmap = BitmapDescriptor.class.getDeclaredField("bitmap");
        bitmap.setAccessible(true);
        // With the flag set, the top-left pixel must have alpha 0x55, so the rectangle reaches the
        // bitmap's corner. With the flag off, the same pixel is 0, fully transparent.
        assertEquals(0x55, Color.alpha(((Bitmap) bitmap.get(GeoHelper.createPureTextIcon(context, "42", true, 7.5f))).getPixel(0, 0)));
        assertEquals(0, ((Bitmap) bitmap.get(GeoHelper.createPureTextIcon(context, "42", false, 7.5f))).getPixel(0, 0));
    }

    @Test
    public void interpolatorsMoveFromAToB() {
        LatLng a = new LatLng(10, 170);
        LatLng b = new LatLng(20, -170);
        // Linear averages the raw longitudes, (170 + -170) / 2 = 0, which goes the long way round.
        // LinearFixed takes the 20° path across the antimeridian and lands on -180.
        assertEquals(new LatLng(15, 0), new LatLngInterpolator.Linear().interpolate(0.5f, a, b));
        LatLng fixed = new LatLngInterpolator.LinearFixed().interpolate(0.5f, a, b);
        assertEquals(15, fixed.latitude, 1e-9);
        assertEquals(-180, fixed.longitude, 1e-9);

        LatLngInterpolator spherical = new LatLngInterpolator.Spherical();
        LatLng end = spherical.interpolate(1f, new LatLng(0, 0), new LatLng(0, 90));
        assertEquals(90, end.longitude, 1e-9);
        assertEquals(45, spherical.interpolate(0.5f, new LatLng(0, 0), new LatLng(0, 90)).longitude, 1e-9);
        LatLng same = new LatLng(1, 1);
        // Equal endpoints must give back the start object itself, not an equal new LatLng.
        assertSame(same, spherical.interpolate(0.5f, same, new LatLng(1, 1)));
    }

    @Test
    public void editorMarkersMoveTheSelectionAndRedrawTheRadius() {
        EditorMarkers editor = new EditorMarkers();
        // Called before any marker or circle exists; the call only has to return without throwing.
        editor.moveSelectionTo(new LatLng(1, 1));

        editor.mMarkerCenter = new Marker(null, new MarkerOptions().position(new LatLng(50, 20)));
        editor.mMarkerRadius = new Marker(null, new MarkerOptions().position(new LatLng(50.1, 20.2)));
        // recalculateSelectionTo with another point leaves the centre marker at (50, 20).
        editor.recalculateSelectionTo(new LatLng(40, 10));
        assertEquals(new LatLng(50, 20), editor.mMarkerCenter.getPosition());

        editor.circle = new Circle(new CircleOptions().center(new LatLng(50, 20)));
        // Moving the selection recentres the circle. It also shifts the radius marker by the same
        // (+1, +1) offset, from (50.1, 20.2) to (51.1, 21.2).
        editor.moveSelectionTo(new LatLng(51, 21));
        assertEquals(new LatLng(51, 21), editor.circle.getCenter());
        assertEquals(51.1, editor.mMarkerRadius.getPosition().latitude, 1e-9);
        assertEquals(21.2, editor.mMarkerRadius.getPosition().longitude, 1e-9);

        // The circle's radius must match, within 1 m, the distance from the radius marker to the
        // new centre.
        editor.redrawRadius();
        float[] metres = new float[1];
        Location.distanceBetween(51.1, 21.2, 51, 21, metres);
        assertEquals(metres[0], editor.circle.getRadius(), 1);
        editor.clear();
        assertNull(editor.circle);
    }

    @Test
    public void lastLocationTakesTheNewerFixOfTheEnabledProviders() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setTime(2000);
        Location net = new Location(LocationManager.NETWORK_PROVIDER);
        net.setTime(3000);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
        // With only the GPS fix stored, its time 2000 is returned. Once a network fix with the
        // later time 3000 is stored, that fix wins.
        assertEquals(gps.getTime(), LocationHelper.getLastLocation(context).getTime());
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, net);
        assertEquals(net.getTime(), LocationHelper.getLastLocation(context).getTime());

        // Disabling a provider hides its fix even though the fix stays stored. With no enabled
        // provider, the result is null.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals(gps.getTime(), LocationHelper.getLastLocation(context).getTime());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertNull(LocationHelper.getLastLocation(context));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void columnsAndCircularReveal() {
        // The w360dp qualifier above sets a 360 dp wide screen, which must give 3 columns.
        assertEquals(3, UIUtil.calculateNoOfColumns(context));

        Activity activity = Robolectric.setupActivity(Activity.class);
        View view = new View(activity);
        activity.setContentView(view);
        // layout gives the view a real 200 × 100 size; a view that is never laid out stays 0 × 0.
        view.layout(0, 0, 200, 100);
        view.setVisibility(View.INVISIBLE);
        UIUtil.doCircularReveal(view);
        assertEquals(View.VISIBLE, view.getVisibility());
        // The view must still be VISIBLE right after undoCircularReveal returns.
        UIUtil.undoCircularReveal(view);
        assertEquals(View.VISIBLE, view.getVisibility());
    }
}
