/*
 * Wraps the Facebook SDK for sign-in state, login, logout and link sharing through static calls
 * that keep no state of their own. Sign-out also ends the Firebase session, so both identities are
 * dropped together.
 */
package pl.tormedor.killbo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.firebase.auth.FirebaseAuth;

import java.util.Arrays;

/**
 * Facebook related logic
 */

public class FacebookHelper {

    /**
     * Counts as logged in only when all three hold: a current access token exists, it has not
     * expired, and the SDK has a current Profile. A valid token with no loaded profile still
     * returns false.
     */
    public static boolean isFacebookLoggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            return false;
        } else {
            if (accessToken.isExpired()) {
                return false;
            }
            if (Profile.getCurrentProfile() == null) {
                return false;
            } else {
                return true;
            }
        }
    }

    public static void signInFacebook(Activity activity) {
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("email", "public_profile"));
    }

    public static void signOutFacebook() {
        LoginManager.getInstance().logOut();
        // Firebase is signed out as well, so a later check of either session sees the user as
        // gone.
        FirebaseAuth.getInstance().signOut();
    }

    public static void shareLinkDialog(Activity activity, String url){
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(url))
                    .build();
            ShareDialog shareDialog = new ShareDialog(activity);
            shareDialog.show(linkContent);
        } else {
            // no share dialog available, open the link in a browser instead
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(browserIntent);
        }
    }

}
