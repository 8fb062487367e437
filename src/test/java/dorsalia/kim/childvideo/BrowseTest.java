/*
 * Walks the category screens end to end: main grid to sub-category grid to video list, Back
 * handling, thumbnail recycling, playing under the Wi-Fi preference, the recent list and sharing.
 * Each step taps a row through tap, waits for the target fragment to resume, and reads titles from
 * the laid-out list. Downloads and database writes are checked through files and queries.
 */
package dorsalia.kim.childvideo;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import dorsalia.kim.childvideo.util.AppUtils;

import static dorsalia.kim.childvideo.AppTestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	/** Taps row position of the list or grid in the fragment shown under from, and waits for to. */
	private static AbsListView tap(MainActivity activity, String from, int position, String to) throws Exception {
		View root = shown(activity, from).getView();
		// Main and sub-category screens use R.id.gridView and every other screen uses
		// R.id.listView; the same rule picks the target list.
		AbsListView list = (AbsListView) root.findViewById(from.equals("MainCategory") || from.equals("SubCategory") ? R.id.gridView : R.id.listView);
		list.performItemClick(null, position, 0);
		waitFor(() -> shown(activity, to) != null);
		AbsListView next = (AbsListView) shown(activity, to).getView().findViewById(to.equals("SubCategory") ? R.id.gridView : R.id.listView);
		layout(next);
		return next;
	}

	/** Category grid with loaded thumbnails and the new badge, video list, single sub-category shortcut, back titles, double Back. */
	@Test
	public void browseCategories() throws Exception {
		MainActivity activity = startMain();
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// Dating SongAnimal1's version today puts it inside the week, so its row is expected to
		// carry the new badge while SongNature1's row does not.
		ChildVideoApp.getDbHelper().execSql("update SUBCATEGORY set _version='" + today + ".1' where _scategory_id='SongAnimal1';");

		AbsListView grid = tap(activity, "MainCategory", 0, "SubCategory");
		assertEquals(Arrays.asList("동물 동요", "자연 동요"), titles(grid));
		assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.imgNew).getVisibility());
		assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.imgNew).getVisibility());
		// Thumbnails are saved under the storage directory, named by sub-category id; a nonzero
		// length means the file has been written.
		waitFor(() -> new File(AppUtils.getStorageDir(activity) + "SongAnimal1").length() > 0
				&& new File(AppUtils.getStorageDir(activity) + "SongNature1").length() > 0);
		assertEquals("동요", activity.getTitle().toString());

		AbsListView list = tap(activity, "SubCategory", 0, "VideoList");
		assertEquals(Arrays.asList("곰 세 마리", "산토끼", "나비야"), titles(list));
		waitFor(() -> new File(AppUtils.getStorageDir(activity) + "aNimal2Song").length() > 0);
		assertEquals("동물 동요", activity.getTitle().toString());
		// The up arrow shows on the deeper screens and is cleared again on the main grid.
		assertNotEquals(0, activity.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP);

		activity.onBackPressed();
		assertEquals("동요", activity.getTitle().toString());
		activity.onBackPressed();
		assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
		assertEquals(0, activity.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP);

		// Main category 1 skips the sub-category grid and lands directly on its video list.
		list = tap(activity, "MainCategory", 1, "VideoList");
		assertEquals(Arrays.asList("해님 달님", "흥부와 놀부"), titles(list));
		activity.onBackPressed();
		waitFor(() -> shown(activity, "MainCategory") != null);

		// lastBackPressTime starts at the activity's creation (real time), so wait past the window.
		Thread.sleep(1300);
		// Volume keys must not count toward the double Back.
		KeyEvent volume = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volume);
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volume);
		assertFalse(activity.isFinishing());
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first Back only shows the press-again toast; the second, within the window, finishes
		// the activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(activity.isFinishing());
		assertEquals(activity.getString(R.string.pressbackbuttontwo), ShadowToast.getTextOfLatestToast());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());
	}

	/** Adds or removes eight sub-categories of 동요 (two are bundled). */
	private static void extraSubCategories(boolean add) {
		// Ids run from Extra0 to Extra7 under 동요, giving ten rows together with the two bundled
		// ones; the same ids are deleted when add is false.
		for (int i = 0; i < 8; i++) {
			ChildVideoApp.getDbHelper().execSql(add
					? "insert into SUBCATEGORY (_mcategory_id, _scategory_id, _title) values ('Dy0Kd9Ux2Qc', 'Extra" + i + "', 'extra');"
					: "delete from SUBCATEGORY where _scategory_id='Extra" + i + "';");
		}
	}

	/** A grid row built from a saved file and recycled for a row without one loads that row's thumbnail; the ad shows again at ten rows. */
	@Test
	public void subCategoryGridRecyclesAndReloads() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		MainActivity activity = startMain(controller);
		File nature = new File(AppUtils.getStorageDir(activity) + "SongNature1");
		tap(activity, "MainCategory", 0, "SubCategory");
		waitFor(() -> nature.length() > 0 && new File(AppUtils.getStorageDir(activity) + "SongAnimal1").length() > 0);
		// Leaving and reopening rebuilds the grid while both thumbnails are already on disk.
		activity.onBackPressed();
		AbsListView grid = tap(activity, "MainCategory", 0, "SubCategory");
		// delete returns true only if the file was there, which confirms it had been saved.
		assertTrue(nature.delete());
		// Passing row 0 as convertView makes the adapter reuse the view built for SongAnimal1 for
		// row 1, whose file is now gone, so the thumbnail must be fetched again.
		grid.getAdapter().getView(1, grid.getChildAt(0), grid);
		waitFor(() -> nature.length() > 0);

		View ad = shown(activity, "SubCategory").getView().findViewById(R.id.adView);
		extraSubCategories(true);
		// pause and resume make the fragment rebuild from the table; adding and then removing
		// returns to two rows, where the ad is expected to be hidden.
		controller.pause().resume();
		extraSubCategories(false);
		controller.pause().resume();
		assertEquals(View.GONE, ad.getVisibility());
		extraSubCategories(true);
		controller.pause().resume();
		assertEquals(View.VISIBLE, ad.getVisibility());
	}

	/** With "only Wi-Fi" and no Wi-Fi a tap alerts; otherwise it records the watch date and opens YouTube. */
	@Test
	public void playVideoFromList() throws Exception {
		MainActivity activity = startMain();
		tap(activity, "MainCategory", 0, "SubCategory");
		AbsListView list = tap(activity, "SubCategory", 1, "VideoList");
		String sql = "select _watch_date from VIDEOLIST where _video_id='nAture1Song';";
		while (Shadows.shadowOf(activity).getNextStartedActivity() != null) ; // the start's notices

		// true means play only over Wi-Fi; with no Wi-Fi connection here, the tap raises the
		// check-network alert.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("prefPermitNetwork", true).commit();
		list.performItemClick(null, 1, 0);
		assertEquals(activity.getString(R.string.check_network), Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
		// The refused tap leaves the watch date null.
		assertEquals(Arrays.asList((String) null), column(sql));

		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("prefPermitNetwork", false).commit();
		list.performItemClick(null, 1, 0);
		// The accepted tap writes the watch date and launches YouTube.
		assertNotNull(column(sql).get(0));
		Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://www.youtube.com/watch?v=nAture1Song", intent.getDataString());
	}

	/** The recent list is empty with a note at first, then lists played videos newest first. */
	@Test
	public void recentlyPlayedNewestFirst() throws Exception {
		MainActivity activity = startMain();
		// The recently played tile is the last grid item.
		int tile = ((MainCategoryFragment) shown(activity, "MainCategory")).items.size() - 1;
		AbsListView recent = tap(activity, "MainCategory", tile, "recently_played_list");
		assertEquals(0, recent.getCount());
		assertEquals(View.VISIBLE, shown(activity, "recently_played_list").getView().findViewById(R.id.txtEmpty).getVisibility());
		activity.onBackPressed();

		tap(activity, "MainCategory", 2, "SubCategory");
		AbsListView list = tap(activity, "SubCategory", 0, "VideoList");
		list.performItemClick(null, 1, 0);
		// The watch date has one-second resolution: the first play is dated earlier.
		ChildVideoApp.getDbHelper().execSql("update VIDEOLIST set _watch_date='2020.01.01 00:00:00' where _watch_date is not null;");
		// This later play gets the current time, which is newer than the forced 2020 date.
		list.performItemClick(null, 0, 0);
		activity.onBackPressed();
		// Two Backs return from the video list through the sub-category grid to the main grid.
		activity.onBackPressed();

		recent = tap(activity, "MainCategory", tile, "recently_played_list");
		// Position 0 was played second, so its title comes first.
		assertEquals(Arrays.asList("ABC Song", "Phonics Song"), titles(recent));
	}

	/** The share item opens a chooser around ACTION_SEND with the share text. */
	@Test
	public void shareOpensChooser() throws Exception {
		MainActivity activity = startMain();
		Shadows.shadowOf(activity).clickMenuItem(R.id.shareapp);
		Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The share text must name the app's package.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(activity.getPackageName()));
	}
}
