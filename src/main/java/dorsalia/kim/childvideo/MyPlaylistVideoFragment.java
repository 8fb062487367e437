/*
 * Shows one user playlist's videos by reusing MyPlaylistCategoryFragment's list, adapter and edit
 * mode, and overriding only the query, table, fallback image, delete step and tap. loadItems
 * refills the inherited items list in place and then notifies the inherited adapter, so the
 * adapter must already exist when it runs.
 */
package dorsalia.kim.childvideo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import java.util.Map;

import dorsalia.kim.childvideo.database.VideoDao;
import dorsalia.kim.childvideo.util.AppUtils;
import dorsalia.kim.childvideo.youtube.VideoItem;

/**
 * One playlist's videos in their _order; a tap plays the video. Edit mode (drag to reorder,
 * remove) works as in MyPlaylistCategoryFragment, and a removal updates the playlist's count.
 */
public class MyPlaylistVideoFragment extends MyPlaylistCategoryFragment {

	public MyPlaylistVideoFragment() {
	}

	@SuppressLint("ValidFragment")
	public MyPlaylistVideoFragment(Context activity) {
		super(activity);
	}

	@Override
	void loadItems() {
		items.clear();
		// Rows with equal _order fall back to _id, so ties always come out in a fixed order.
		Cursor cursor = ChildVideoApp.getDbHelper().query(
				"select _id, _video_id, _title, _duration, _thumbnail from VIDEOLIST where _mcategory_id=? and _scategory_id=? order by _order, _id;",
				new String[] { mcategory, scategory });
		while (cursor.moveToNext()) {
			items.add(row(cursor, "_video_id", "_title", AppUtils.getStringByColumn(cursor, "_duration"), "_thumbnail"));
		}
		cursor.close();
		adapter.notifyDataSetChanged();
	}

	@Override
	String table() {
		return "VIDEOLIST";
	}

	@Override
	int defaultThumbnail() {
		return R.drawable.no_thumbnail;
	}

	@Override
	void delete(Map<String, String> item) {
		// The count update runs after the delete so the stored count reflects the removed row.
		ChildVideoApp.getDbHelper().execSql("delete from VIDEOLIST where _id=?;", new Object[] { item.get("_id") });
		VideoDao.updateSubCategoryCount(mcategory, scategory);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps are ignored while editing, so a drag or remove gesture never starts playback.
		if (editMode) {
			return;
		}
		Map<String, String> item = items.get(position);
		// Rebuilds a VideoItem from the row map so the shared playVideo path records the watch
		// date and opens the video, as the other lists do.
		VideoItem video = new VideoItem();
		video.mainCategoryId = mcategory;
		video.subCategoryId = scategory;
		video.videoId = item.get("id");
		video.title = item.get("title");
		video.duration = item.get("detail");
		video.thumbnail = item.get("thumbnail");
		VideoListFragment.playVideo(activity, video);
	}
}
