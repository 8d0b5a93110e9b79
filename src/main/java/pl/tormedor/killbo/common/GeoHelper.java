/*
 * Map and location utilities: a text-only marker icon, relative time labels, distance and speed
 * unit conversion and labels, and the user's preferred units read from the
 * "user_local_preferences" store. The unit enums tie these together. The preference readers map
 * stored strings to an enum value, which then selects the factor in convertMetersToUnit or
 * getSpeed and the suffix in getDistanceUnitText or getSpeedUnitText.
 */
package pl.tormedor.killbo.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.text.format.DateUtils;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;

import pl.tormedor.killbo.R;

public class GeoHelper {
    public enum SpeedUnit {
        mph,
        kph,
        mps
    }

    public enum DistanceUnit {
        Km,
        Meter,
        Mile,
        Yard,
        Feet
    }

    /**
     * Width and height are measured at the paint's default text size and then multiplied by the
     * scale, which is 2.4 unless mirrorScaleFactor is given. For example, a measured width of 50
     * at scale 2.4 gives a bitmap 120 pixels wide. text must measure wider than zero, as
     * createBitmap rejects a zero width.
     */
    public static BitmapDescriptor createPureTextIcon(Context context, String text, boolean drawRect, Float mirrorScaleFactor) {
        Paint textPaint = new Paint();
        float scaleFactor = 2.4f;
        if (mirrorScaleFactor != null) {
            scaleFactor = mirrorScaleFactor;
        }

        float textWidth = textPaint.measureText(text) * scaleFactor;
        int textHeight = (int)(textPaint.getTextSize() * scaleFactor);
        Bitmap bmpText = Bitmap.createBitmap((int) textWidth, textHeight, Bitmap.Config.ARGB_8888);

        Canvas canvasText = new Canvas(bmpText);
        // Moving the origin down by the full height puts the baseline at the bottom edge, so
        // drawText at y 0 writes upward into the bitmap.
        canvasText.translate(0, textHeight);


        textPaint.setColor(Color.WHITE);
        // The size is raised only after measuring, so the scaled text matches the bitmap sized
        // above.
        textPaint.setTextSize(textPaint.getTextSize() * scaleFactor);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        // The translucent green fill is drawn only when drawRect is true.
        if (drawRect)
            canvasText.drawColor(0x5500FF00);

        canvasText.drawText(text, 0, 0, textPaint);

        return BitmapDescriptorFactory.fromBitmap(bmpText);
    }

