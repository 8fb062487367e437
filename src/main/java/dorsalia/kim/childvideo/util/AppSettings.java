/*
 * Reads and writes app preferences through static getters and setters on the default
 * SharedPreferences. Each call fetches the store again from the application context, so no
 * instance is held and ChildVideoApp's context must be available before the first call. Setters
 * use apply, which updates the in-memory values at once and writes to disk in the background.
 */
package dorsalia.kim.childvideo.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import dorsalia.kim.childvideo.ChildVideoApp;

/**
 * The default SharedPreferences, under the keys of res/xml/preferences.xml and the check times
 * that SettingsFragment's listener switches on. Defaults match the XML.
 */
public class AppSettings {

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(ChildVideoApp.getAppContext());
    }

    static String now() {
        // Zero-padded, with the largest unit first, so text order matches time order; a new
        // formatter is built on each call, using the default locale and time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public static boolean isFirstRun() {
        // Defaults to true, so a fresh install counts as a first run until markFirstRunDone is
        // called.
        return prefs().getBoolean("prefFirstRun", true);
    }

    public static void markFirstRunDone() {
        prefs().edit().putBoolean("prefFirstRun", false).apply();
    }

    public static boolean isAdminMode() {
        return prefs().getBoolean("prefAdminMode", false);
    }

    public static void setAdminMode(boolean admin) {
        prefs().edit().putBoolean("prefAdminMode", admin).apply();
    }

    public static long getNotifiCheckTime() {
        // 0 means no time has been stored yet.
        return prefs().getLong("prefNotifiCheckTime", 0);
    }

    public static void setNotifiCheckTime(long time) {
        prefs().edit().putLong("prefNotifiCheckTime", time).apply();
    }

    public static String getLocalVersion() {
        // An empty string when nothing has been stored.
        return prefs().getString("prefLocalVersion", "");
    }

    /** Schedule codes 0 to 4, as the list values of the preference. */
    public static int getListRefresh() {
        // The list preference stores its value as a string, so it is parsed here; a non-numeric
        // value throws NumberFormatException.
        return Integer.parseInt(prefs().getString("prefListRefresh", "1"));
    }

    public static String getListRefreshTime() {
        return prefs().getString("prefListRefreshTime", "");
    }

    public static void updateListRefreshTime() {
        prefs().edit().putString("prefListRefreshTime", now()).apply();
    }

    public static int getMarketVersion() {
        // Also stored as a string and parsed here, with "2" when nothing is stored.
        return Integer.parseInt(prefs().getString("prefMarketVersion", "2"));
    }

    public static String getMarketVersionCheckTime() {
        return prefs().getString("prefMarketVersionCheckTime", "");
    }

    public static void updateMarketVersionCheckTime() {
        prefs().edit().putString("prefMarketVersionCheckTime", now()).apply();
    }

    /** True when videos play only on Wi-Fi. */
    public static boolean isNetworkPermitted() {
        return prefs().getBoolean("prefPermitNetwork", false);
    }

    public static boolean isAutoLockScreen() {
        return prefs().getBoolean("prefAutoLockScreen", false);
    }

    public static boolean isShuffle() {
        return prefs().getBoolean("prefShuffle", false);
    }

    public static boolean isAutoReverse() {
        return prefs().getBoolean("prefAutoReverse", false);
    }

    public static boolean isSearchCategory() {
        return prefs().getBoolean("prefSearchCategory", false);
    }

    public static boolean isUsePlayList() {
        // Unlike the other switches this one defaults to true, so playlists are on for a new
        // install.
        return prefs().getBoolean("prefUsePlayList", true);
    }

    public static boolean isThumbnailOnSd() {
        return prefs().getBoolean("prefThumbnail_SD", false);
    }
}
