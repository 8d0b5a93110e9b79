package pl.tormedor.killbo;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import pl.tormedor.killbo.common.MapsActivityHelper;
import pl.tormedor.killbo.common.MyProfile;
import pl.tormedor.killbo.http.RequestTask;

/**
 * Need to be public
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";

    /**
     * Called if InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {

        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // The token can be null if it has not been generated yet.
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        sendRegistrationToServer(refreshedToken);
    }


    /**
     * Registers the device with the signed-in profile; RequestTask reads the token itself.
     */
    private void sendRegistrationToServer(String token) {
        MyProfile profile = MapsActivityHelper.myProfile;
        String uid = LocalConfiguration.getUniqueDeviceUID(getContentResolver(), this);
        new RequestTask(null, profile.getDisplayName(), profile.getDisplayEmail(), profile.getHeadIcon(), uid).execute();
    }

}
