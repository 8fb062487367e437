package dorsalia.kim.childvideo;

import android.app.Fragment;
import android.database.Cursor;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** Starts the app as the launcher does and runs its main looper until a condition holds. */
public class AppTestSupport {

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            if (condition.call()) {
                return;
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    public static void idle(int millis) throws Exception {
        for (int i = 0; i < millis / 100; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /** Starts MainActivity and waits until the main category screen shows. */
    public static MainActivity startMain() throws Exception {
        return startMain(Robolectric.buildActivity(MainActivity.class));
    }

    public static MainActivity startMain(ActivityController<MainActivity> controller) throws Exception {
        final MainActivity activity = controller.setup().get();
        waitFor(() -> shown(activity, "MainCategory") != null);
        return activity;
    }

    /** The cached fragment under key while it is the one on screen, else null. */
    public static Fragment shown(MainActivity activity, String key) {
        Fragment fragment = activity.fragmentCache.get(key);
        return fragment != null && fragment.isResumed() ? fragment : null;
    }

    public static ArrayList<String> column(String sql) {
        ArrayList<String> values = new ArrayList<>();
        Cursor cursor = ChildVideoApp.getDbHelper().query(sql);
        while (cursor.moveToNext()) {
            values.add(cursor.getString(0));
        }
        cursor.close();
        return values;
    }
}
