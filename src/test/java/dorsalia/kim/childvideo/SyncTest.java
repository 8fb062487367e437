/*
 * Tests the start-up version check and the list sync. A local HttpServer serves the files under
 * stubs/listserver, and a JVM-wide https handler answers for play.google.com. Static flags, read
 * inside that handler, decide per test whether the store answers and which list file comes back
 * corrupted. The tearDown method resets those flags and stops the server between tests. Each test
 * calls start, which marks the first run done and sets prefListRefresh before launching
 * MainActivity. The tests then confirm dialogs by their message text and assert on the database
 * and the grid.
 */
package dorsalia.kim.childvideo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.Html;
import android.widget.GridView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import dorsalia.kim.childvideo.util.AppSettings;
import dorsalia.kim.childvideo.util.AppUtils;

import static dorsalia.kim.childvideo.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Sync with the list server in stubs/listserver, and the version check against the store. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /** Whether the stand-in store page answers (version 2.0) or the connection fails. */
    static boolean storeAnswers;
    /**
     * URL.setURLStreamHandlerFactory may be called only once per JVM; a second call throws an
     * Error. This flag therefore persists across tests and is never reset.
     */
    static boolean storeInstalled;
    /** A list file the server answers with a version that is not text, or null. */
    static String badFile;
    /**
     * A JUnit instance is created per test, so this stays null in tests that never call serveList.
     */
    HttpServer server;

    @After
    public void tearDown() {
        // These are static, so without this reset a value set by one test would leak into the next
        // test in the same JVM.
        storeAnswers = false;
        badFile = null;
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves the files of stubs/listserver on 127.0.0.1:8765, as R.string.root expects. */
    private void serveList() throws IOException {
        // The server binds the fixed address and port the app's list URL points at; a backlog of 0
        // means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            // The request path is appended to stubs/listserver, resolved against the working
            // directory. For example, /songs.json maps to stubs/listserver/songs.json.
            File file = new File("stubs/listserver", exchange.getRequestURI().getPath());
            if (file.isFile()) {
                // A file whose name equals badFile is answered with a JSON whose ver is a number,
                // with an empty list, instead of the file's contents.
                byte[] body = file.getName().equals(badFile) ? "{\"ver\": 20260601, \"list\": []}".getBytes()
                        : Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            // Closing the exchange ends the response; without it the client would wait for more
            // data.
            exchange.close();
        });
        server.start();
    }

    /** Answers https for play.google.com (once per JVM); everything else goes to the JDK's handlers. */
    private static void installStore() throws IOException {
        if (storeInstalled) {
            return;
        }
        storeInstalled = true;
        // This URL is built before the factory is installed, so it keeps the JDK's own https
        // handler.
        final URL https = new URL("https://play.google.com/");
        // Returning null for every other protocol lets the JDK use its default handlers for them.
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                if (!u.getHost().equals("play.google.com")) {
                    // When the spec has the same protocol as the context, the URL constructor
                    // reuses the context's handler. Other https hosts therefore go through the JDK
                    // handler instead of back into this factory.
                    return new URL(https, u.toString()).openConnection();
                }
                // This in-memory connection never touches the network; connect and disconnect do
                // nothing.
                return new HttpURLConnection(u) {
                    public void connect() {
                    }

                    public void disconnect() {
                    }

                    public boolean usingProxy() {
                        return false;
                    }

                    // When storeAnswers is false, reading the status fails as a broken connection
                    // would, which drives the app's error path.
                    public int getResponseCode() throws IOException {
                        if (!storeAnswers) {
                            throw new IOException("no store");
                        }
                        // Android sends a connection with output as a POST, which the page refuses.
                        return getDoOutput() ? HTTP_BAD_METHOD : HTTP_OK;
                    }

                    // The body is the same single element with version 2.0 every time, and it
                    // ignores storeAnswers.
                    public InputStream getInputStream() {
                        String page = "<div itemprop=\"softwareVersion\">2.0</div>";
                        return new ByteArrayInputStream(page.getBytes());
                    }
                };
            }
        });
    }

    /** Not the first start, so the start runs the version check and the list sync. */
    private static MainActivity start(ActivityController<MainActivity> controller, String listRefresh) throws Exception {
        // The handler has to be in place before the activity runs its version check.
        installStore();
        // Marking the first run done makes the start take the path with the version check and the
        // sync, not the first-run seeding.
        AppSettings.markFirstRunDone();
        // The value is stored as a string, and commit writes it synchronously before the start.
        // The tests pass "0" where the start then asks to confirm a list update, and "4" where no
        // sync runs at start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("prefListRefresh", listRefresh).commit();
        return startMain(controller);
    }

    /** Waits for a showing dialog with the given message. */
    private static AlertDialog dialog(int message) throws Exception {
        // The resource may hold HTML markup, so it is converted to the displayed text before being
        // compared with the dialog's message.
        String text = Html.fromHtml(RuntimeEnvironment.getApplication().getString(message)).toString();
        // A one-element array lets the lambda record the match, since a lambda cannot assign a
        // local variable.
        AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            // getShownDialogs also keeps dialogs that were dismissed, so only dialogs still
            // showing are matched. If several match, the last one listed wins.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d instanceof AlertDialog
                        && text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                    found[0] = (AlertDialog) d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void clickOk(int message) throws Exception {
        dialog(message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The idle gives the work started by the click time to run before the test asserts.
        idle(300);
    }

    /** At start: confirm, then the changed categories are synced and english is gone. */
    @Test
    public void startSyncsWithListServer() throws Exception {
        serveList();
        MainActivity activity = start(Robolectric.buildActivity(MainActivity.class), "0");
        // The value "0" makes the start ask before updating the list, and the sync only begins
        // after OK.
        clickOk(R.string.confirm_update_videolist);
        // The refresh time is stamped only when the sync completes, so a non-empty value means the
        // database writes are done.
        waitFor(() -> !AppSettings.getListRefreshTime().isEmpty());

        // The server's lists change Dy0Kd9Ux2Qc's version and replace EngL1shKid1 with
        // Sc1enceKid1. St0ryT1me01 keeps its version.
        assertEquals(Arrays.asList("Dy0Kd9Ux2Qc|20260601.1", "St0ryT1me01|20260101.1", "Sc1enceKid1|20260601.1"),
                column("select _mcategory_id || '|' || _version from MAINCATEGORY order by _id;"));
        assertEquals(Arrays.asList("4"), column("select count(*) from VIDEOLIST where _scategory_id='SongAnimal1';"));
        // The dropped category's videos are deleted, not just hidden.
        assertEquals(Arrays.asList("0"), column("select count(*) from VIDEOLIST where _mcategory_id='EngL1shKid1';"));
        assertEquals(Arrays.asList("동요", "동화", "과학", "내 재생목록", "최근 재생 목록"), gridTitles(activity));

        GridView grid = (GridView) activity.findViewById(R.id.gridView);
        // Position 0 is the first tile, 동요, which opens its sub-categories.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        waitFor(() -> shown(activity, "SubCategory") != null);
        ArrayList<String> titles = new ArrayList<>();
        for (dorsalia.kim.childvideo.database.SubCategory item : ((SubCategoryFragment) shown(activity, "SubCategory")).items) {
            titles.add(item.title);
        }
        assertEquals(Arrays.asList("동물 동요", "자연 동요", "율동 동요"), titles);
    }

    /** From Settings: update.list, the refresh broadcast, the restart, the listed categories synced. */
    @Test
    public void settingsCheckRestartsAndSyncs() throws Exception {
        serveList();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = start(controller, "4");
        assertEquals(Arrays.asList("0"), column("select count(*) from MAINCATEGORY where _mcategory_id='Sc1enceKid1';"));

        SettingsFragment settings = openSettings(activity);
        // onPreferenceClick is called directly, as a click on the preference would call it.
        settings.onPreferenceClick(settings.findPreference("prefListRefreshCheck"));
        clickOk(R.string.videolist_check_confirm);
        // The file lists the ids of the categories to refresh, one per line, each followed by a
        // newline.
        assertEquals("Dy0Kd9Ux2Qc\nSc1enceKid1\n",
                new String(Files.readAllBytes(new File(AppUtils.getStorageDir(activity) + "update.list").toPath())));
        assertTrue(activity.isFinishing());

        // Destroying the first activity lets the restart intent be built into a fresh
        // MainActivity, as the real restart would.
        controller.pause().stop().destroy();
        Intent restart;
        // getNextStartedActivity gives null once its queue is empty. The loop skips other started
        // activities and relies on the actionListRefresh intent being among them.
        do {
            restart = shadowOf(activity).getNextStartedActivity();
        } while (!MainActivity.actionListRefresh.equals(restart.getAction()));
        MainActivity again = startMain(Robolectric.buildActivity(MainActivity.class, restart));
        waitFor(() -> !AppSettings.getListRefreshTime().isEmpty());

        // Sc1enceKid1 comes only from the server, so its version shows that the listed category
        // was synced after the restart.
        assertEquals(Arrays.asList("20260601.1"), column("select _version from MAINCATEGORY where _mcategory_id='Sc1enceKid1';"));
        assertEquals(Arrays.asList("3"), column("select count(*) from SUBCATEGORY where _mcategory_id='Dy0Kd9Ux2Qc';"));
        assertEquals(Arrays.asList("동요", "동화", "과학", "내 재생목록", "최근 재생 목록"), gridTitles(again));
    }

    /** A list file whose version is not text stops its sync, and the database stays free for others. */
    @Test
    public void badListFileReleasesTheDatabase() throws Exception {
        // The bad version affects only songs.json; the other list files are still served
        // unchanged.
        badFile = "songs.json";
        serveList();
        start(Robolectric.buildActivity(MainActivity.class), "0");
        clickOk(R.string.confirm_update_videolist);
        // There is no dialog or stamp to wait for on this failure path, so the test gives the sync
        // a fixed second to fail.
        idle(1000);
        // The read runs on another thread so that a lock held by the failed sync blocks the
        // reader, not the test. The daemon flag keeps a stuck reader from holding the JVM open.
        Thread reader = new Thread(() -> column("select count(*) from VIDEOLIST;"));
        reader.setDaemon(true);
        reader.start();
        reader.join(5000);
        assertFalse(reader.isAlive());
    }

    /** With the server down: the check ends, nothing is stamped and the bundled lists stay. */
    @Test
    public void startWithServerDownKeepsItsLists() throws Exception {
        // Without serveList nothing listens on the list port, so the sync's request fails.
        MainActivity activity = start(Robolectric.buildActivity(MainActivity.class), "0");
        // The dialog is first created, then hidden when the check ends. Both conditions are
        // needed, or a dialog not yet created would pass.
        waitFor(() -> activity.progressDialog != null && !activity.progressDialog.isShowing());

        // An empty refresh time means a failed sync stamps nothing.
        assertEquals("", AppSettings.getListRefreshTime());
        assertEquals(Arrays.asList("10"), column("select count(*) from VIDEOLIST;"));
        assertEquals(Arrays.asList("동요", "동화", "영어", "내 재생목록", "최근 재생 목록"), gridTitles(activity));
    }

    /** At start and from Settings; no store gives the error, another version the update dialog. */
    @Test
    public void versionCheckAtStartAndFromSettings() throws Exception {
        // With the store answering version 2.0, which differs from the app's own version, the
        // start shows the update dialog.
        storeAnswers = true;
        MainActivity activity = start(Robolectric.buildActivity(MainActivity.class), "4");
        clickOk(R.string.newversion);
        // Other started activities are skipped until the ACTION_VIEW intent for the store appears.
        Intent store = shadowOf(activity).getNextStartedActivity();
        while (!Intent.ACTION_VIEW.equals(store.getAction())) {
            store = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals("market://details?id=dorsalia.kim.childvideo", store.getDataString());

        PreferenceManager.getDefaultSharedPreferences(activity).edit().remove("prefMarketVersionCheckTime").commit();
        // The response code now throws, so the check from Settings fails and shows the error
        // dialog.
        storeAnswers = false;
        SettingsFragment settings = openSettings(activity);
        settings.onPreferenceClick(settings.findPreference("prefMarketVersionCheck"));
        clickOk(R.string.appupdate_check_error);
        assertEquals("", AppSettings.getMarketVersionCheckTime());

        storeAnswers = true;
        settings.onPreferenceClick(settings.findPreference("prefMarketVersionCheck"));
        // The test waits for the dialog before reading the time, so the stamp written by the check
        // is already there.
        dialog(R.string.newversion);
        String time = AppSettings.getMarketVersionCheckTime();
        assertFalse(time.isEmpty());
        // A successful check shows its stamped time in the preference's summary.
        assertTrue(settings.findPreference("prefMarketVersionCheck").getSummary().toString().contains(time));
    }
}
