/*
 * Exercises my playlists: adding videos by long press and a title dialog, reordering and removing
 * them by drag in edit mode, and editing the main category list. Drags are built as down, move and
 * up touch events on the DragSortListView at row centres. Every result is checked in the
 * SUBCATEGORY and VIDEOLIST rows under the myplaylist id.
 */
package dorsalia.kim.childvideo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import dorsalia.kim.childvideo.DSLV.DragSortListView;
import dorsalia.kim.childvideo.youtube.VideoItem;

import static dorsalia.kim.childvideo.AppTestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Sends one touch event at x and at the vertical centre of row, in list coordinates, with down
     * time and event time both set to now.
     */
    private static void touch(View view, int action, int x, View row) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, row.getTop() + row.getHeight() / 2, 0));
    }

    /** Drags the row at from by its handle and drops it on the row at to. */
    private static void drag(DragSortListView list, int from, int to) {
        layout(list);
        View row = list.getChildAt(from);
        // Ten pixels inside the handle's left edge, so the press lands on the handle; rows start
        // at x 0, so the handle's left edge is also its x in the list.
        int x = row.findViewById(R.id.drag_handle).getLeft() + 10;
        touch(list, MotionEvent.ACTION_DOWN, x, row);
        // Moving to the target row's centre and lifting there drops the dragged row into that
        // slot.
        touch(list, MotionEvent.ACTION_MOVE, x, list.getChildAt(to));
        touch(list, MotionEvent.ACTION_UP, x, list.getChildAt(to));
    }

    private static void longPress(DragSortListView list) {
        layout(list);
        // The long press on row 0 switches edit mode on; laying out again rebuilds the rows in
        // their edit layout.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        layout(list);
    }

    private static void addByLongPress(VideoListFragment videos, int position, String title) throws Exception {
        layout(videos.listView);
        // Called with no row view; the position chooses the video.
        videos.listView.getOnItemLongClickListener().onItemLongClick(videos.listView, null, position, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) Shadows.shadowOf(dialog).getView()).setText(title);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Two looper rounds let the add finish before the next step.
        idle(200);
    }

    /**
     * The id doubles as title and thumbnail, with a fixed 1:00 duration.
     */
    private static VideoItem video(String id) {
        VideoItem item = new VideoItem();
        item.videoId = id;
        item.title = id;
        item.duration = "1:00";
        item.thumbnail = id;
        return item;
    }

    /** A long press on a video adds it to the playlist of the typed title, made when new. */
    @Test
    public void longPressAddsVideoToPlaylistByTitle() throws Exception {
        MainActivity activity = startMain();
        Map<String, String> params = new HashMap<>();
        params.put("mcategory", "Dy0Kd9Ux2Qc");
        params.put("scategory", "SongAnimal1");
        params.put("title", "동물 동요");
        activity.onCategorySelected(params);
        waitFor(() -> shown(activity, "VideoList") != null);
        VideoListFragment videos = (VideoListFragment) shown(activity, "VideoList");

        // A blank title is refused with a toast and creates no playlist.
        addByLongPress(videos, 0, " ");
        assertEquals("재생목록 이름을 입력하세요.", ShadowToast.getTextOfLatestToast());
        // Two adds under 동물 reuse one playlist, so its count reaches 2, while 나비 makes a second
        // playlist with a count of 1.
        addByLongPress(videos, 0, "동물");
        addByLongPress(videos, 1, "동물");
        addByLongPress(videos, 2, "나비");

        assertEquals(Arrays.asList("동물 2", "나비 1"),
                column("select _title || ' ' || _sub_cnt from SUBCATEGORY where _mcategory_id='myplaylist' order by _order;"));
        // Joins each video to its playlist by sub-category id and orders by playlist, then video
        // order, so each row reads id, title, duration and playlist.
        assertEquals(Arrays.asList("aNimal0Song 곰 세 마리 2:10 동물", "aNimal1Song 산토끼 1:45 동물", "aNimal2Song 나비야 1:30 나비"),
                column("select v._video_id || ' ' || v._title || ' ' || v._duration || ' ' || s._title from VIDEOLIST v, SUBCATEGORY s"
                        + " where v._mcategory_id='myplaylist' and s._mcategory_id='myplaylist' and v._scategory_id=s._scategory_id order by s._order, v._order;"));
    }

    /** In edit mode a drag reorders playlists and videos, and removing updates the store. */
    @Test
    public void editModeReordersByDragAndRemoves() throws Exception {
        MainActivity activity = startMain();
        MyPlaylistCategoryFragment.addToPlaylist(activity, video("animal00001"), "동물");
        MyPlaylistCategoryFragment.addToPlaylist(activity, video("animal00002"), "동물");
        idle(100); // a new playlist's id is made from the time
        MyPlaylistCategoryFragment.addToPlaylist(activity, video("nature00001"), "자연");
        Map<String, String> params = new HashMap<>();
        params.put("mcategory", "myplaylist");
        params.put("title", "내 재생목록");
        activity.onCategorySelected(params);
        waitFor(() -> shown(activity, "myplaylist") != null);
        MyPlaylistCategoryFragment playlists = (MyPlaylistCategoryFragment) shown(activity, "myplaylist");

        // Playlist rows start in creation order: 동물, then 자연.
        longPress(playlists.listView);
        assertTrue(playlists.editMode);
        // Dragging row 1 onto row 0 puts 자연 first, and the new order is stored at once.
        drag(playlists.listView, 1, 0);
        assertEquals(Arrays.asList("자연", "동물"), column("select _title from SUBCATEGORY where _mcategory_id='myplaylist' order by _order;"));
        // Back leaves edit mode before it leaves the screen.
        activity.onBackPressed();
        assertFalse(playlists.editMode);

        layout(playlists.listView);
        // After the drag, row 1 is 동물.
        playlists.listView.performItemClick(playlists.listView.getChildAt(1), 1, 1);
        waitFor(() -> shown(activity, "myplaylist_video") != null);
        MyPlaylistVideoFragment videos = (MyPlaylistVideoFragment) shown(activity, "myplaylist_video");
        longPress(videos.listView);
        // Video rows start in insertion order, so moving row 1 up puts animal00002 first.
        drag(videos.listView, 1, 0);
        String sql = "select _video_id from VIDEOLIST where _mcategory_id='myplaylist' and _scategory_id='%s' order by _order;";
        String animals = videos.scategory;
        assertEquals(Arrays.asList("animal00002", "animal00001"), column(String.format(sql, animals)));
        layout(videos.listView);
        // Removing row 0, animal00002, deletes its row and lowers the playlist count to 1.
        videos.listView.getChildAt(0).findViewById(R.id.btnRemove).performClick();
        assertEquals(Arrays.asList("animal00001"), column(String.format(sql, animals)));
        assertEquals(Arrays.asList("1"), column("select _sub_cnt from SUBCATEGORY where _title='동물';"));

        activity.onBackPressed();
        // The second Back leaves the video list for the playlists.
        activity.onBackPressed();
        waitFor(() -> shown(activity, "myplaylist") != null);
        longPress(playlists.listView);
        activity.onBackPressed(); // after a visit to a playlist, Back still leaves edit mode first
        assertFalse(playlists.editMode);
        assertNotNull(shown(activity, "myplaylist"));
        longPress(playlists.listView);
        // Row 0 is 자연 after the earlier drag; removing it also deletes its videos, leaving 동물 and
        // animal00001.
        playlists.listView.getChildAt(0).findViewById(R.id.btnRemove).performClick();
        assertEquals(Arrays.asList("동물"), column("select _title from SUBCATEGORY where _mcategory_id='myplaylist';"));
        assertEquals(Arrays.asList("animal00001"), column("select _video_id from VIDEOLIST where _mcategory_id='myplaylist';"));
    }

    /** The edit list dialog hides one category and drags another to the top. */
    @Test
    public void editListHidesAndReordersMainCategories() throws Exception {
        MainActivity activity = startMain();
        Shadows.shadowOf(activity).clickMenuItem(R.id.EditList);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        DragSortListView list = (DragSortListView) dialog.findViewById(R.id.listView);
        layout(list);
        ((CheckBox) list.getChildAt(1).findViewById(R.id.check)).performClick();
        // Row 2 is dragged to the top, so 영어 leads the expected grid.
        drag(list, 2, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Two looper rounds let the main grid refresh after OK.
        idle(200);

        assertEquals(Arrays.asList("영어", "동요", "내 재생목록", "최근 재생 목록"), gridTitles(activity));
    }
}
