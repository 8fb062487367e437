/*
 * Stand-in for the support library's activity base (AppCompatActivity, as the app's build named
 * it): the platform's Activity, with g() for its action bar.
 */
package android.support.v7.a;

import android.app.Activity;

public class e extends Activity {

    /** getSupportActionBar */
    public a g() {
        return new a(getActionBar());
    }
}
