/*
 * Shows aggregated post counts on a Google map: once the map is ready, a background task posts to
 * the aggregate endpoint, decodes each returned cluster's geohash key into latitude and longitude,
 * and hands the result back on the UI thread. There it draws a circle per cluster plus a fixed
 * circle at the constant centre, builds count text markers, and animates the camera to fit those
 * markers. A timer checks the camera zoom every two seconds and rebuilds the text markers at a
 * zoom-dependent size. The map, the last result and the marker list are shared by the drawing
 * code, the camera code and the timer.
 */
package pl.tormedor.killbo.activity;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.locationtech.spatial4j.context.SpatialContext;
import org.locationtech.spatial4j.io.GeohashUtils;
import org.locationtech.spatial4j.shape.Point;

import pl.tormedor.killbo.LocalConfiguration;
import pl.tormedor.killbo.R;
import pl.tormedor.killbo.common.GeoHelper;
import pl.tormedor.killbo.common.ImageHelper;
import pl.tormedor.killbo.http.HttpConnectionResult;
import pl.tormedor.killbo.http.HttpHelper;

public class PostsMapActivity extends AppCompatActivity implements OnMapReadyCallback {

    private static final double POLAND_CENTER_LON = 19.300636;
    private static final double POLAND_CENTER_LAT = 52.124610;
    private static String TAG = "PostsMapActivity";

    private GoogleMap mMap;
    /**
     * Most recent aggregate result; invalidateTextMarkers returns early while this is null, so
     * timer ticks before the first response draw nothing.
     */
    private PostsAggregateTaskResult lastQueryResult;
    private Timer timer1;
    private List<Circle> circles = new ArrayList<>();
    /**
     * Per-cluster text markers, removed and rebuilt on every invalidateTextMarkers call;
     * zoomMapToFitAllMarkers takes its bounds from them.
     */
    private List<Marker> markers = new ArrayList<>();
    private Circle totalCircle;
    private Marker totalMarker;
    /**
     * Starts at -1, which no camera zoom equals, so the first zoom check always rebuilds the text
     * markers.
     */
    private float previousMapZoom = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set content view
        setContentView(R.layout.activity_my_alerts_editor);

        // Resizes the window instead of panning it when the soft keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Register event handlers
        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called later and asynchronously; all map-dependent work starts there, not
        // here.
        mapFragment.getMapAsync(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The zoom check reschedules itself, so it runs until its timer is cancelled.
        if (timer1 != null) {
            timer1.cancel();
        }
    }

