/*
 * Builds and shows the app's alert dialogs: a plain notice, a sign-in prompt, a distance picker
 * and a category selector shell. The sign-in and distance dialogs do no work of their own. They
 * hand off through LocalBroadcastManager intents. Their effect therefore depends on receivers
 * registered in the same process for the "signin-google-plus-event" and "action-posts-list-action"
 * actions.
 */
package pl.tormedor.killbo.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;

import pl.tormedor.killbo.R;

public class AlertDialogHelper {

    /**
     * setCancelable(false) stops Back and outside taps from closing the dialog, so the OK button,
     * which cancels it, is the only way out.
     */
    public static void showInformationMessage(final Context ctx, String title, String messageBody)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title);
        builder.setMessage(messageBody).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public static void showDialogCannotContinueUntilSignIn(final Context ctx, final Activity activityToFinish, String reason)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.please_signin);
        // The message is the resource text, one space, then reason, so an empty reason leaves a
        // trailing space.
        builder.setMessage(ctx.getString(R.string.alert_create_must_signin_message) + " " + reason).setCancelable(false).setPositiveButton(R.string.text_signin,new DialogInterface.OnClickListener(){
            @Override
            public void onClick(final DialogInterface dialog, final int id) {

                // The sign-in request is broadcast first and the activity is finished after it;
                // passing null for activityToFinish keeps the current screen open.
                Intent gplusActivityIntent = new Intent("signin-google-plus-event");
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(gplusActivityIntent);

                if (activityToFinish != null)
                    activityToFinish.finish();
            }
        }).setNegativeButton(R.string.text_cancel,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Offers six fixed distances in a single-choice list. The picked label string itself, e.g.
     * "25km" at index 3, becomes the distance of the filter returned by copyFrom, and that filter
     * is packed into a broadcast tagged with action "addtosearch". Cancel only dismisses and sends
     * nothing.
     */
    public static void showDistanceOptions(Context activity, final LocationDistanceFilter currentLocationFilter)
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(R.drawable.ic_map_marker_black_24dp);
        builder.setTitle(R.string.select_distance);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(activity, android.R.layout.select_dialog_singlechoice);
        arrayAdapter.add("10km");
        arrayAdapter.add("15km");
        arrayAdapter.add("20km");
        arrayAdapter.add("25km");
        arrayAdapter.add("50km");
        arrayAdapter.add("100km");
        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        });

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                String strName = arrayAdapter.getItem(which);

                Intent filterSettingsIntent = new Intent("action-posts-list-action");
                filterSettingsIntent.putExtra("action", "addtosearch");
                // The distance field of currentLocationFilter is not assigned here; only the
                // object returned by copyFrom gets the new value.
                LocationDistanceFilter newLocationFilter = LocationDistanceFilter.copyFrom(currentLocationFilter);
                newLocationFilter.distance = strName;
                newLocationFilter.toIntent(filterSettingsIntent);

                LocalBroadcastManager.getInstance(activity).sendBroadcast(filterSettingsIntent);
            }
        });
        builder.show();
    }

    /**
     * Returns the builder unshown, with just a title, icon and cancel button; the caller must add
     * the category items and their click handling, then call show().
     */
    public static AlertDialog.Builder openCategorySelector(final Context context)
    {
        AlertDialog.Builder categoryDialog = new AlertDialog.Builder(context);
        categoryDialog.setIcon(android.R.drawable.ic_menu_set_as);
        categoryDialog.setTitle(R.string.select_category);
        categoryDialog.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        });


        return categoryDialog;
    }
}