    /**
     * epochDiff is a millisecond timestamp in the past or future. Within one minute either side,
     * it returns the just-now text. At three days or more, it prints whole days: 4.5 days ago
     * gives "4 " plus the days-ago text, and a future time uses the starting-in form. Anything in
     * between goes to the platform relative span with minute resolution.
     */
    public static String generateAgo(final Context ctx, long epochDiff) {
        final long currentEpoch = System.currentTimeMillis();
        long diff = Math.abs(currentEpoch - epochDiff);

        if (diff <= DateUtils.MINUTE_IN_MILLIS) {
            return ctx.getString(R.string.just_now);
        } else if (diff >= DateUtils.DAY_IN_MILLIS * 3) {
            diff = diff / DateUtils.DAY_IN_MILLIS;
            if (epochDiff <= currentEpoch)
                return diff + " " + ctx.getString(R.string.text_days_ago);
            else
                return ctx.getString(R.string.text_starting_in) + " " + diff + " " + ctx.getString(R.string.text_days);
        }
        return DateUtils.getRelativeTimeSpanString(epochDiff, currentEpoch, DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * Same as generateAgo without the just-now case, so differences under a minute also go to the
     * platform relative span.
     */
    public static String generateShortAgo(final Context ctx, long epochDiff) {
        final long currentEpoch = System.currentTimeMillis();
        long diff = Math.abs(currentEpoch - epochDiff);

        if (diff >= DateUtils.DAY_IN_MILLIS * 3) {
            diff = diff / DateUtils.DAY_IN_MILLIS;
            if (epochDiff <= currentEpoch)
                return diff + " " + ctx.getString(R.string.text_days_ago);
            else
                return ctx.getString(R.string.text_starting_in) + " " + diff + " " + ctx.getString(R.string.text_days);
        }
        return DateUtils.getRelativeTimeSpanString(epochDiff, currentEpoch, DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * Maps each speed unit to its suffix; mps shares the default branch.
     */
    public static String getSpeedUnitText(SpeedUnit mSpeedUnit) {
        String unitName = "";
        switch (mSpeedUnit) {
            case kph:
                unitName = "km/h";
                break;
            case mph:
                unitName = "mph";
                break;
            case mps:
            default:
                unitName = "m/s";
        }
        return unitName;
    }

    /**
     * Converts metres with fixed factors, e.g. 1500 m gives 1.5 Km, about 0.932 Mile or 4921.2
     * Feet. Meter and the default branch return the input unchanged.
     */
    public static double convertMetersToUnit(double meters, DistanceUnit unit) {
        double result = 0.0;

        switch (unit) {
            case Km:
                result = meters / 1000.0;
                break;
            case Mile:
                result = meters * 0.00062137;
                break;
            case Yard:
                result = meters * 1.0936;
                break;
            case Feet:
                result = meters * 3.2808;
                break;
            case Meter:
            default:
                result = meters;
                break;
        }

        return result;
    }

    /**
     * Gives the suffix for the same DistanceUnit values that convertMetersToUnit accepts; Meter
     * and the default branch give "m".
     */
    public static String getDistanceUnitText(DistanceUnit mUnit) {
        String unitName = "";
        switch (mUnit) {
            case Km:
                unitName = "km";
                break;
            case Mile:
                unitName = "mi";
                break;
            case Yard:
                unitName = "yd";
                break;
            case Feet:
                unitName = "ft";
                break;
            case Meter:
            default:
                unitName = "m";
                break;
        }
        return unitName;
    }

    /**
     * Reads the "distanceunit" string, which defaults to "m". Only "km", "mile", "yard" and "feet"
     * select another unit; any other value, including "m", gives Meter.
     */
    public static DistanceUnit getPrefferedDistanceUnit(final Context ctx) {
        final SharedPreferences settingsPrefs = ctx.getSharedPreferences("user_local_preferences", Context.MODE_PRIVATE);
        String distanceUnit = settingsPrefs.getString("distanceunit", "m");
        DistanceUnit unitToUse = DistanceUnit.Meter;

        if (distanceUnit.equals("km"))
            unitToUse = DistanceUnit.Km;
        else if (distanceUnit.equals("mile"))
            unitToUse = DistanceUnit.Mile;
        else if (distanceUnit.equals("yard"))
            unitToUse = DistanceUnit.Yard;
        else if (distanceUnit.equals("feet"))
            unitToUse = DistanceUnit.Feet;

        return unitToUse;
    }

    /**
     * Reads "speedunit", which defaults to "mps"; only "kph" and "mph" change the result, and any
     * other value gives mps.
     */
    public static SpeedUnit getPrefferedSpeedUnit(final Context ctx) {
        final SharedPreferences settingsPrefs = ctx.getSharedPreferences("user_local_preferences", Context.MODE_PRIVATE);
        String speedUnit = settingsPrefs.getString("speedunit", "mps");
        SpeedUnit unitToUse = SpeedUnit.mps;

        if (speedUnit.equals("kph"))
            unitToUse = SpeedUnit.kph;
        else if (speedUnit.equals("mph"))
            unitToUse = SpeedUnit.mph;

        return unitToUse;
    }

    /**
     * Times are millisecond timestamps cut to whole seconds before subtracting, so equal seconds
     * make the divisor zero and the float division yields infinity or NaN instead of throwing. The
     * ground distance over that time becomes metres per hour, is multiplied by the unit factor,
     * and is rounded to four decimals. For example, 1000 m in 100 s is 36000 m/h, giving 36.0 kph,
     * 10.0 mps or about 22.3694 mph.
     */
    public static double getSpeed(final LatLng fromLoc, final Long fromTime, final LatLng toLoc, final Long toTime, final SpeedUnit mSpeedUnit) {

        float[] distance = new float[1];
        Location.distanceBetween(fromLoc.latitude, fromLoc.longitude, toLoc.latitude, toLoc.longitude, distance);

        final Long time = (toTime / 1000) - (fromTime / 1000);
        final double speed = ((distance[0] / time) * 3600.0f); // meters per hour

        // This starting value equals the kph factor, so a null unit returns km/h.
        double speedMultiplier = 0.001;
        if (mSpeedUnit == GeoHelper.SpeedUnit.mph) {
            speedMultiplier = 0.0006213711922373339;//1609.344 meters in miles
        } else if (mSpeedUnit == GeoHelper.SpeedUnit.kph) {
            speedMultiplier = 0.001;//meters to kilometers
        } else if (mSpeedUnit == GeoHelper.SpeedUnit.mps) {
            speedMultiplier = 0.0002777777777777778;//meters per hour to meters per second
        }

        return Math.round(speed * speedMultiplier * 10000) / 10000.0;
    }
}
