/*
 * Reuses VideoListFragment's list, adapter and tap handling and swaps only the query: every video
 * with a watch date across all categories, so mcategory and scategory play no part here. Each row
 * carries its own category ids, which loadItems copies into each VideoItem.
 */
package dorsalia.kim.childvideo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The played videos, newest first. The stored date format sorts as text.
 */
public class RecentPlaylistFragment extends VideoListFragment {

	public RecentPlaylistFragment() {
	}

	@SuppressLint("ValidFragment")
	public RecentPlaylistFragment(Context activity) {
		super(activity);
	}

	@Override
	Cursor queryVideos() {
		return ChildVideoApp.getDbHelper().query(
				"select _mcategory_id, _scategory_id, _video_id, _title, _duration, _thumbnail, _watch_date from VIDEOLIST where _watch_date is not null order by _watch_date desc;");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		// Set after super has built the list, so with nothing played yet txtEmpty shows instead of
		// a blank list.
		listView.setEmptyView(rootView.findViewById(R.id.txtEmpty));
		return rootView;
	}
}
