/*
 * Runs one account request against the backend (register, password login, Facebook or Google
 * sign-in, or password reset) and passes the parsed reply to a listener. The constructor picks the
 * endpoint and JSON body from the RegisterAction. doInBackground sends the request through
 * HttpHelper, as a PUT when there is a body and a GET otherwise, and ProcessResult maps the JSON
 * reply into a RegisterResult. onPostExecute calls the listener on the UI thread, with null when
 * the reply could not be read or parsed.
 */
package pl.tormedor.killbo.http;

import android.net.Uri;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;

import pl.tormedor.killbo.common.RegisterAccount;
import pl.tormedor.killbo.common.RegisterAction;
import pl.tormedor.killbo.common.RegisterResult;

public class RegisterUserTask extends AsyncTask<String, Void, RegisterResult> {

    private final RegisterUserTaskResponseListener listener;
    private final String oauth;
    private final RegisterAction action;

    /**
     * Set by the constructor's switch. postObj stays null for a password reset, which makes
     * doInBackground send a GET.
     */
    private String urlStr;
    private JSONObject postObj = null;

    /**
     * Each action reads only the arguments it needs. oauth is sent as the Facebook token or the
     * Google ID token, and regCode is used only by a password login.
     */
    public RegisterUserTask(String name, String email, String password, String oauth, String regCode, String uid, String appVersion, RegisterUserTaskResponseListener listener, RegisterAction action){
        this.oauth = oauth;
        this.action = action;

        switch(action){
            case DO_REGISTER:
                urlStr = "https://service.backend.example:3001/users/register";
                postObj = new JSONObject();
                try{
                    // Registration lowercases the email in the body, while password login puts it
                    // in the query as given.
                    postObj.put("email", email.toLowerCase());
                    postObj.put("name", name);
                    postObj.put("password", password);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case DO_LOGIN:
                // Identifiers go in the query string, and the password travels in the PUT body.
                urlStr = "https://service.backend.example:3001/users/login?regcode=" + Uri.encode(regCode) + "&email=" + Uri.encode(email)+"&appver="+appVersion+"&loginaction=dologin"+"&uid="+uid;
                postObj = new JSONObject();
                try{
                    postObj.put("password", password);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case DO_FB_LOGIN:
                urlStr = "https://service.backend.example:3001/users/login?appver="+appVersion+"&loginaction=fblogin"+"&uid="+uid;
                postObj = new JSONObject();
                try{
                    postObj.put("fb_oauth", oauth);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case DO_GPLUS_LOGIN:
                urlStr = "https://service.backend.example:3001/users/login?appver="+appVersion+"&loginaction=gpluslogin"+"&uid="+uid;
                postObj = new JSONObject();
                try{
                    postObj.put("gplus_idtoken", oauth);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case PASSWORD_RESET:
                // Password reset carries everything in the query string and has no body.
                urlStr = "https://service.backend.example:3001/users/login?email="+Uri.encode(email.toLowerCase())+"&resetpassword=1&appver="+appVersion+"&loginaction=passreset";
                break;
        }
        this.listener = listener;
    }

    /**
     * Implemented by the caller. It is called on the UI thread and can receive null.
     */
    public interface RegisterUserTaskResponseListener{
        public void registerUserTaskResponseReceived(RegisterResult result);
    }

    @Override
    protected RegisterResult doInBackground(String... params) {
        RegisterResult res = null;
        try {
            // With no body, the single-argument overload is used, which sends a GET.
            HttpConnectionResult httpConResult = postObj != null ?  HttpHelper.openHttpsConnection(urlStr, postObj, HttpHelper.DEFAULT_READ_TIMEOUT) : HttpHelper.openHttpsConnection(urlStr);
            // TODO: process no internet? or bad server status?
            InputStream is = httpConResult.is;
            String stringToParse = HttpHelper.readFromHttpStandardOutput(is);
            // An empty body from a failed request makes this constructor throw. The JSONException
            // is caught, res stays null, and the listener receives null.
            JSONObject jObject = new JSONObject(stringToParse);
            res = ProcessResult(jObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return res;
    }

    @Override
    protected void onPostExecute(RegisterResult result) {
        super.onPostExecute(result);
        listener.registerUserTaskResponseReceived(result);
    }

    /**
     * Builds a result tagged with the action. Success starts as false, and each field is copied
     * only when its key is present and not JSON null, so absent fields keep RegisterResult's own
     * defaults.
     */
    private RegisterResult ProcessResult(JSONObject jObject){
        RegisterResult res = new RegisterResult(action);
        res.Success = false;
        try {
            if(jObject.has("success") && !jObject.isNull("success"))
                res.Success = jObject.getBoolean("success");
            if(jObject.has("message") && !jObject.isNull("message"))
                res.Message = jObject.getString("message");

            // Details under hits are read only on success, so a failed reply sets at most Success
            // and Message.
            if(res.Success){
                if(jObject.has("hits") && !jObject.isNull("hits")) {
                    JSONObject jDetail = jObject.getJSONObject("hits");
                    if (jDetail.has("action") && !jDetail.isNull("action"))
                        res.Action = jDetail.getString("action");
                    if (jDetail.has("uid") && !jDetail.isNull("uid"))
                        res.Uid = jDetail.getString("uid");
                    if (jDetail.has("users") && !jDetail.isNull("users")) {
                        JSONArray nameArray = jDetail.getJSONArray("users");
                        // Each user entry needs user_id and user_name. If one is missing, parsing
                        // stops there: fields read later, such as sessionkey, stay unset, while
                        // those read earlier are kept.
                        for (int i = 0; i < nameArray.length(); i++) {
                            res.Users.add(new RegisterAccount(nameArray.getJSONObject(i).getLong("user_id"), nameArray.getJSONObject(i).getString("user_name")));
                        }
                    }
                    if(jDetail.has("sessionkey") && !jDetail.isNull("sessionkey"))
                        res.Sessionkey = jDetail.getString("sessionkey");
                    if(jDetail.has("user_email") && !jDetail.isNull("user_email"))
                        res.UserEmail = jDetail.getString("user_email");
                    if(jDetail.has("user_name") && !jDetail.isNull("user_name"))
                        res.UserName = jDetail.getString("user_name");
                    if(jDetail.has("user_id") && !jDetail.isNull("user_id"))
                        res.UserId = jDetail.getLong("user_id");
                    if(jDetail.has("fb_headicon") && !jDetail.isNull("fb_headicon"))
                        res.FbHeadicon = jDetail.getString("fb_headicon");
                    if(jDetail.has("password") && !jDetail.isNull("password"))
                        res.Password = jDetail.getString("password");
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return res;
    }

}
