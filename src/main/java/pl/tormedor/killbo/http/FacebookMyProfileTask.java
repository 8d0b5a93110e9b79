/*
 * Fetches the user's Facebook cover photo URL from the Graph API in the background and hands it to
 * the maps screen. doInBackground asks only for the cover field and digs out cover.coverPhoto.url.
 * It returns an empty string when any level is missing or the reply cannot be parsed.
 * onPostExecute then runs on the UI thread, stores the value on the shared profile in
 * MapsActivityHelper and asks the activity to reload its navigation-header images.
 */
package pl.tormedor.killbo.http;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;

import pl.tormedor.killbo.MapsActivity;
import pl.tormedor.killbo.common.MapsActivityHelper;

public class FacebookMyProfileTask extends AsyncTask<String, Void, String> {

    private final String userId;
    private final String accessToken;
    private final MapsActivity ctx;

    public FacebookMyProfileTask(MapsActivity ctx, String userId, String accessToken){
        this.ctx = ctx;
        this.userId = userId;
        this.accessToken = accessToken;
    }

    @Override
    protected String doInBackground(String... params) {
        HttpConnectionResult httpConResult = HttpHelper.openHttpsConnection("https://graph.facebook.com/"+ userId+ "?fields=cover&access_token=" + accessToken);
        String urlNavHeaderBg = "";
        httpConResult.processUnauthorized(ctx);
        InputStream is = httpConResult.is;
        String stringToParse = HttpHelper.readFromHttpStandardOutput(is);
        try{
            JSONObject jObject = new JSONObject(stringToParse);
            // Each level is checked with has() before the code descends into it, so a missing key
            // leaves the empty default instead of throwing.
            if(jObject.has("cover") && jObject.getJSONObject("cover").has("coverPhoto") && jObject.getJSONObject("cover").getJSONObject("coverPhoto").has("url")) {
                urlNavHeaderBg = jObject.getJSONObject("cover").getJSONObject("coverPhoto").getString("url");
            }
        } catch (JSONException e) {
            // An empty body from a failed request also ends up here, because the JSONObject
            // constructor rejects "", and the empty URL is returned.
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
