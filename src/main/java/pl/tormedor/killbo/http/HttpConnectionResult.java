/*
 * Carries the status code and response stream back from HttpHelper, and opens the sign-in screen
 * when the code is 401.
 */
package pl.tormedor.killbo.http;

import android.app.Activity;
import android.content.Intent;

import java.io.InputStream;

import pl.tormedor.killbo.SignInActivity;

//this is used to return back http/https connection result and conn return code
public class HttpConnectionResult {
    public int code;
    public InputStream is;
    public static final int REQUEST_SIGNIN_DIALOG = 9022;

    public HttpConnectionResult(int code, InputStream is){
        this.code = code;
        this.is = is;
    }

    public void processUnauthorized(final Activity ctx){
        if(code == 401){
            // Callers run on AsyncTask worker threads, so the activity start is posted to the UI
            // thread. REORDER_TO_FRONT brings an existing sign-in activity forward instead of
            // stacking a new one.
            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent in = new Intent(ctx, SignInActivity.class);
                    in.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    ctx.startActivityForResult(in, REQUEST_SIGNIN_DIALOG);
                }
            });
        }
    }
}
