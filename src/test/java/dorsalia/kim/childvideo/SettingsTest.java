/*
 * Checks the settings screen through its preference listeners: summaries, moving thumbnails
 * between app storage and the SD folder, the admin-mode switch, playlist backup and restore, and
 * behaviour without the storage permission. The storage permission is granted or denied on the
 * shadow application before the activity starts. Outcomes are read from the preferences, the
 * database and the files on disk.
 */
package dorsalia.kim.childvideo;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import dorsalia.kim.childvideo.util.AppSettings;
import dorsalia.kim.childvideo.util.AppUtils;
import dorsalia.kim.childvideo.util.StoragePaths;

import static dorsalia.kim.childvideo.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Sets WRITE_EXTERNAL_STORAGE on the shadow application, where the permission checks then see
     * it.
     */
    private static void storagePermission(boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    private static String summary(SettingsFragment fragment, String key) {
        // String.valueOf turns a null summary into the text null rather than throwing.
        return String.valueOf(fragment.findPreference(key).getSummary());
    }

    private static void click(SettingsFragment fragment, String key) {
        Preference pref = fragment.findPreference(key);
        // Calls the click listener directly in place of a tap on the row.
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
    }

    private static void setThumbnailOnSd(SettingsFragment fragment, boolean sd) throws Exception {
        CheckBoxPreference pref = (CheckBoxPreference) fragment.findPreference("prefThumbnail_SD");
        // Calling the change listener does not store the value, so the box is set by hand after
        // the listener accepts; the wait then lasts until the move's progress dialog closes.
        assertTrue(pref.getOnPreferenceChangeListener().onPreferenceChange(pref, sd));
        pref.setChecked(sd);
        waitFor(() -> !fragment.progressDialog.isShowing());
    }

    /** Summaries follow their values; the thumbnails move to the SD folder and back. */
    @Test
    public void summariesFollowValuesAndThumbnailsMoveBothWays() throws Exception {
        storagePermission(true);
        MainActivity activity = startMain();
        SettingsFragment fragment = openSettings(activity);
        assertEquals("내 재생목록을 사용합니다", summary(fragment, "prefUsePlayList"));
        ((CheckBoxPreference) fragment.findPreference("prefShuffle")).setChecked(true);
        assertEquals("무작위 재생", summary(fragment, "prefShuffle"));
        ((ListPreference) fragment.findPreference("prefListRefresh")).setValue("4");
        // List value 4 maps to the no-refresh summary.
        assertEquals("확인 안 함", summary(fragment, "prefListRefresh"));
        click(fragment, "prefNewChildVideo");
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        // The internal thumbnail folder is the app's data directory plus data/; Dy0Kd9Ux2Qc's
        // thumbnail is already there after launch.
        String dataDir = activity.getFilesDir().getParent() + "/data/";
        assertTrue(new File(dataDir + "Dy0Kd9Ux2Qc").exists());
        setThumbnailOnSd(fragment, true);
        assertEquals(StoragePaths.thumbnailDir, AppUtils.getStorageDir(activity));
        assertTrue(new File(StoragePaths.thumbnailDir + "Dy0Kd9Ux2Qc").exists());
        // The file is moved, not copied, so it is gone from the old folder.
        assertFalse(new File(dataDir + "Dy0Kd9Ux2Qc").exists());
        assertEquals("썸네일을 SD 카드에 저장", summary(fragment, "prefThumbnail_SD"));

        setThumbnailOnSd(fragment, false);
        // Turning the option off points storage back at the internal folder and moves the files
        // back.
        assertEquals(dataDir, AppUtils.getStorageDir(activity));
        assertTrue(new File(dataDir + "Dy0Kd9Ux2Qc").exists());
        assertFalse(new File(StoragePaths.thumbnailDir + "Dy0Kd9Ux2Qc").exists());
    }

    /** Twenty quick toggles of the network preference turn admin mode on and show its menu. */
    @Test
    public void quickNetworkTogglesTurnAdminModeOn() throws Exception {
        MainActivity activity = startMain();
        SettingsFragment fragment = openSettings(activity);
        CheckBoxPreference pref = (CheckBoxPreference) fragment.findPreference("prefPermitNetwork");
        // Twenty toggles in quick succession; the last one reports zero clicks left and switches
        // admin mode on.
        for (int i = 0; i < 20; i++) {
            pref.setChecked(!pref.isChecked());
        }
        assertTrue(AppSettings.isAdminMode());
        assertTrue(ShadowToast.showedToast("Admin 모드로 변경하려면 0번 더 클릭해야 합니다."));
        // The Admin item's visibility is set while the menu is created and prepared, so both calls
        // run on a fresh RoboMenu.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.Admin).isVisible());
    }

    /** Two playlists are backed up, changed, restored as they were, and my playlists opens. */
    @Test
    public void backupAndRestoreRoundTrip() throws Exception {
        storagePermission(true);
        MainActivity activity = startMain();
        // p1 gets two videos and order 0, and p2 gets one video and order 1, giving two playlists
        // and three video rows.
        insertPlaylist("p1", "첫째", 2, 0);
        insertPlaylist("p2", "둘째", 1, 1);
        // Fields are joined with | so that each row compares as one string, before and after the
        // round trip.
        String subSql = "select _scategory_id||'|'||_title||'|'||_sub_cnt||'|'||_order from SUBCATEGORY where _mcategory_id='myplaylist' order by _scategory_id;";
        String videoSql = "select _scategory_id||'|'||_video_id||'|'||_title||'|'||_order from VIDEOLIST where _mcategory_id='myplaylist' order by _scategory_id, _order;";
        ArrayList<String> subs = column(subSql), videos = column(videoSql);
        assertEquals(2, subs.size());
        assertEquals(3, videos.size());

        SettingsFragment fragment = openSettings(activity);
        // Existing backups are counted because the new file is expected at index before, after the
        // older ones.
        int before = AppUtils.listPlaylistFiles().size();
        click(fragment, "prefPlaylistBackup");
        assertEquals(before + 1, AppUtils.listPlaylistFiles().size());

        // Three changes for the restore to undo: p2 loses its video, p1 is renamed and p3 is
        // added.
        ChildVideoApp.getDbHelper().execSql("delete from VIDEOLIST where _scategory_id='p2';");
        ChildVideoApp.getDbHelper().execSql("update SUBCATEGORY set _title='바뀜' where _scategory_id='p1';");
        insertPlaylist("p3", "셋째", 1, 2);

        click(fragment, "prefPlaylistRestore");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The restore screen is started for a result with request code 100.
        assertEquals(100, started.requestCode);
        Intent intent = started.intent;
        assertEquals(RestoreMyPlaylistActivity.class.getName(), intent.getComponent().getClassName());
        // The restore activity is built by hand from the captured intent.
        RestoreMyPlaylistActivity restore = Robolectric.buildActivity(RestoreMyPlaylistActivity.class, intent).setup().get();
        restore.getListView().performItemClick(null, before, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(restore).getResultCode());
        assertTrue(restore.isFinishing());

        // Both tables match the snapshot exactly, so p3 is gone and p1 and p2 are as they were
        // backed up.
        assertEquals(subs, column(subSql));
        assertEquals(videos, column(videoSql));
        // The result is handed to the fragment directly, and the fragment then opens my playlists.
        fragment.onActivityResult(100, Activity.RESULT_OK, null);
        waitFor(() -> shown(activity, "myplaylist") != null);
    }

    /** Without the storage permission, backup asks for it and the thumbnails stay put. */
    @Test
    public void withoutPermissionBackupAsksForIt() throws Exception {
        storagePermission(false);
        MainActivity activity = startMain();
        SettingsFragment fragment = openSettings(activity);
        click(fragment, "prefPlaylistBackup");
        // Three looper rounds let the permission request go out.
        idle(300);
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        Preference pref = fragment.findPreference("prefThumbnail_SD");
        // Without the permission, the change listener refuses the move by returning false.
        assertFalse(pref.getOnPreferenceChangeListener().onPreferenceChange(pref, true));
    }

    /** A my-playlist sub-category with count videos. */
    private static void insertPlaylist(String id, String title, int count, int order) {
        // Values are bound; the count is stored as text, and each video gets vid plus the playlist
        // id plus its index as its id, such as vidp10, with _index 000, 001 and so on.
        ChildVideoApp.getDbHelper().execSql("insert into SUBCATEGORY(_mcategory_id, _scategory_id, _title, _sub_cnt, _order) values(?, ?, ?, ?, ?);",
                new Object[] { "myplaylist", id, title, String.valueOf(count), order });
        for (int i = 0; i < count; i++) {
            ChildVideoApp.getDbHelper().execSql("insert into VIDEOLIST(_mcategory_id, _scategory_id, _video_id, _title, _index, _duration, _order) values(?, ?, ?, ?, ?, ?, ?);",
                    new Object[] { "myplaylist", id, "vid" + id + i, title + i, "00" + i, "3:00", i });
        }
    }
}
