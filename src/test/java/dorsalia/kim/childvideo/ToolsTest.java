/*
 * Tests the menu tools of the main screen: search, auto-close, the admin screens and the weekly
 * notice. Each test starts MainActivity through AppTestSupport, then drives the next activity from
 * the intent Robolectric recorded. Results come back to MainActivity by calling onActivityResult
 * directly. Admin tests switch admin mode on before the start, because the Admin menu item's
 * visibility is set when the menu is prepared.
 */
package dorsalia.kim.childvideo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import dorsalia.kim.childvideo.util.AppSettings;

import static dorsalia.kim.childvideo.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    /**
     * A first start also launches the notice activity. Draining the started-activity queue leaves
     * it empty, so each test sees only the intents it triggers.
     */
    private static MainActivity startMainWithoutNotice() throws Exception {
        MainActivity main = startMain();
        while (shadowOf(main).getNextStartedActivity() != null) ; // the start's notice
        return main;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Whether MainActivity's menu, as prepared now, shows the Admin item. */
    private static boolean adminItemVisible(MainActivity main) {
        // A new RoboMenu is created and prepared on each call, so the result reflects the admin
        // mode at that moment and not an earlier menu.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.Admin).isVisible();
    }

    /** Opens AdminActivity through the Admin menu item, which admin mode shows. */
    private static AdminActivity openAdmin(MainActivity main) {
        assertTrue(adminItemVisible(main));
        shadowOf(main).clickMenuItem(R.id.Admin);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AdminActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, so the admin buttons are ready to click.
        return Robolectric.buildActivity(AdminActivity.class, intent).setup().get();
    }

    /** A word matching two sub-categories lists both, and the picked one opens its video list. */
    @Test
    public void searchOpensPickedCategory() throws Exception {
        MainActivity main = startMainWithoutNotice();
        shadowOf(main).clickMenuItem(R.id.myplaylist_search);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(100, started.requestCode);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started.intent).setup().get();
        ListView list = (ListView) search.findViewById(R.id.searchList);

        // With the text still empty, the search only shows a toast.
        search.findViewById(R.id.btnSearch).performClick();
        assertEquals("검색할 단어를 입력하세요.", ShadowToast.getTextOfLatestToast());

        // 동요 is also a main category's title: listed only while isSearchCategory is on.
        ((EditText) search.findViewById(R.id.searchText)).setText("동요");
        search.findViewById(R.id.btnSearch).performClick();
        // The word matches two sub-category titles. Once prefSearchCategory is set, the main
        // category with that title is listed too, giving 3.
        assertEquals(2, list.getAdapter().getCount());
        PreferenceManager.getDefaultSharedPreferences(search).edit().putBoolean("prefSearchCategory", true).commit();
        search.findViewById(R.id.btnSearch).performClick();
        assertEquals(3, list.getAdapter().getCount());

        list.performItemClick(null, 1, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        Intent data = shadowOf(search).getResultIntent();
        assertEquals(Arrays.asList("Dy0Kd9Ux2Qc", "SongNature1", "동요", "자연 동요"), Arrays.asList(data.getStringExtra("mcategory"),
                data.getStringExtra("scategory"), data.getStringExtra("mtitle"), data.getStringExtra("stitle")));

        // Robolectric does not route a finished activity's result back to its caller, so it is fed
        // in directly.
        main.onActivityResult(100, Activity.RESULT_OK, data);
        // The idle gives the fragment transaction that shows the video list time to run.
        idle(700);
        assertNotNull(shown(main, "VideoList"));
        assertEquals("자연 동요", main.getTitle().toString());
    }

    /** "off" cancels a set time; the shortest time closes the app when it runs out. */
    @Test
    public void autoCloseClosesAppUnlessOff() throws Exception {
        MainActivity main = startMainWithoutNotice();
        shadowOf(main).clickMenuItem(R.id.AutoClose);
        waitFor(() -> shown(main, "AutoClose") != null);
        View root = shown(main, "AutoClose").getView();
        ListView list = (ListView) root.findViewById(R.id.listAutoClose);

        // Row 1 sets the shortest time. The expected text is therefore now plus 10 minutes,
        // formatted as HH:mm.
        list.performItemClick(null, 1, 0);
        String at = new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() + 10 * 60000));
        assertEquals(at + "에 종료합니다.", text(root, R.id.txtAutoCloseTime));
        // Row 0 is off and cancels the time just set, so advancing the looper by 60 minutes does
        // not close the app.
        list.performItemClick(null, 0, 0);
        assertEquals("자동 종료를 사용하지 않습니다.", text(root, R.id.txtAutoCloseTime));
        ShadowLooper.idleMainLooper(60, TimeUnit.MINUTES);
        assertFalse(main.isFinishing());

        list.performItemClick(null, 1, 0);
        // Advancing the main looper by exactly the 10 set minutes runs the close. The later idle
        // lets its toast and finish happen.
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        idle(200);
        assertEquals("자동 종료 시간이 되어 앱을 종료합니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    /** After the Wi-Fi prompt, the check lists only the video whose id fails; normal mode hides Admin. */
    @Test
    public void adminChecksVideos() throws Exception {
        // Admin mode has to be on before the start, so the prepared menu shows Admin.
        AppSettings.setAdminMode(true);
        MainActivity main = startMainWithoutNotice();
        // A space in 'bad id' makes this the one video the check should fail. It goes into
        // SongAnimal1, whose title appears in the failure row.
        ChildVideoApp.getDbHelper().execSql("insert into VIDEOLIST(_mcategory_id, _scategory_id, _video_id, _title, _index, _duration)"
                + " values('Dy0Kd9Ux2Qc', 'SongAnimal1', 'bad id', '잘못된 영상', '009', '1:00');");
        AdminActivity admin = openAdmin(main);

        admin.findViewById(R.id.btnCheckVideo).performClick();
        // The button first asks about Wi-Fi, so nothing starts until the positive button is
        // pressed.
        assertNull(shadowOf(admin).getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent intent = shadowOf(admin).getNextStartedActivity();
        AdminCheckVideoActivity check = Robolectric.buildActivity(AdminCheckVideoActivity.class, intent).setup().get();
        // 11 is the 10 bundled videos plus the one inserted above.
        assertEquals(11, check.videos.size());
        waitFor(() -> check.loader == null); // released when every video is checked
        assertEquals(11, check.checked);
        ListView failed = (ListView) check.findViewById(R.id.listFailedVideo);
        assertEquals(1, failed.getAdapter().getCount());
        // A failure row reads as the video title, the sub-category title in parentheses, then the
        // video id.
        assertEquals("잘못된 영상 (동물 동요) bad id", failed.getAdapter().getItem(0));
        assertEquals("확인 11 / 11, 실패 1", text(check.getWindow().getDecorView(), R.id.txtCheckCount));

        // Switching back to normal mode hides Admin the next time the menu is prepared.
        admin.findViewById(R.id.btnChangeNormalMode).performClick();
        assertFalse(adminItemVisible(main));
    }

    /** data.txt becomes one file per category, a playlist per run of equal titles. */
    @Test
    public void adminCreatesInitData() throws Exception {
        AppSettings.setAdminMode(true);
        AdminActivity admin = openAdmin(startMainWithoutNotice());
        // Under Robolectric this is a path on the host's file system. The made flag records
        // whether /sdcard is removed afterwards.
        File sdcard = new File("/sdcard");
        boolean made = !sdcard.exists();
        File dir = new File(sdcard, "init_data");
        dir.mkdirs();
        // Each line is tab-separated: the output file name, the playlist title, then one video as
        // a JSON object with a trailing comma.
        try (FileWriter data = new FileWriter(new File(dir, "data.txt"))) {
            data.write("songs\tAnimal\t{\"id\":\"aNimal0Song\",\"title\":\"Bear\"},\n"
                    + "songs\tAnimal\t{\"id\":\"aNimal1Song\",\"title\":\"Rabbit\"},\n"
                    + "songs\tNature\t{\"id\":\"nAture0Song\",\"title\":\"Star\"},\n"
                    + "stories\tTales\t{\"id\":\"sTory0Video\",\"title\":\"Sun\"},\n");
        }
        try {
            admin.findViewById(R.id.btnCreateInitData).performClick();
            assertEquals("데이타 파일 생성완료", ShadowToast.getTextOfLatestToast());
            // Two Animal lines followed by a Nature line give two playlists. Each playlist's id is
            // its first video's id, for example aNimal0Song for Animal.
            JSONArray songs = new JSONObject(new String(Files.readAllBytes(new File(dir, "songs.json").toPath()), "UTF-8")).getJSONArray("list");
            assertEquals(2, songs.length());
            assertEquals("aNimal0Song", songs.getJSONObject(0).getString("id"));
            assertEquals("Animal", songs.getJSONObject(0).getString("title"));
            JSONArray animal = songs.getJSONObject(0).getJSONArray("list");
            assertEquals(2, animal.length());
            assertEquals("aNimal1Song", animal.getJSONObject(1).getString("id"));
            assertEquals("Nature", songs.getJSONObject(1).getString("title"));
            assertEquals("Star", songs.getJSONObject(1).getJSONArray("list").getJSONObject(0).getString("title"));
            JSONArray stories = new JSONObject(new String(Files.readAllBytes(new File(dir, "stories.json").toPath()), "UTF-8")).getJSONArray("list");
            assertEquals("sTory0Video", stories.getJSONObject(0).getJSONArray("list").getJSONObject(0).getString("id"));
        } finally {
            for (String name : new String[]{"data.txt", "songs.json", "stories.json"}) {
                new File(dir, name).delete();
            }
            // delete only removes an empty directory, so the three files are deleted first.
            dir.delete();
            if (made) {
                sdcard.delete();
            }
        }
    }

    /** A first start opens the notice; a second start within the week does not. */
    @Test
    public void noticeOpensOncePerWeek() throws Exception {
        MainActivity main = startMain();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), intent.getComponent().getClassName());
        NotificationActivity notice = Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
        // Opening the notice stamps the check time, which is why the second start within the week
        // opens nothing.
        assertTrue(System.currentTimeMillis() - AppSettings.getNotifiCheckTime() < 1000);
        notice.findViewById(R.id.btnNoticeClose).performClick();
        assertTrue(notice.isFinishing());

        MainActivity second = startMain();
        assertNull(shadowOf(second).getNextStartedActivity());
    }
}
