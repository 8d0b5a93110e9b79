package pl.tormedor.killbo.common;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewAnimationUtils;

public class UIUtil {

    /**
     * Column width, in dp.
     */
    private static final int WIDTH = 96;

    /**
     * Counts how many 96 dp columns fit the screen width, rounding down. E.g. 1080 px at density
     * 3.0 is 360 dp, giving 3 columns. A screen narrower than 96 dp gives 0.
     */
    public static int calculateNoOfColumns(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int fixedWidth = (int) (displayMetrics.widthPixels / displayMetrics.density);
        return fixedWidth / WIDTH;
    }
    /**
     * Grows a circle from the view's centre to its corner distance. E.g. a 200x100 view gives
     * centre (100,50) and radius about 111.8. The view must already be laid out, since zero size
     * gives a zero radius.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void doCircularReveal(final View myView) {
        // get the center for the clipping circle

        int cx = myView.getWidth() / 2;
        int cy = myView.getHeight() / 2;

        // get the final radius for the clipping circle
        float finalRadius = (float) Math.hypot(cx, cy);

        // create the animator for this view (the start radius is zero)
        Animator anim =
                ViewAnimationUtils.createCircularReveal(myView, cx, cy, 0, finalRadius);

        // make the view visible and start the animation
        myView.setVisibility(View.VISIBLE);
        // The view is made visible before starting, so the growing clip is drawn.
        anim.start();
    }
    /**
     * The reverse of doCircularReveal. The view stays drawn while the circle shrinks and becomes
     * INVISIBLE, keeping its space, only when the animation ends.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void undoCircularReveal(final View myView) {
        // get the center for the clipping circle
        int cx = myView.getWidth() / 2;
        int cy = myView.getHeight() / 2;

        // get the initial radius for the clipping circle
        float initialRadius = (float) Math.hypot(cx, cy);

        // create the animation (the final radius is zero)
        Animator anim =
                ViewAnimationUtils.createCircularReveal(myView, cx, cy, initialRadius, 0);

        // make the view invisible when the animation is done
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                myView.setVisibility(View.INVISIBLE);
            }
        });

        // start the animation
        anim.start();
    }
}
