/*
 * Hosts the app's main screen, drives its startup sequence, and routes navigation between cached
 * fragments. onCreate posts message 333 to MainHandler, which polls until the database is open and
 * initialized. It then runs the version and list-refresh checks, queues any main-category
 * thumbnails missing from storage, and waits through message 444 for at most 30 seconds before
 * initMainScreen shows the first fragment and registers the broadcast receiver. Background syncers
 * report back through the same handler using what codes 0, 1 and 2. showFragment maps a tab number
 * to one cached fragment per key and pushes a back stack entry named by the title, which
 * onBackPressed and onPrepareOptionsMenu later read.
 */
package dorsalia.kim.childvideo;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import dorsalia.kim.childvideo.youtube.MainCategorySyncer;
import dorsalia.kim.childvideo.youtube.VersionChecker;
import dorsalia.kim.childvideo.youtube.VideoListSyncer;
import dorsalia.kim.childvideo.util.AppSettings;
import dorsalia.kim.childvideo.util.AppUtils;

import static dorsalia.kim.childvideo.util.AppUtils.fileExists;
import static dorsalia.kim.childvideo.util.AppUtils.getStorageDir;
import static dorsalia.kim.childvideo.util.AppUtils.logDebug;
import static dorsalia.kim.childvideo.util.AppUtils.logError;
import static dorsalia.kim.childvideo.util.AppUtils.logVerbose;
import static dorsalia.kim.childvideo.util.AppUtils.saveBitmapAsJpeg;
import static dorsalia.kim.childvideo.util.AppUtils.scaleBitmap;
import static dorsalia.kim.childvideo.util.AppUtils.showToast;
import static dorsalia.kim.childvideo.util.AppUtils.showTwoButtonDialog;
import static dorsalia.kim.childvideo.util.AppUtils.sleep;

/**
 * Receives category taps from fragments and both YouTube thumbnail callbacks; the thumbnail
 * callbacks are used only while startup fills in missing category images.
 */
