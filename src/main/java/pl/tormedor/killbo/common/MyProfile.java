package pl.tormedor.killbo.common;

import android.content.Context;
import android.content.SharedPreferences;

import pl.tormedor.killbo.LocalConfiguration;

/**
 * The signed-in user, kept in the PREFS_LAST_SIGNIN_VALUES preferences. Made with a null Context
 * it is empty; made with a Context it holds what is stored.
 */
public class MyProfile {

    public String urlNavHeaderBg = "";

    private String displayEmail = "";
    private String displayName = "";
    private String headIcon = "";
    private String backendSessionKey = "";

    public MyProfile(Context context) {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(LocalConfiguration.PREFS_LAST_SIGNIN_VALUES, Context.MODE_PRIVATE);
            displayEmail = settings.getString("email", "");
            displayName = settings.getString("user_name", "");
            headIcon = settings.getString("fb_headicon", "");
            backendSessionKey = settings.getString("sessionkey", "");
        }
    }

    public String getDisplayEmail() {
        return displayEmail;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getHeadIcon() {
        return headIcon;
    }

    public String getBackendSessionKey() {
        return backendSessionKey;
    }

    public boolean isSignedIn() {
        return !backendSessionKey.isEmpty();
    }

    public void setDisplayEmail(Context context, String email) {
        displayEmail = email == null ? "" : email;
        edit(context).putString("email", displayEmail).commit();
    }

    public void setSavedPassword(Context context, String password) {
        edit(context).putString("password", password).commit();
    }

    /**
     * Keeps the answer's session key, e-mail, name, user id and head icon; its uid becomes the
     * device UID that LocalConfiguration.getUniqueDeviceUID reads.
     */
    public void ProcessLoginOk(Context context, RegisterResult result) {
        backendSessionKey = result.Sessionkey == null ? "" : result.Sessionkey;
        if (result.UserEmail != null) displayEmail = result.UserEmail;
        displayName = result.UserName == null ? "" : result.UserName;
        headIcon = result.FbHeadicon == null ? "" : result.FbHeadicon;

        SharedPreferences.Editor editor = edit(context);
        editor.putString("sessionkey", backendSessionKey);
        editor.putString("email", displayEmail);
        editor.putString("user_name", displayName);
        editor.putLong("user_id", result.UserId == null ? 0L : result.UserId);
        editor.putString("fb_headicon", headIcon);
        if (result.Uid != null) editor.putString("LOGGED_DEVICE_UID", result.Uid);
        editor.commit();
    }

    /**
     * Ends the backend session; the e-mail stays for the next sign-in.
     */
    public void signOut(Context context) {
        backendSessionKey = "";
        urlNavHeaderBg = "";
        edit(context).putString("sessionkey", "").commit();
    }

    private static SharedPreferences.Editor edit(Context context) {
        return context.getSharedPreferences(LocalConfiguration.PREFS_LAST_SIGNIN_VALUES, Context.MODE_PRIVATE).edit();
    }
}
