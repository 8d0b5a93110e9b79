/*
 * Fetches the cover photo URL for a Google+ person in the background and passes it to the maps
 * screen. doInBackground requests only the cover field and extracts cover.coverPhoto.url. It
 * returns an empty string when the body is empty, a key is missing or parsing fails. onPostExecute
 * runs on the UI thread, writes the value to the shared profile in MapsActivityHelper and tells
 * the activity to reload its navigation-header images.
 */
package pl.tormedor.killbo.http;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;

import pl.tormedor.killbo.MapsActivity;
import pl.tormedor.killbo.common.MapsActivityHelper;

public class GooglePlusMyProfileTask extends AsyncTask<String, Void, String> {

    private final MapsActivity ctx;
    private final String personId;

    public GooglePlusMyProfileTask(MapsActivity ctx, String personId){
        this.ctx = ctx;
        this.personId = personId;
    }

    @Override
    protected String doInBackground(String... params) {
        HttpConnectionResult httpConResult = HttpHelper.openHttpsConnection("https://www.googleapis.com/plus/v1/people/"+ personId + "?fields=cover&key=YOUR_GOOGLE_API_KEY");
        String urlNavHeaderBg = "";
        httpConResult.processUnauthorized(ctx);
        InputStream is = httpConResult.is;
        String stringToParse = HttpHelper.readFromHttpStandardOutput(is);

        try{
            // An empty body, as left by a failed or non-200 request, is skipped here so the
            // JSONObject constructor is never given "".
            if(!stringToParse.isEmpty()) {
                JSONObject jObject = new JSONObject(stringToParse);
                if (jObject.has("cover") && jObject.getJSONObject("cover").has("coverPhoto") && jObject.getJSONObject("cover").getJSONObject("coverPhoto").has("url")) {
                    urlNavHeaderBg = jObject.getJSONObject("cover").getJSONObject("coverPhoto").getString("url");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return urlNavHeaderBg;
    }

    @Override
    protected void onPostExecute(String urlNavHeaderBg) {
        super.onPostExecute(urlNavHeaderBg);

        MapsActivityHelper.myProfile.urlNavHeaderBg = urlNavHeaderBg;
        ctx.loadNavHeaderIcons();
    }

}
