package pl.tormedor.killbo.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class VersionInformation {
    /**
     * The app's versionName, or "" when the package can't be read.
     */
    public static String GetAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
