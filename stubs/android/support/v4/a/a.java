/*
 * Stand-in for the support library's ActivityCompat permission calls (as the app's build named
 * them): hands on to the platform's Activity.
 */
package android.support.v4.a;

import android.app.Activity;

public class a {

    /** shouldShowRequestPermissionRationale */
    public static boolean a(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /** requestPermissions */
    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
