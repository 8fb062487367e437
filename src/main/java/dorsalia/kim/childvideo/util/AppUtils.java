/*
 * Static helpers shared across the app: debug logging behind a global switch, toasts and HTML
 * dialogs, thumbnail and backup file access, cursor reads that tolerate missing columns, lenient
 * number parsing, and network, screen and ad helpers. showSavedThumbnail and
 * copyDefaultPlaylistImage both work in the folder from getStorageDir, and listPlaylistFiles feeds
 * RestoreMyPlaylistActivity. Most failures are handled here by returning a default or printing the
 * stack trace; readStreamToString is the one helper that rethrows.
 */
package dorsalia.kim.childvideo.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

import dorsalia.kim.childvideo.ChildVideoApp;
import dorsalia.kim.childvideo.R;

public class AppUtils {

    /** The debug log switch: AdminActivity's "logcat on" sets it, logDebug and logVerbose read it. */
    public static boolean logDebugEnable = false;

    static String format(String format, Object... args) {
        // With no args the text is passed through untouched, so a message holding a literal % is
        // not read as a pattern; with args, a bad pattern throws IllegalFormatException.
        return args.length == 0 ? format : String.format(format, args);
    }

    public static void logDebug(String tag, String format, Object... args) {
        if (logDebugEnable) {
            // The switch is checked before formatting, so with logging off no string is built.
            Log.d(tag, format(format, args));
        }
    }

    public static void logVerbose(String tag, String format, Object... args) {
        if (logDebugEnable) {
            Log.v(tag, format(format, args));
        }
    }

    public static void logError(String tag, String format, Object... args) {
        // Errors are logged whether or not logDebugEnable is set.
        Log.e(tag, format(format, args));
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showHtmlAlert(Context context, String title, String message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(Html.fromHtml(message))
                .setPositiveButton(R.string.btn_ok, null).show();
    }

    public static void showHtmlTwoButtonDialog(Context context, String title, String message, String ok, String cancel,
                                               Runnable okRun, Runnable cancelRun) {
        showTwoButtonDialog(context, title, Html.fromHtml(message), ok, cancel, okRun, cancelRun);
    }

    public static void showTwoButtonDialog(Context context, String title, CharSequence message, String ok, String cancel,
                                           final Runnable okRun, final Runnable cancelRun) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Either Runnable may be null; the button then only closes the dialog.
                        if (okRun != null) okRun.run();
                    }
                })
                .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (cancelRun != null) cancelRun.run();
                    }
                }).show();
    }

    /** The thumbnail folder: the SD one while isThumbnailOnSd, else the app's data folder. */
    public static String getStorageDir(Context context) {
        if (AppSettings.isThumbnailOnSd()) {
            return StoragePaths.thumbnailDir;
        }
        // The trailing slash lets callers append a file name directly: the name "abc" gives the
        // "data" folder inside the folder that holds files, plus "/abc".
        return context.getFilesDir().getParent() + "/data/";
    }

    /** Shows the thumbnail saved under name in the storage folder; false when there is none. */
    public static boolean showSavedThumbnail(ImageView view, Context context, String name) {
        String path = getStorageDir(context) + name;
        // A null name builds a path ending in "null", but the name checks come first in the
        // condition, so that path is never tested.
        if (name == null || name.isEmpty() || !fileExists(path)) {
            return false;
        }
        view.setImageBitmap(BitmapFactory.decodeFile(path));
        return true;
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    public static void writeBytesToFile(String path, byte[] bytes) {
        // try-with-resources closes the stream; an IO failure is printed and not rethrown, and the
        // method returns normally either way.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String readStreamToString(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 4 KB chunks until read returns -1, then decodes the whole buffer at once as
        // UTF-8, so a multi-byte character split across two chunks still decodes correctly.
        byte[] buffer = new byte[4096];
        try {
            for (int n; (n = is.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            // The stream is closed here even when a read throws, so callers hand over its
            // ownership.
            is.close();
        }
        return out.toString("UTF-8");
    }

    /** The backup files in StoragePaths.backupDir, sorted by name. */
    public static ArrayList<File> listPlaylistFiles() {
        ArrayList<File> result = new ArrayList<>();
        // listFiles returns null when the folder is missing or unreadable; that case yields an
        // empty list.
        File[] files = new File(StoragePaths.backupDir).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".playlist")) {
                    result.add(file);
                }
            }
        }
        // Files sort by full path, which within one folder means by name.
        Collections.sort(result);
        return result;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static void saveBitmapAsJpeg(Bitmap bitmap, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // JPEG at quality 90 of 100; a failure to open or write the file is printed and not
            // rethrown.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Saves the default "myplaylist" tile image in the thumbnail folder. */
    public static void copyDefaultPlaylistImage() {
        Context context = ChildVideoApp.getAppContext();
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_playlist);
        // Saved with no extension under the name "myplaylist", so showSavedThumbnail with that
        // name finds it.
        saveBitmapAsJpeg(bitmap, getStorageDir(context) + "myplaylist");
    }

    public static String getStringByColumn(Cursor cursor, String column) {
        // getColumnIndex gives -1 for an unknown column; both that and an SQL NULL come back as
        // "", so callers can test isEmpty without a null check.
        int index = cursor.getColumnIndex(column);
        String value = index < 0 ? null : cursor.getString(index);
        return value == null ? "" : value;
    }

    public static int getIntByColumn(Cursor cursor, String column) {
        return getIntSafe(cursor, cursor.getColumnIndex(column));
    }

    public static int getIntSafe(Cursor cursor, int index) {
        try {
            // Any exception from getInt, as for a bad index, becomes 0, so 0 is also what a failed
            // read returns.
            return cursor.getInt(index);
        } catch (Exception e) {
            return 0;
        }
    }

    public static int parseIntSafe(String value, int defaultValue) {
        try {
            // Null, blank or non-numeric text gives defaultValue: "12" gives 12, while "12a" and "
            // 12" both give the default, since parseInt does not trim.
            return Integer.parseInt(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static void sleep(long millis) {
        try {
            // An interrupt just ends the wait early; nothing is rethrown.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // ignored
        }
    }

    public static String getAppVersion(Context context) {
        try {
            // Any lookup failure returns an empty string.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    static NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) ChildVideoApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and both checks below test
        // for that.
        return cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        // The active network itself must be Wi-Fi; a connected mobile network returns false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static int getScreenWidth(Context context) {
        // In pixels, for the current orientation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static AdRequest buildAdRequest() {
        return new AdRequest();
    }
}
