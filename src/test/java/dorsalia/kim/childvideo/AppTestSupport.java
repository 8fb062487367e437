/*
 * Drives the app under Robolectric: it starts MainActivity, advances the main looper in steps
 * while background threads run, and finds which cached fragment is on screen. Lists are laid out
 * at a fixed size so that their rows exist before titles are read. column reads one database
 * column as strings.
 */
package dorsalia.kim.childvideo;

import android.app.Fragment;
import android.database.Cursor;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** Starts the app as the launcher does and runs its main looper until a condition holds. */
public class AppTestSupport {

    /**
     * Polls up to 600 times, each round idling 100 ms of looper time and sleeping 10 ms of real
     * time, so about six real seconds pass before the AssertionError.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            if (condition.call()) {
                return;
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // The real sleep gives worker threads time to post results, which the next round then
            // processes.
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    public static void idle(int millis) throws Exception {
        // Runs millis / 100 rounds, so 250 gives two rounds and anything under 100 does nothing.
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
        // isResumed tells the visible fragment apart from one kept in the cache behind it.
        return fragment != null && fragment.isResumed() ? fragment : null;
    }

    /** Lays the view out at 1080 x 1920. */
    public static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** The R.id.text of each row the laid-out list or grid shows. */
    public static ArrayList<String> titles(AbsListView list) {
        // Rows exist only after layout, and only the rows that fit in 1920 px are read, not every
        // adapter item.
        layout(list);
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return titles;
    }

    /** The main screen's titles. */
    public static ArrayList<String> gridTitles(MainActivity activity) {
        return titles((AbsListView) activity.findViewById(R.id.gridView));
    }

    /** Opens Settings from the menu. */
    public static SettingsFragment openSettings(MainActivity activity) throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_setting));
        waitFor(() -> shown(activity, "Setting") != null);
        return (SettingsFragment) shown(activity, "Setting");
    }

    public static ArrayList<String> column(String sql) {
        ArrayList<String> values = new ArrayList<>();
        Cursor cursor = ChildVideoApp.getDbHelper().query(sql);
        while (cursor.moveToNext()) {
            // Only the first column is read; a SQL null becomes a null element.
            values.add(cursor.getString(0));
        }
        cursor.close();
        return values;
    }
}
