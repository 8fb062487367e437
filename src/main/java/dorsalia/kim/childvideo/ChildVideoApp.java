/*
 * Keeps the application instance and the shared VideoDao in statics, set in onCreate before any
 * activity runs, so other classes reach the context and the database without a Context of their
 * own.
 */
package dorsalia.kim.childvideo;

import android.app.Application;
import android.content.Context;

import dorsalia.kim.childvideo.database.VideoDao;

public class ChildVideoApp extends Application {

    private static ChildVideoApp instance;
    private static VideoDao dbHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        dbHelper = new VideoDao(this).open();
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    /**
     * The app-wide database. MainActivity.onDestroy closes it, so a closed one is opened again.
     */
    public static synchronized VideoDao getDbHelper() {
        // This check lets callers keep calling getDbHelper after the database has been closed
        // elsewhere; synchronized keeps two threads from opening it at the same time.
        if (dbHelper == null || !dbHelper.isOpen()) {
            dbHelper = new VideoDao(instance).open();
        }
        return dbHelper;
    }
}