public class MainActivity extends Activity
        implements OnCategorySelectedListener, YouTubeThumbnailLoader.OnThumbnailLoadedListener, YouTubeThumbnailView.OnInitializedListener {

    /**
     * Broadcast that shows a toast and finishes the activity; it is only handled after
     * initMainScreen registers the receiver.
     */
    public static String actionClose = "dorsalia.kim.childvideo.ACTION_MAIN_CLOSE";
    /**
     * Broadcast that finishes and sets restartOnDestroy, so onDestroy relaunches with this same
     * action; message 333 then sees it and sets updateRequested.
     */
    public static String actionListRefresh = "dorsalia.kim.childvideo.ACTION_MAIN_LISTREFRESH";
    /**
     * Broadcast that asks for write access to external storage, either directly or through a
     * dialog leading to the app's settings page.
     */
    public static String actionRequiredSdPerm = "dorsalia.kim.childvideo.ACTION_MAIN_REQUIRED_SD_PERM";


    /**
     * Replaced with a fresh instance in onCreate; all its messages run on the thread that created
     * it, which is the UI thread.
     */
    MainHandler handler = new MainHandler();
    /**
     * Set by onCreateDialog for ids 0 and 1, so it refers to whichever of the two was created
     * last; showDialog calls onCreateDialog only the first time an id is used.
     */
    ProgressDialog progressDialog;
    /**
     * Tab number last passed toward showFragment, 0 to 7; onBackPressed uses 5 and 6 to leave edit
     * mode first, and onResume reloads categories only for 0.
     */
    int currentTab = 0;
    /**
     * Holds one fragment per key so repeat visits reuse the same instance; clearBackStack empties
     * it so the next visit builds new ones.
     */
    Map<String, Fragment> fragmentCache = new HashMap<>();
    /**
     * Time of the last Back press on the root screen; a second press within 1200 ms finishes. It
     * starts at creation time, so a press within 1.2 s of creation finishes at once.
     */
    long lastBackPressTime = System.currentTimeMillis();

    MainReceiver receiver = new MainReceiver();

    /**
     * Read in onDestroy: true relaunches the activity with actionListRefresh instead of cleaning
     * up files and closing the database.
     */
    boolean restartOnDestroy = false;
    /**
     * True when launched with actionListRefresh; refreshVideoList then reads update.list or forces
     * a sync, and handleCategoryUpdate skips its confirmation.
     */
    boolean updateRequested = false;

    /**
     * Spinner shared by the 333 and 444 waits; null means none is showing, so each wait creates it
     * at most once.
     */
    ProgressDialog loadingDialog = null;
    /**
     * When non-null, setActionBarTitle writes here instead of to the activity title, and no menu
     * refresh follows.
     */
    TextView titleView;

    /**
     * IDs whose thumbnail file was missing and whose load has not yet finished; every success or
     * failure callback removes its ID, and message 444 waits while any remain.
     */
    TreeSet<String> pendingThumbnailIds = new TreeSet<>();
    /**
     * Loader for each thumbnail view, kept so message 444 can release them all when the wait ends.
     */
    private Map<YouTubeThumbnailView, YouTubeThumbnailLoader> thumbnailPlayers;
    /**
     * Holds the thumbnail views while they load; each callback removes its view once its ID leaves
     * the pending set.
     */
    LinearLayout thumbnailContainer = null;
    /**
     * Set in loadMainCategoryImages; message 444 stops waiting 30 seconds after this time.
     */
    private long loadStartTime;


    /**
     * Handles the three main-screen actions; initMainScreen registers it and onDestroy unregisters
     * it.
     */
    class MainReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts without an action are ignored.
            if (intent == null || action == null) {
                return;
            }
            logDebug("sjkim", String.format("MainReceiver onReceive : %s", action));
            if (action.equals(actionClose)) {
                showToast(context, getString(R.string.autoclose_terminate));
                finish();
            } else if (action.equals(actionListRefresh)) {
                // finish only schedules destruction, so setting the flag on the next line still
                // takes effect before onDestroy reads it.
                finish();
                restartOnDestroy = true;
            } else if (action.equals(actionRequiredSdPerm)) {
                // Nothing happens when write access is already granted.
                int grant = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (grant != PackageManager.PERMISSION_GRANTED) {
                    boolean bShowRationale = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    logDebug("sjkim", "shouldShowRequestPermissionRationale return[%s]", bShowRationale);
                    // When the system says no explanation is needed, the permission is requested
                    // directly with request code 128.
                    if (!bShowRationale) {
                        logDebug("sjkim", "--111");
                        // No explanation needed, we can request the permission.
                        requestPermissions(
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                128);
                        logDebug("sjkim", "--222");
                    } else {
                        // Otherwise a dialog explains the problem; OK opens the app details
                        // settings page and Cancel does nothing, since its runnable is null.
                        Runnable openSetting = new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                // The settings page opens in its own task and stays out of history
                                // and the recents list.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                startActivity(intent);
                            }
                        };

                        // The dialog body joins four string resources and renders them as HTML.
                        String message1 = getString(R.string.require_sd_permission);
                        String content = getString(R.string.howtouse);
                        String message2 = getString(R.string.setting_check, getString(R.string.app_name));
                        String message3 = getString(R.string.retry_action);
                        showTwoButtonDialog(MainActivity.this, getString(R.string.sd_permission_err_title),
                                Html.fromHtml(message1 + content + message2 + message3),
                                getString(R.string.btn_ok),
                                getString(R.string.btn_cancel),
                                openSetting,
                                null);

                    }
                }
            }
        }
    }

    /**
     * Pops back to and including the first entry, emptying the stack, then drops every cached
     * fragment. An empty stack leaves the cache untouched.
     */
    private void clearBackStack() {
        FragmentManager fm = getFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(
                    fm.getBackStackEntryAt(0).getId(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);

            fragmentCache.clear();
        }
    }


    /**
     * Tab numbers: 0 main categories, 1 subcategories, 2 video list, 3 settings, 4 auto close, 5
     * my playlist categories, 6 my playlist videos, 7 recently played. Each tab builds its
     * fragment on first use, replaces fragment_container, and pushes a back stack entry named by
     * data's title. Commits allow state loss so handler callbacks can navigate after state is
     * saved. An unknown tab changes nothing but the title. data must be non-null.
     */
    void showFragment(int currentTab, Map<String, String> data) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // A missing title gives a null back stack name and a null activity title.
        String title = data.get("title");

        switch (currentTab) {
            case 0: {
                if (!fragmentCache.containsKey("MainCategory")) {
                    fragmentCache.put("MainCategory", new MainCategoryFragment(this));
                }

                MainCategoryFragment fragment = (MainCategoryFragment) fragmentCache.get("MainCategory");
                ft.replace(R.id.fragment_container, fragment).addToBackStack(title);
                ft.commitAllowingStateLoss();
            }
            break;
            case 1: {
                if (!fragmentCache.containsKey("SubCategory")) {
                    fragmentCache.put("SubCategory", new SubCategoryFragment(this));
                }

                SubCategoryFragment fragment = (SubCategoryFragment) fragmentCache.get("SubCategory");
                // The category is set on the reused instance before the replace, so it shows the
                // new category rather than the last one.
                fragment.setCategory(data.get("mcategory"));

                ft.replace(R.id.fragment_container, fragment).addToBackStack(title);
                ft.commitAllowingStateLoss();
            }
            break;
            case 2: {
                if (!fragmentCache.containsKey("VideoList")) {
                    fragmentCache.put("VideoList", new VideoListFragment(this));
                }

                VideoListFragment fragment = (VideoListFragment) fragmentCache.get("VideoList");
                fragment.setCategory(data.get("mcategory"), data.get("scategory"));

                ft.replace(R.id.fragment_container, fragment).addToBackStack(title);
                ft.commitAllowingStateLoss();
                break;
            }
            case 3: {
                // Settings and AutoClose also go through setActionBarTitle, which refreshes the
                // menu so its own item is hidden.
                setActionBarTitle(getString(R.string.title_settings));
                if (!fragmentCache.containsKey("Setting")) {
                    fragmentCache.put("Setting", new SettingsFragment(this));
                }

                // Pops any entry with the same title and everything above it, so repeat visits do
                // not stack copies. Example: [App, Animals, Settings] pops Settings, then the
                // commit pushes it again.
                fm.popBackStackImmediate(title, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                ft.replace(R.id.fragment_container, fragmentCache.get("Setting")).addToBackStack(title);
                ft.commitAllowingStateLoss();
            }
            break;
            case 4: {
                setActionBarTitle(getString(R.string.title_autoclose));
                if (!fragmentCache.containsKey("AutoClose")) {
                    fragmentCache.put("AutoClose", new AutoCloseFragment(this));
                }

                fm.popBackStackImmediate(title, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                // The "AutoClose" tag lets this fragment be found by tag as well as from the
                // cache.
                ft.replace(R.id.fragment_container, fragmentCache.get("AutoClose"), "AutoClose").addToBackStack(title);
                ft.commitAllowingStateLoss();
                break;
            }
            case 5: {
                if (!fragmentCache.containsKey("myplaylist")) {
                    fragmentCache.put("myplaylist", new MyPlaylistCategoryFragment(this));
                }

                // My playlist is also deduplicated by title, the same way as Settings.
                fm.popBackStackImmediate(title, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                MyPlaylistCategoryFragment fragment = (MyPlaylistCategoryFragment) fragmentCache.get("myplaylist");
                fragment.setCategory(data.get("mcategory"));

                ft.replace(R.id.fragment_container, fragment).addToBackStack(title);
                ft.commitAllowingStateLoss();
                break;
            }
            case 6: {
                if (!fragmentCache.containsKey("myplaylist_video")) {
                    fragmentCache.put("myplaylist_video", new MyPlaylistVideoFragment(this));
                }

                MyPlaylistVideoFragment fragment = (MyPlaylistVideoFragment) fragmentCache.get("myplaylist_video");
                fragment.setCategory(data.get("mcategory"), data.get("scategory"));

                ft.replace(R.id.fragment_container, fragment).addToBackStack(title);
                ft.commitAllowingStateLoss();

                break;
            }
            case 7: {
                if (!fragmentCache.containsKey("recently_played_list")) {
                    fragmentCache.put("recently_played_list", new RecentPlaylistFragment(this));
                }

                ft.replace(R.id.fragment_container, fragmentCache.get("recently_played_list")).addToBackStack(title);
                ft.commitAllowingStateLoss();
                break;
            }
            default:
                break;
        }

        // super.setTitle sets the activity title directly, bypassing titleView;
        // onPrepareOptionsMenu compares against this value.
        super.setTitle(title);
        try {
            // The Up arrow follows the back stack count; the catch keeps a missing action bar from
            // breaking navigation.
            getActionBar().setDisplayHomeAsUpEnabled(getFragmentManager().getBackStackEntryCount() > 0);
        } catch (Exception ex) {
            logError("sjkim", "getActionBar() error!!!!");
        }
    }

    /**
     * Runs for a what 1, arg1 1 message whose bundle lists main category IDs needing new videos.
     * An empty list records the refresh time and reloads categories. Otherwise the download dialog
     * is shown and VideoListSyncer reports progress with what 2. Cancel only reloads, without
     * recording the refresh time.
     */
    void handleCategoryUpdate(final Message message) {
        // Taken now: the looper recycles the message before the dialog's button runs this.
        final Bundle bundle = message.getData();
        Runnable updateRunnable = new Runnable() {
            @Override
            public void run() {
                // Waits 200 ms before acting, on whichever thread runs this runnable.
                sleep(200);

                ArrayList<String> mcategories = bundle.getStringArrayList("mcategory");
                if (mcategories == null || mcategories.size() == 0) {
                    AppSettings.updateListRefreshTime();
                    MainCategoryFragment fragment = (MainCategoryFragment) fragmentCache.get("MainCategory");
                    if (fragment != null) {
                        fragment.loadCategories();
                    }
                } else {
                    // showDialog(1) goes through onCreateDialog, which sets progressDialog, so
                    // setMax has a dialog to act on. Example: 3 categories give max 3, and each
                    // arg1 from what 2 moves the bar.
                    showDialog(1);
                    progressDialog.setMax(mcategories.size());
                    progressDialog.setProgress(0);

                    // Result and progress messages come back through handler with what 2.
                    VideoListSyncer syncer = new VideoListSyncer(MainActivity.this, mcategories);
                    syncer.start(handler, 2);
                }
            }
        };

        Runnable cancelRunnable = new Runnable() {
            @Override
            public void run() {
                MainCategoryFragment fragment = (MainCategoryFragment) fragmentCache.get("MainCategory");
                if (fragment != null) {
                    fragment.loadCategories();
                }
            }
        };

        // An update that was already requested (launched with actionListRefresh) skips the
        // confirmation dialog. Every message that reaches here has arg1 == 1.
        if (updateRequested) {
            updateRunnable.run();
        } else {
            showTwoButtonDialog(MainActivity.this,
                    getString(R.string.confirm_update),
                    getString(R.string.confirm_update_videolist),
                    getString(R.string.btn_yes),
                    getString(R.string.btn_no),
                    updateRunnable,
                    cancelRunnable);
        }
    }

    // YouTubeThumbnailView.OnInitializedListener
    @Override
    public void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult result) {
        // A view that fails to start gives up its ID so the wait can end early. No file is saved,
        // so the next launch tries that ID again.
        String videoId = (String)view.getTag();
        pendingThumbnailIds.remove(videoId);

        thumbnailContainer.removeView(view);
    }

    // YouTubeThumbnailLoader.OnThumbnailLoadedListener
    @Override
    public void onThumbnailError(YouTubeThumbnailView view, YouTubeThumbnailLoader.ErrorReason errorReason) {
        // A failed thumbnail load is handled like a failed start: the ID leaves the pending set
        // and the view leaves the container.
        String videoId = (String)view.getTag();
        pendingThumbnailIds.remove(videoId);

        thumbnailContainer.removeView(view);
    }

    // YouTubeThumbnailView.OnInitializedListener
    @Override
    public void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader player) {
        // Registers for load results, keeps the loader for later release, shows a placeholder,
        // then requests the thumbnail for the ID stored in the view's tag.
        player.setOnThumbnailLoadedListener(MainActivity.this);
        this.thumbnailPlayers.put(view, player);

        view.setImageResource(R.drawable.loading_thumbnail);
        String videoId = (String)view.getTag();
        player.setVideo(videoId);
    }

    // YouTubeThumbnailLoader.OnThumbnailLoadedListener
    @Override
    public void onThumbnailLoaded(YouTubeThumbnailView view, String videoId) {
        try {
            // Takes the bitmap the loader put into the view, scales it to 192x108, and saves it as
            // a JPEG named by the ID. loadMainCategoryImages checks for that same file name. Any
            // exception is swallowed and the ID stays pending, so message 444 waits until its
            // 30-second limit.
            Drawable drawable = view.getDrawable();
            Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();

            // The ID is appended straight onto the storage dir, the same way
            // loadMainCategoryImages and onDestroy build paths.
            String videoFilePath = getStorageDir(this) + videoId;
            Bitmap thumbBitmap = scaleBitmap(bitmap, 192, 108);
            bitmap.recycle();

            saveBitmapAsJpeg(thumbBitmap, videoFilePath);
            thumbBitmap.recycle();

            // The ID is cleared only after the file is written, so message 444 never moves on
            // before the save.
            pendingThumbnailIds.remove(videoId);
            thumbnailContainer.removeView(view);
        } catch (Exception e) {
        }
    }


    /**
     * Writes the title to titleView if one exists; otherwise it sets the activity title and
     * schedules a menu rebuild.
     */
    void setActionBarTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        } else {
            super.setTitle(title);

            // After 100 ms, and only while the action bar is showing, the menu is rebuilt so that
            // onPrepareOptionsMenu compares against the new title.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActionBar().isShowing()) {
                        invalidateOptionsMenu();
                    }
                }
            }, 100);
        }
    }

    /**
     * Works out which tab to show. With a subcategory it is 2, or 6 for myplaylist. Without one,
     * myplaylist gives 5, recently_played_list gives 7, and any other category with exactly one
     * subcategory row jumps to 2 with a null subcategory. All else gives 1. mcategory must be
     * non-null.
     */
    @Override
    public void onCategorySelected(Map<String, String> data) {
        String mcategory = data.get("mcategory");
        String scategory = data.get("scategory");
        String title = data.get("title");

        setActionBarTitle(title);

        currentTab = 1;
        if (scategory != null) {
            currentTab = 2;
            if (mcategory.equals("myplaylist")) {
                currentTab = 6;
            }
        } else {
            if (mcategory.equals("myplaylist")) {
                currentTab = 5;
            } else if (mcategory.equals("recently_played_list")) {
                currentTab = 7;
            } else {
                // Single quotes are doubled so the ID stays inside the SQL string literal; for
                // example a'b becomes a''b.
                String query = String.format("select count(_ID) as cnt from %s where %s='%s';",
                        "SUBCATEGORY",
                        "_mcategory_id", mcategory.replace("'", "''"));

                Cursor cursor = ChildVideoApp.getDbHelper().query(query);
                // Zero rows, or two or more, leave the tab at 1.
                if (cursor.moveToNext() && cursor.getInt(0) == 1) {
                    currentTab = 2;
                }
                cursor.close();
            }
        }

        showFragment(currentTab, data);
        logDebug("sjkim", "onCategorySelected mcategory[%s], title[%s]", mcategory, title);
    }

    /**
     * Chooses whether to ask VersionChecker about a newer release, using the market-version
     * setting: 0 always checks, 4 never does, 1 checks after a day, 2 after a week, 3 when the
     * calendar month or year has changed, and any other value always checks.
     */
    void checkAppVersion() {
        int marketVersion = AppSettings.getMarketVersion();
        boolean check = false;

        if (marketVersion == 0) {
            check = true;
        } else if (marketVersion == 4) {
            check = false;
        } else {
            String lastCheck = AppSettings.getMarketVersionCheckTime();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date d;
            try {
                d = format.parse(lastCheck);
            } catch (ParseException e) {
                e.printStackTrace();
                // If the stored time cannot be parsed, a fixed past date is used, so every
                // interval case leads to a check.
                d = new Date(2016 - 1900, 1, 1);
            }
            long current = System.currentTimeMillis();
            // Example for setting 1: a check 20 hours ago gives 72,000,000 ms, which is under
            // 86,400,000, so no check.
            long diff = current - d.getTime();

            switch (marketVersion) {
                case 1: // 1일 이상
                    if (diff < (1000 * 60 * 60 * 24)) { // no
                        check = false;
                    } else { // yes
                        check = true;
                    }
                    break;
                case 2: // 1주 이상
                    if (diff < (1000 * 60 * 60 * 24 * 7)) { // no
                        check = false;
                    } else { // yes
                        check = true;
                    }
                    break;
                case 3:
                    Date c = new Date(current);
                    // Compares year and month in local time, so a check on the last day of a month
                    // is followed by another on the next day.
                    if (d.getYear() == c.getYear() && d.getMonth() == c.getMonth()) { // no
                        check = false;
                    } else {
                        check = true;
                    }
                    break;
                default: // 항상
                    check = true;
                    break;
            }
        }

        if (check) {
            // VersionChecker replies through handler with what 0.
            VersionChecker checker = new VersionChecker(MainActivity.this);
            checker.start(handler, 0);
        }
    }

    /**
     * When updateRequested is set and update.list exists, each line is read as a main category ID
     * and a what 1, arg1 1 message is posted; handleCategoryUpdate then syncs without asking, and
     * the return skips the scheduled check. Otherwise the list-refresh setting decides, with the
     * same scheme as checkAppVersion, whether to show dialog 0 and start MainCategorySyncer.
     */
    void refreshVideoList() {
        if (updateRequested) {
            String target = getStorageDir(this) + "update.list";
            File file = new File(target);
            if (file.exists()) {
                ArrayList<String> categories = new ArrayList<>();

                FileReader fr = null;
                BufferedReader br = null;
                try {
                    fr = new FileReader(file);
                    br = new BufferedReader(fr);
                    String category;
                    // An empty file yields an empty list, which handleCategoryUpdate treats as
                    // nothing to download.
                    while ((category = br.readLine()) != null) {
                        categories.add(category);
                    }

                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    message.what = 1;
                    message.arg1 = 1;
                    bundle.putStringArrayList("mcategory", categories);
                    message.setData(bundle);

                    if (handler != null) {
                        handler.sendMessage(message);
                    }
                    return;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (fr != null) {
                        try {
                            fr.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // finally runs on the return path too, so update.list is used once whether the
                    // read succeeds or fails.
                    file.delete();
                }
            }
        }

        boolean check = false;
        // A requested update with no readable update.list falls back to a full check.
        if (updateRequested) {
            check = true;
        } else {
            int refresh = AppSettings.getListRefresh();
            if (refresh == 0) {
                check = true;
            } else if (refresh == 4) {
                check = false;
            } else {
                String lastCheck = AppSettings.getListRefreshTime();
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date d;
                try {
                    d = format.parse(lastCheck);
                } catch (ParseException e) {
                    e.printStackTrace();
                    d = new Date(2016 - 1900, 1, 1);
                }
                long current = System.currentTimeMillis();
                long diff = current - d.getTime();

                switch (refresh) {
                    case 1: // 1일 이상
                        if (diff < (1000 * 60 * 60 * 24)) { // no
                            check = false;
                        } else { // yes
                            check = true;
                        }
                        break;
                    case 2: // 1주 이상
                        // Example for setting 2: a refresh 3 days ago gives 259,200,000 ms, under
                        // 604,800,000, so it is skipped.
                        if (diff < (1000 * 60 * 60 * 24 * 7)) { // no
                            check = false;
                        } else { // yes
                            check = true;
                        }
                        break;
                    case 3:
                        Date c = new Date(current);
                        if (d.getYear() == c.getYear() && d.getMonth() == c.getMonth()) { // no
                            check = false;
                        } else {
                            check = true;
                        }
                        break;
                    default: // 항상
                        check = true;
                        break;
                }
            }
        }

        if (check) {
            showDialog(0);

            // MainCategorySyncer replies through handler with what 1.
            MainCategorySyncer syncer = new MainCategorySyncer(MainActivity.this);
            syncer.start(handler, 1);
        }
    }

    void showAppUpdateDialog() {
        Runnable updateRunnable = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(String.format("market://details?id=%s", getPackageName())));
                startActivity(intent);
            }
        };
        showTwoButtonDialog( MainActivity.this,
                getString(R.string.confirm_app_update),
                Html.fromHtml(getString(R.string.newversion)),
                getString(R.string.btn_ok),
                getString(R.string.btn_next),
                updateRunnable, null);
    }

    /**
     * Message codes: 333 startup wait, 444 thumbnail wait, 666 notice check, 0 version result, 1
     * main category sync result, 2 video list progress, 3 navigation request carried in a bundle.
     */
    class MainHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 333: {
                    // Both checks must pass before startup continues.
                    if (!ChildVideoApp.getDbHelper().isOpen() || !ChildVideoApp.getDbHelper().isInitialized()) {
                        // Show the upgrade notice and retry until the database is open and seeded
                        if (loadingDialog == null) {
                            loadingDialog = ProgressDialog.show(MainActivity.this,
                                    getString(R.string.upgrading_db_title),
                                    getString(R.string.upgrading_db),
                                    true, // indeterminate
                                    false); // cancelable
                        }
                        logDebug("sjkim", "db가 오픈되기 전이라서 시작 프로세스가 연기됨.");

                        // Polls every 100 ms; the spinner is created on the first pass and reused
                        // on later ones.
                        handler.sendEmptyMessageDelayed(333, 100);
                        break;
                    }

                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }

                    try {
                        // A launch intent with no action throws here; the catch leaves
                        // updateRequested false.
                        String action = getIntent().getAction();
                        if (action.equals(actionListRefresh)) {
                            updateRequested = true;
                        }
                    } catch (Exception e) {
                        // doNothing
                    }

                    // On the first run the version and refresh checks are skipped, and only the
                    // first-run mark is written.
                    if (AppSettings.isFirstRun()) {
                        AppSettings.markFirstRunDone();
                    } else {
                        checkAppVersion();
                        refreshVideoList();
                    }

                    // Any pending thumbnails delay the main screen until message 444 finishes
                    // waiting; with none, the screen shows at once.
                    loadMainCategoryImages();
                    if (!pendingThumbnailIds.isEmpty()) {
                        handler.sendEmptyMessage(444);
                        break;
                    }

                    initMainScreen();
                }
                break;
                case 444: {
                    // Integer division: 29,999 ms gives 29, so waiting goes on, while 30,000 ms
                    // gives 30 and ends it. Each retry comes 200 ms later.
                    if (!pendingThumbnailIds.isEmpty() && (System.currentTimeMillis() - loadStartTime) / 1000 < 30) {
                        if (loadingDialog == null) {
                            loadingDialog = ProgressDialog.show(MainActivity.this,
                                    getString(R.string.main_image_downloading_title),
                                    getString(R.string.main_image_downloading),
                                    true, // indeterminate
                                    false); // cancelable
                        }

                        handler.sendEmptyMessageDelayed(444, 200);
                    } else {
                        // Every loader is released, finished or not; thumbnailPlayers was set by
                        // loadMainCategoryImages before any 444 was sent.
                        Iterator<YouTubeThumbnailLoader> itr = thumbnailPlayers.values().iterator();
                        while (itr.hasNext()) {
                            itr.next().release();
                        }

                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }

                        initMainScreen();
                    }
                }
                break;
                case 0: {
                    // An arg1 of 1 opens the update prompt; other values do nothing.
                    if (msg.arg1 == 1) {
                        showAppUpdateDialog();
                    }
                }
                break;
                case 1:
                    // Closes the spinner that refreshVideoList opened as dialog 0.
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    // arg1 1 means categories need updating and 0 means none do, so only the time
                    // is recorded. Any other value leaves the time unchanged, so the next start
                    // checks again.
                    if (msg.arg1 == 1) {
                        // 업데이트 목록 있음.
                        handleCategoryUpdate(msg);
                    } else if (msg.arg1 == 0) {
                        // 업데이트 없음.
                        AppSettings.updateListRefreshTime();
                    }
                    break;
                case 2:
                    logDebug("sjkim", "handleMessage what[%d] arg1[%d]", msg.what, msg.arg1);
                    // -1: sync failed
                    if (msg.arg1 == -1) {
                        // Recording the time even on failure puts off the retry until the next
                        // interval.
                        AppSettings.updateListRefreshTime();

                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        MainCategoryFragment fragment = (MainCategoryFragment) fragmentCache.get("MainCategory");
                        if (fragment != null) {
                            fragment.loadCategories();
                        }
                    }

                    // 9999: progress message update
                    if (msg.arg1 == 9999) {
                        // The catch keeps a missing dialog from breaking progress reports.
                        try {
                            Bundle data = msg.getData();
                            String mcategoryname = data.getString("msg");
                            progressDialog.setMessage(getString(R.string.download_videolist2, mcategoryname));
                        } catch (Exception e) {
                            // ignored
                        }
                    } else if (msg.arg1 > 0) {
                        // A positive arg1 other than 9999 is the number of categories done, shown
                        // against the max set in handleCategoryUpdate.
                        progressDialog.setProgress(msg.arg1);
                    }

                    break;
                case 3: {
                    // current_tab must be a numeric string, or parseInt throws. The currentTab
                    // field is not changed here.
                    Bundle bundle = msg.getData();
                    String mcategory = bundle.getString("mcategory");
                    String scategory = bundle.getString("scategory");
                    String current_tab = bundle.getString("current_tab");
                    String title = bundle.getString("title");

                    Map<String, String> data = new HashMap<>();
                    data.put("mcategory", mcategory);
                    data.put("scategory", scategory);
                    data.put("title", title);

                    showFragment(Integer.parseInt(current_tab), data);
                    break;
                }
                case 666: { // Show notices when the last check is older than a week
                    // 604,800,000 ms is 7 × 24 × 3600 × 1000.
                    long current = System.currentTimeMillis();
                    long lastCheck = AppSettings.getNotifiCheckTime();
                    if ((current - lastCheck) > 604800000L) {
                        startActivity(new Intent(MainActivity.this, NotificationActivity.class));
                    }
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows the current tab, which is 0 at startup, titled with the app name, then registers the
     * receiver, so broadcasts are handled only once startup has finished. It also gives the action
     * bar title view a click listener that does nothing, and copies the default playlist image if
     * the "myplaylist" file is missing.
     */
    void initMainScreen() {
        Map<String, String> data = new HashMap<>();
        data.put("title", getString(R.string.app_name));
        showFragment(currentTab, data);

        IntentFilter filter = new IntentFilter();
        filter.addAction(actionClose);
        filter.addAction(actionListRefresh);
        filter.addAction(MainActivity.actionRequiredSdPerm);
        // onDestroy unregisters this inside a try, since destruction can come before this line
        // ever runs.
        registerReceiver(receiver, filter);


        View view = null;
        try {
            view = ViewTools.findActionBarTitle(getWindow().getDecorView());
        } catch (Exception e) {
            // can be exception
        }
        Log.e("sjkim", String.format("MainActivity ViewTools.findActionBarTitle(getWindow().getDecorView() view=[%s]", view != null ? view.toString() : "null"));
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }


        // onDestroy's file cleanup spares this "myplaylist" file.
        String myPlaylistPath = AppUtils.getStorageDir(MainActivity.this) + "myplaylist";
        if (!AppUtils.fileExists(myPlaylistPath)) {
            AppUtils.copyDefaultPlaylistImage();
        }
    }

    void loadMainCategoryImages() {
        // Resets the timer and loader map and builds a new container for this round.
        loadStartTime = System.currentTimeMillis();
        thumbnailPlayers = new HashMap<>();

        String mcategoryQuery = String.format("select %s, %s from %s;", "_mcategory_id", "_thumbnail", "MAINCATEGORY");
        thumbnailContainer = new LinearLayout(this);

        Cursor cursor = ChildVideoApp.getDbHelper().query(mcategoryQuery);
        String externalStorageDir = AppUtils.getStorageDir(this);

        while (cursor.moveToNext()) {
            String thumbId = AppUtils.getStringByColumn(cursor, "_thumbnail");
            // An empty _thumbnail falls back to the category ID as the thumbnail ID.
            if (thumbId.isEmpty()) {
                thumbId = AppUtils.getStringByColumn(cursor, "_mcategory_id");
            }

            if (!fileExists(externalStorageDir + thumbId)) {
                logDebug("sjkim", "downloadMainCategoryImage[%s]", thumbId);
                // Rows that share an ID add one entry but two views; whichever view finishes first
                // clears the entry.
                pendingThumbnailIds.add(thumbId);

                YouTubeThumbnailView playerView = new YouTubeThumbnailView(this);
                playerView.setTag(thumbId);
                // Starts asynchronously; results arrive in onInitializationSuccess or
                // onInitializationFailure.
                playerView.initialize("YOUR_YOUTUBE_API_KEY", this);

                thumbnailContainer.addView(playerView);
            }
        }
        cursor.close();

        // Posted after the loop, so the notice check runs whether or not any thumbnails are
        // pending.
        handler.sendEmptyMessage(666);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 0 is the spinner shown while checking the list, and id 1 the horizontal bar used
        // while downloading. Touching outside closes neither, and other ids return null.
        switch (id) {
            case 0: {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.check_videolist));
                progressDialog.setCanceledOnTouchOutside(false);

                return progressDialog;
            }
            case 1: {
                progressDialog = new ProgressDialog(this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage(getString(R.string.download_videolist));
                progressDialog.setCanceledOnTouchOutside(false);

                return progressDialog;
            }
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 100 comes from the search menu item.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                // Rebuilds navigation from the root: it empties the stack, shows the main
                // categories, then opens the chosen main category as tab 1 or 5. If a subcategory
                // was chosen, tab 2 or 6 follows 500 ms later under the subcategory title. data
                // and its mcategory must be non-null on success.
                clearBackStack();

                Map<String, String> params = new HashMap<>();
                params.put("title", getString(R.string.app_name));
                showFragment(0, params);

                String mcategory = data.getStringExtra("mcategory");
                String scategory = data.getStringExtra("scategory");
                String title = data.getStringExtra("mtitle");
                final String subTitle = data.getStringExtra("stitle");

                // params2 carries scategory into the first showFragment too; the delayed step only
                // changes its title.
                final Map<String, String> params2 = new HashMap<>();
                params2.put("mcategory", mcategory);
                params2.put("title", title);
                if (scategory != null) {
                    params2.put("scategory", scategory);
                }

                if (mcategory.equals("myplaylist")) {
                    currentTab = 5;

                    if (scategory != null) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                currentTab = 6;
                                params2.put("title", subTitle);

                                try {
                                    // The catch lets a delayed navigation fail quietly if it runs
                                    // when it can no longer commit.
                                    showFragment(currentTab, params2);
                                } catch (Exception e) {
                                    // ignore
                                }
                            }
                        }, 500);
                    }
                } else {
                    currentTab = 1;

                    if (scategory != null) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                currentTab = 2;
                                params2.put("title", subTitle);

                                try {
                                    showFragment(currentTab, params2);
                                } catch (Exception e) {
                                    // ignore
                                }
                            }
                        }, 500);
                    }
                }

                // Runs before either delayed runnable, so the main category screen is pushed
                // first.
                showFragment(currentTab, params2);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // In the playlist screens, Back first leaves edit mode and pops nothing.
        if (currentTab == 6) {
            MyPlaylistVideoFragment fragment = (MyPlaylistVideoFragment) fragmentCache.get("myplaylist_video");
            if (fragment != null && fragment.editMode) {
                fragment.setEditMode(false);
                return;
            }
        } else if (currentTab == 5) {
            MyPlaylistCategoryFragment fragment = (MyPlaylistCategoryFragment) fragmentCache.get("myplaylist");
            if (fragment != null && fragment.editMode) {
                fragment.setEditMode(false);
                return;
            }
        }

        FragmentManager fm = getFragmentManager();
        // Example: [App, Animals, Cats] pops Cats and leaves count 2, so the title becomes Animals
        // and Up stays on. Only a count of 1 resets currentTab; on other counts it keeps its old
        // value.
        if (fm.getBackStackEntryCount() > 1) {
            fm.popBackStackImmediate();

            int count = fm.getBackStackEntryCount();
            if (count == 1) {
                // back on the main category screen
                currentTab = 0;
            }
            // count is at least 1 here, since more than one entry existed before the pop.
            FragmentManager.BackStackEntry me = fm.getBackStackEntryAt(count-1);

            String title = me.getName();
            setActionBarTitle(title);
            getActionBar().setDisplayHomeAsUpEnabled(count > 1);
        } else {
            // With one entry or none, the default handling takes over and the Up arrow is turned
            // off.
            super.onBackPressed();
            getActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Makes sure the storage directory exists before startup; a failure is only logged.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        AppUtils.logDebugEnable = false;
        String mainPath = getStorageDir(this);

        File dir = new File(mainPath);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                logError("sjkim", "ERROR: Creation of directory %s", mainPath);
            } else {
                logVerbose("sjkim", "Created directory %s", mainPath);
            }
        } else {
            logVerbose("sjkim", "directory exists!! [%s]", mainPath);
        }

        logDebug("sjkim", "MyHandler 333 - 화면 초기화");
        // The real startup work waits for message 333, so onCreate returns without waiting on the
        // database.
        handler = new MainHandler();
        handler.sendEmptyMessage(333);

        logDebug("sjkim", "MainActivity.onCreate");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // When the action bar is showing, the search and settings items show their text. Any
        // exception, such as a missing action bar or item, is printed and the menu is still built.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);

        try {
            ActionBar actionBar = getActionBar();
            boolean b1 = actionBar.isHideOnContentScrollEnabled();
            boolean b2 = actionBar.isShowing();
            if(b2) {
                MenuItem mi = menu.findItem(R.id.myplaylist_search);
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);

                MenuItem mi2 = menu.findItem(R.id.menu_setting);
                mi2.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
            logDebug("sjkim", "2 ------------------ b1:%s, b2:%s", b1, b2);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Items are hidden by comparing with the activity title: settings and auto close are
        // hidden on their own screens, EditList shows only with exactly one back stack entry, and
        // Admin only in admin mode.
        String currentTitle = getTitle().toString();

        MenuItem item1 = menu.findItem(R.id.menu_setting);
        if (item1 != null) {
            item1.setVisible(!currentTitle.equals(getString(R.string.title_settings)));
        }

        MenuItem item2 = menu.findItem(R.id.AutoClose);
        if (item2 != null) {
            item2.setVisible(!currentTitle.equals(getString(R.string.title_autoclose)));
        }

        MenuItem item3 = menu.findItem(R.id.EditList);
        FragmentManager fm = getFragmentManager();
        int count = fm.getBackStackEntryCount();

        if (item3 != null) {
            item3.setVisible(count == 1);
        }

        MenuItem item4 = menu.findItem(R.id.Admin);
        if (item4 != null) {
            item4.setVisible(AppSettings.isAdminMode());
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        String mainPath = getStorageDir(this);

        try {
            // Throws if the receiver was never registered; the catch covers destruction that comes
            // before initMainScreen.
            unregisterReceiver(receiver);
        } catch (Exception ex) {
            // ignored
        }

        logDebug("sjkim", "MainActivity onDestroy()!!!!");

        AutoCloseFragment.cancelShutdown();

        super.onDestroy();

        // The restart path opens a new task that clears this one and skips the file cleanup and
        // the database close.
        if (restartOnDestroy) {
            Intent intent = new Intent(MainActivity.this, MainActivity.class);
            intent.setAction(actionListRefresh);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            logDebug("sjkim", "startActivity called!!");
            startActivity(intent);
        } else {
            // Otherwise it deletes every plain file in the storage dir whose name is neither a
            // video ID nor "myplaylist", then closes the database. Category thumbnails saved by
            // onThumbnailLoaded stay only if their name is also a video ID.
            String query = String.format("select distinct %s from %s;", "_video_id", "VIDEOLIST");

            Cursor cursor = ChildVideoApp.getDbHelper().query(query);
            TreeSet<String> videoIds = new TreeSet<>();
            while (cursor.moveToNext()) {
                String videoId = AppUtils.getStringByColumn(cursor, "_video_id");
                videoIds.add(videoId);
            }
            cursor.close();

            File folder = new File(mainPath);
            File[] listOfFiles = folder.listFiles();

            if (listOfFiles != null) {
                for (File file : listOfFiles) {
                    if (file.isFile() && !videoIds.contains(file.getName()) && !file.getName().equals("myplaylist")) {
                        String filePath = mainPath + file.getName();
                        File delFile = new File(filePath);
                        boolean deleted = false;
                        try {
                            deleted = delFile.delete();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        logDebug("sjkim",  "file delete [%s] [%s]", filePath, deleted);
                    }
                }
            }

            ChildVideoApp.getDbHelper().close();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With exactly one entry, Back must be pressed twice within 1200 ms. Example: presses at t
        // and t+800 ms finish; a press at t+1500 ms shows the toast again and restarts the timer.
        int count = getFragmentManager().getBackStackEntryCount();
        if (count > 1 || keyCode != KeyEvent.KEYCODE_BACK) {
            // With more than one entry, and for any key but Back, the key goes to the default
            // handling, which calls onBackPressed for Back.
            return super.onKeyDown(keyCode, event);
        } else if(count == 1) {
            if ((System.currentTimeMillis() - lastBackPressTime) <= 1200) {
                finish();
            } else {
                lastBackPressTime = System.currentTimeMillis();
                showToast(this, getString(R.string.pressbackbuttontwo));
            }

            return true;
        } else {
            // An empty back stack closes the activity on Back.
            finish();
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Map<String, String> params;

        // Home acts as Back, search opens SearchActivity for request 100, settings and auto close
        // open tabs 3 and 4, and share sends a text chooser. Unhandled items return false.
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            case R.id.myplaylist_search: {
                Intent intent = new Intent(this, SearchActivity.class);
                startActivityForResult(intent, 100);
                return true;
            }
            case R.id.menu_setting: {
                currentTab = 3;

                params = new HashMap<>();
                params.put("title", getString(R.string.title_settings));
                showFragment(currentTab, params);
                return true;
            }
            case R.id.AutoClose: {
                currentTab = 4;

                params = new HashMap<>();
                params.put("title", getString(R.string.title_autoclose));
                showFragment(currentTab, params);
                return true;
            }
            case R.id.EditList: {
                // Assumes the main category fragment is cached; onPrepareOptionsMenu shows this
                // item only when the back stack holds a single entry.
                MainCategoryFragment fragment = (MainCategoryFragment) fragmentCache.get("MainCategory");
                fragment.openEditCategory();

                return true;
            }
            case R.id.shareapp: {
                String appname = getString(R.string.app_name);
                String packname = getPackageName();

                String msg1 = getString(R.string.appshare_msg1, appname);
                String msg2 = getString(R.string.appshare_msg2, packname);
                String shareMessage = msg1 + msg2;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.appshare_good));
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                intent.setType("text/plain");

                startActivity(Intent.createChooser(intent, getString(R.string.appshare_tofriend)));
                return true;
            }
            case R.id.Admin: {
                Intent intent = new Intent(this, AdminActivity.class);
                startActivity(intent);
                return true;
            }
        }

        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Categories are reloaded only on tab 0 and only once the fragment exists; the first
        // resume finds the cache empty because startup runs through the handler.
        MainCategoryFragment frag = (MainCategoryFragment)fragmentCache.get("MainCategory");
        if (frag != null) {
            if (currentTab == 0) {
                frag.loadCategories();
            }
        }

        logDebug("sjkim", "MainActivity::onResume()!!!!!");
    }

    @Override
    protected void onPause() {
        // Only logs; nothing else is saved or stopped here.
        logDebug("sjkim", "MainActivity::onPause()!!!!!");
        super.onPause();
    }
}
