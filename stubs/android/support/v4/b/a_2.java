/*
 * Stand-in for the support library's ContextCompat permission check (as the app's build named
 * it): hands on to the platform's Context.checkSelfPermission.
 */
package android.support.v4.b;

import android.content.Context;

public class a_2 {

    /** checkSelfPermission */
    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
