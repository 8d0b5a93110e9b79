/*
 * Sets up and drives a GoogleApiClient that carries both the location API and Google sign-in, and
 * checks that Play services are usable. A caller builds the client once and starts sign-in with
 * it, then reads the outcome from the returned Intent in its activity result handler. Connect,
 * disconnect and sign-in do nothing for a null client. The two request codes let that handler tell
 * the sign-in result from the Play services resolution result.
 */
package pl.tormedor.killbo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.location.LocationServices;

public class GoogleApiHelper {

    public final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public final static int RC_SIGN_IN = 9001;

    /**
     * Synchronized on the class, so concurrent builds run one at a time. enableAutoManage binds
     * the client to the activity's lifecycle, so it connects and disconnects with it. Connection
     * failures go to callback, which is also registered as the ordinary failure listener.
     */
    public static synchronized GoogleApiClient buildGoogleApiClient(Context context, FragmentActivity activity,
                                                                    GoogleApiClient.OnConnectionFailedListener callback,
                                                                    GoogleApiClient.ConnectionCallbacks conCallback) {
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(LocalConfiguration.WEBCLIENT_OAUTH2_CLIENT_ID)
                .requestEmail()
                .requestProfile()
                .requestIdToken(LocalConfiguration.WEBCLIENT_OAUTH2_CLIENT_ID)
                .requestScopes(
                        new Scope("https://www.googleapis.com/auth/plus.login"),
                        new Scope("https://www.googleapis.com/auth/plus.me"),
                        new Scope("profile"),
                        new Scope("https://www.googleapis.com/auth/contacts.readonly"),
                        new Scope("https://www.googleapis.com/auth/user.emails.read"),
                        new Scope("https://www.googleapis.com/auth/userinfo.email")
                )
                .build();

        // Build a GoogleApiClient with access to GoogleSignIn.API and the options above.
        return new GoogleApiClient.Builder(context)
                .enableAutoManage(activity, callback)
                .addOnConnectionFailedListener(callback)
                .addConnectionCallbacks(conCallback)
                .addApi(LocationServices.API)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    public static void signInGooglePlus(GoogleApiClient client, Activity activity) {
        if (client != null) {
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(client);
            // The result returns to the activity's onActivityResult under RC_SIGN_IN, and its
            // Intent is then passed to getSignInResult. A null client makes the call a no-op.
            activity.startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }

    public static GoogleSignInResult getSignInResult(Intent data) {
        return Auth.GoogleSignInApi.getSignInResultFromIntent(data);
    }

    public static void disconnectApiClient(GoogleApiClient client) {
        if (client != null && client.isConnected()) {
            client.disconnect();
        }
    }

    public static void connectApiClient(GoogleApiClient client) {
        if (client != null){
            try {
                // Any exception from connect is printed and swallowed, so callers get no signal
                // that the connection attempt failed.
                client.connect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean checkPlayServices(Activity activity) {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        // Returns true only for SUCCESS. A recoverable status shows the Play services error
        // dialog, whose result comes back under PLAY_SERVICES_RESOLUTION_REQUEST. An unrecoverable
        // status just returns false with no dialog.
        if (status != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                GooglePlayServicesUtil.getErrorDialog(status, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }
}
