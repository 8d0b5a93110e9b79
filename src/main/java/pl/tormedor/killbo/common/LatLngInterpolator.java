/*
 * Computes the point a given fraction of the way between two coordinates, using one of three
 * strategies: plain linear on degrees, linear that crosses the antimeridian the short way, and
 * spherical interpolation along the great circle. In each strategy fraction 0 gives a and fraction
 * 1 gives b.
 */
package pl.tormedor.killbo.common;

import com.google.android.gms.maps.model.LatLng;

import static java.lang.Math.asin;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.toDegrees;
import static java.lang.Math.toRadians;

public interface LatLngInterpolator {
    LatLng interpolate(float fraction, LatLng a, LatLng b);

    /**
     * Treats degrees as flat, so going from longitude 170 to -170 sweeps 340 degrees through
     * longitude 0.
     */
    class Linear implements LatLngInterpolator {
        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            double lat = (b.latitude - a.latitude) * fraction + a.latitude;
            double lng = (b.longitude - a.longitude) * fraction + a.longitude;
            return new LatLng(lat, lng);
        }
    }

    class LinearFixed implements LatLngInterpolator{
        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            double lat = (b.latitude - a.latitude) * fraction + a.latitude;
            double lngDelta = b.longitude - a.longitude;

            // Take the shortest path across the 180th meridian.
            if (Math.abs(lngDelta) > 180) {
                // Example: 170 to -170 gives a delta of -340, which becomes 20, so fraction 0.5
                // yields longitude 180.
                lngDelta -= Math.signum(lngDelta) * 360;
            }
            double lng = lngDelta * fraction + a.longitude;
            return new LatLng(lat, lng);
        }
    }

    class Spherical implements LatLngInterpolator {

        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            double fromLat = toRadians(a.latitude);
            double fromLng = toRadians(a.longitude);
            double toLat = toRadians(b.latitude);
            double toLng = toRadians(b.longitude);
            double cosFromLat = cos(fromLat);
            double cosToLat = cos(toLat);

            // Computes Spherical interpolation coefficients.
            double angle = computeAngleBetween(fromLat, fromLng, toLat, toLng);
            double sinAngle = sin(angle);
            // When the points coincide or are nearly opposite, sinAngle is close to zero and the
            // weights below would blow up, so the start point is returned instead.
            if (sinAngle < 1E-6) {
                return a;
            }
            // Slerp weights: for fraction 0.5 and a 90 degree angle, each weight is
            // sin(45°)/sin(90°), about 0.707.
            double a1 = sin((1 - fraction) * angle) / sinAngle;
            double b1 = sin(fraction * angle) / sinAngle;

            // Converts from polar to vector and interpolate.
            double x = a1 * cosFromLat * cos(fromLng) + b1 * cosToLat * cos(toLng);
            double y = a1 * cosFromLat * sin(fromLng) + b1 * cosToLat * sin(toLng);
            double z = a1 * sin(fromLat) + b1 * sin(toLat);

            // Converts interpolated vector back to polar.
            double lat = atan2(z, sqrt(x * x + y * y));
            double lng = atan2(y, x);
            return new LatLng(toDegrees(lat), toDegrees(lng));
        }

        /**
         * Takes coordinates in radians and returns the central angle between the points in
         * radians, which feeds the slerp weights.
         */
        private double computeAngleBetween(double fromLat, double fromLng, double toLat, double toLng) {
            // Haversine's formula
            double dLat = fromLat - toLat;
            double dLng = fromLng - toLng;
            return 2 * asin(sqrt(pow(sin(dLat / 2), 2) +
                    cos(fromLat) * cos(toLat) * pow(sin(dLng / 2), 2)));
        }

    }


}