    private void fillForm() {
        String android_id = LocalConfiguration.getUniqueDeviceUID(getContentResolver(), this);

        // The precision argument 3 becomes the precision query parameter of the request URL.
        new PostsAggregateTask(android_id, 3).execute();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d(TAG, "OnMapReady");

        mMap = googleMap;

        // Set map options
        mMap.setMaxZoomPreference(8.0f);
        // Camera zoom is clamped to 5..8, the range that zoom2textSize steps through.
        mMap.setMinZoomPreference(5.0f);

        mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {

            }
        });

        // Started only after mMap is assigned, because the task's onPostExecute draws onto mMap.
        fillForm();

        // Periodically refresh the text markers when the zoom changes
        timer1 = new Timer();
        // One-shot after 2000 ms; each run schedules the next, giving a 2-second polling loop
        // until onDestroy cancels timer1.
        timer1.schedule(new CheckZoomChangeTask(), 2000);
    }

    /**
     * Draws the bucket's doc_count as text onto a bitmap of the circle_stroked drawable via
     * ImageHelper.
     */
    private Bitmap createMarkerIconForGroup(GeoPostBucket bucket) {
        String markerText = String.valueOf(bucket.doc_count);

        Bitmap background = ImageHelper.drawableToBitmap(getResources().getDrawable(R.drawable.circle_stroked));
        return ImageHelper.drawTextToBitmap(this, background, markerText);
    }

    private void placeMarkersOnTheMap(PostsAggregateTaskResult result) {
        //setup main circles
        int radius = result.width / 2;
        // Stored before drawing so invalidateTextMarkers, here and on later timer ticks, reads
        // this result.
        lastQueryResult = result;

        if (result.clusters != null) {
            for (GeoPostBucket cluster : result.clusters) {
                // Clusters without decoded coordinates get no circle.
                if (cluster.lat == null || cluster.lon == null) {
                    continue;
                }

                Circle circle = mMap.addCircle(new CircleOptions()
                        .center(new LatLng(cluster.lat, cluster.lon))
                        .radius(radius)
                        .strokeWidth(2)
                        .strokeColor(0xFFFF0000)
                        .fillColor(0x559D2929)
                );
                circles.add(circle);
            }
        }

        // Drawn for every result at the constant centre with a fixed 340000 m radius, independent
        // of the response.
        totalCircle = mMap.addCircle(new CircleOptions()
                .center(new LatLng(POLAND_CENTER_LAT, POLAND_CENTER_LON))
                .radius(340000)
                .strokeWidth(2)
                .strokeColor(0xFFFFFF00)
                .fillColor(0x55FFBE47)
        );


        invalidateTextMarkers();


        // Runs after the text markers exist, since the camera bounds come from the markers list.
        zoomMapToFitAllMarkers();
    }

    private void invalidateTextMarkers(){
        if (lastQueryResult == null){
            return;
        }

        for(Marker marker : markers){
            marker.remove();
        }
        markers.clear();

        // Removing the old total label first keeps a single total marker on the map.
        if (totalMarker != null){
            totalMarker.remove();
        }

        // Text size follows the current zoom, so labels are redrawn at a new size after each zoom
        // change.
        float textSize = zoom2textSize(mMap.getCameraPosition().zoom);
        if (lastQueryResult.clusters != null) {
            for (GeoPostBucket cluster : lastQueryResult.clusters) {
                BitmapDescriptor markerIcon = GeoHelper.createPureTextIcon(this, Integer.toString(cluster.doc_count), true, textSize);
                LatLng location = new LatLng(cluster.lat, cluster.lon);
                Marker marker = mMap.addMarker(new MarkerOptions().anchor(0.5f, 0.7f).position(location).icon(markerIcon));
                markers.add(marker);
            }
        }

        // The total label shows total multiplied by 3; a total of 12 is drawn as "36".
        BitmapDescriptor markerIcon = GeoHelper.createPureTextIcon(this, Integer.toString(lastQueryResult.total * 3), true, textSize);
        totalMarker = mMap.addMarker(new MarkerOptions().anchor(0.5f, 0.7f).position(new LatLng(POLAND_CENTER_LAT, POLAND_CENTER_LON)).icon(markerIcon));
    }

    private void zoomMapToFitAllMarkers(){
        // LatLngBounds.Builder.build throws IllegalStateException when no position was included,
        // for example with an empty cluster list; it is caught and the camera stays where it is.
        try {
            //zoom the map nicely
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            //the include method will calculate the min and max bound.
            for (Marker m : markers) {
                builder.include(m.getPosition());
            }

            LatLngBounds bounds = builder.build();

            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;
            // With a 1080 px wide screen the padding is 216 px.
            int padding = (int) (width * 0.20); // offset from edges of the map 20% of screen

            // Uses the full display size given here rather than the map view's measured size.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);

            mMap.animateCamera(cu);
        } catch(IllegalStateException e){
            e.printStackTrace();
        }
    }

    /**
     * Maps zoom to label text size in half-point steps with inclusive upper bounds: zoom 5.5 gives
     * 7.5, exactly 6.0 also gives 7.5, and anything above 8 gives 2.4.
     */
    private float zoom2textSize(float zoom){
        float size;
        if (zoom <= 4.0f){
            size = 6.5f;
        }
        else if (zoom <= 5.0f){
            size = 7.0f;
        }
        else if (zoom <= 6.0f){
            size = 7.5f;
        }
        else if (zoom <= 7.0f){
            size =8.0f;
        }
        else if (zoom <= 8.0f){
            size = 8.5f;
        }
        else {
            size = 2.4f;
        }
        return size;
    }

    class PostsAggregateTask extends AsyncTask<String, Void, PostsAggregateTaskResult> {

        private final String android_id;
        private final String urlStr;

        public PostsAggregateTask(String android_id, int precision) {
            // The URL is fixed at construction; precision 3 ends it with "?precision=3".
            urlStr = "https://api.service.example:3001" +
                    "/posts/aggregate/?precision=" + precision;
            this.android_id = android_id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected PostsAggregateTaskResult doInBackground(String... strings) {
            // Returned even on failure; clusters stays null unless the response reports success,
            // which placeMarkersOnTheMap checks.
            PostsAggregateTaskResult res = new PostsAggregateTaskResult();
            try {
                JSONObject params = new JSONObject();

                // Sent as a POST with an empty JSON parameter object.
                HttpConnectionResult conRes = HttpHelper.openHttpsConnection(urlStr, params, "POST", HttpHelper.DEFAULT_READ_TIMEOUT);
                conRes.processUnauthorized(PostsMapActivity.this);

                String response = HttpHelper.readFromHttpStandardOutput(conRes.is);
                JSONObject json = new JSONObject(response);

                // A response without a "success" field counts as failure.
                boolean success = (json.has("success") && json.getBoolean("success"));
                if (success) {
                    res.clusters = new ArrayList<>();

                    if (json.has("hits")) {
                        JSONObject hitsJson = json.getJSONObject("hits");
                        if (hitsJson.has("clusters")) {
                            JSONArray clustersJson = hitsJson.getJSONArray("clusters");
                            for (int i = 0; i < clustersJson.length(); ++i) {
                                JSONObject clusterJson = clustersJson.getJSONObject(i);

                                GeoPostBucket bucket = GeoPostBucket.fromJson(clusterJson);
                                //decode lon lat
                                {
                                    // In spatial4j's geographic context Y is latitude and X
                                    // longitude.
                                    Point point = GeohashUtils.decode(bucket.key, SpatialContext.GEO);
                                    bucket.lat = point.getY();
                                    bucket.lon = point.getX();
                                }

                                res.clusters.add(bucket);
                            }
                        }

                        if (hitsJson.has("agginfo")) {
                            JSONObject aggInfoJson = hitsJson.getJSONObject("agginfo");
                            // A missing field here throws JSONException, caught below; clusters
                            // already parsed are kept and the remaining numbers stay 0.
                            res.precision = aggInfoJson.getInt("precision");
                            res.width = aggInfoJson.getInt("width");
                            res.height = aggInfoJson.getInt("height");
                        }

                        if (hitsJson.has("total")) {
                            res.total = hitsJson.getInt("total");
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return res;
        }

        @Override
        protected void onPostExecute(PostsAggregateTaskResult result) {
            super.onPostExecute(result);

            // Runs on the UI thread, where map calls are allowed.
            placeMarkersOnTheMap(result);
        }
    }

    class CheckZoomChangeTask extends TimerTask{
        @Override
        public void run() {
            // The Timer thread must not touch the map, so the zoom check and its update of
            // previousMapZoom run on the UI thread.
            PostsMapActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    float currentZoom = mMap.getCameraPosition().zoom;
                    if (currentZoom != previousMapZoom){
                        previousMapZoom = currentZoom;
                        invalidateTextMarkers();
                    }
                }
            });

            // Rescheduled from the Timer thread right after posting, without waiting for the UI
            // work to finish.
            timer1.schedule(new CheckZoomChangeTask(), 2000);
        }
    };

    /**
     * One cluster from the response: key is the geohash, doc_count its post count, and lat/lon
     * stay null until doInBackground decodes the key.
     */
    static class GeoPostBucket {
        public String key;
        public int doc_count;

        public Double lat;
        public Double lon;

        /**
         * Absent fields keep their defaults (null key, zero count); on a JSONException the partly
         * filled bucket is still returned.
         */
        static public GeoPostBucket fromJson(JSONObject json) {
            GeoPostBucket res = new GeoPostBucket();
            try {
                if (json.has("key")) {
                    res.key = json.getString("key");
                }
                if (json.has("doc_count")) {
                    res.doc_count = json.getInt("doc_count");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return res;
        }
    }

    /**
     * Numeric fields stay 0 when the response lacks agginfo or total.
     */
    class PostsAggregateTaskResult {
        public List<GeoPostBucket> clusters;

        public int precision;
        public int width;
        public int height;
        public int total;
    }
}
