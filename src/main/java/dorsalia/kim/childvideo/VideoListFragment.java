/*
 * Lists VideoItems for a category pair, reloading from SQLite on every resume, plays a tapped
 * video through the static playVideo, and on long press offers to add it to a playlist. Subclasses
 * change the rows by overriding queryVideos, as long as the cursor keeps the column names
 * loadItems reads. setCategory has to be called before the fragment resumes, because onResume runs
 * the query with the current mcategory and scategory. The adapter keeps one thumbnail loader per
 * row view, and the fragment releases them all when its view is destroyed.
 */
package dorsalia.kim.childvideo;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import dorsalia.kim.childvideo.util.AppSettings;
import dorsalia.kim.childvideo.util.AppUtils;
import dorsalia.kim.childvideo.youtube.ThumbnailLoadHandler;
import dorsalia.kim.childvideo.youtube.VideoItem;

/**
 * The videos of one sub-category in _index order. A tap plays the video.
 */
public class VideoListFragment extends Fragment implements AdapterView.OnItemClickListener {
	/**
	 * Set by the Context constructor and again in onCreateView, so a fragment rebuilt through the
	 * empty constructor still has it before the adapter is made.
	 */
	Context activity;
	String mcategory;
	String scategory;
	ListView listView;
	/**
	 * The adapter's backing list; loadItems clears and refills this same instance, because a new
	 * list would leave the adapter showing the old one.
	 */
	ArrayList<VideoItem> items = new ArrayList<VideoItem>();
	VideoAdapter adapter;

	/**
	 * The empty constructor is the one the framework uses when it recreates the fragment.
	 */
	public VideoListFragment() {
	}

	@SuppressLint("ValidFragment")
	public VideoListFragment(Context activity) {
		this.activity = activity;
	}

	/**
	 * A null scategory comes from a main category with a single sub-category; that one is looked
	 * up here.
	 */
	public void setCategory(String mcategory, String scategory) {
		this.mcategory = mcategory;
		this.scategory = scategory;
		if (scategory == null) {
			// The query has no order, so with several sub-categories the first row the database
			// returns is taken.
			Cursor cursor = ChildVideoApp.getDbHelper().query(
					"select _scategory_id from SUBCATEGORY where _mcategory_id=?;", new String[] { mcategory });
			if (cursor.moveToNext()) {
				this.scategory = cursor.getString(0);
			}
			cursor.close();
		}
	}

	/** The listed rows, with the columns loadItems reads. */
	Cursor queryVideos() {
		return ChildVideoApp.getDbHelper().query(
				"select _mcategory_id, _scategory_id, _video_id, _title, _duration, _thumbnail, _watch_date from VIDEOLIST where _mcategory_id=? and _scategory_id=? order by _index;",
				new String[] { mcategory, scategory });
	}

	void loadItems() {
		items.clear();
		// Every column is read by name through getStringByColumn, so a column a subclass query
		// leaves out becomes an empty string instead of an error.
		Cursor cursor = queryVideos();
		while (cursor.moveToNext()) {
			VideoItem item = new VideoItem();
			item.mainCategoryId = AppUtils.getStringByColumn(cursor, "_mcategory_id");
			item.subCategoryId = AppUtils.getStringByColumn(cursor, "_scategory_id");
			item.videoId = AppUtils.getStringByColumn(cursor, "_video_id");
			item.title = AppUtils.getStringByColumn(cursor, "_title");
			item.duration = AppUtils.getStringByColumn(cursor, "_duration");
			item.watchDate = AppUtils.getStringByColumn(cursor, "_watch_date");
			item.thumbnail = AppUtils.getStringByColumn(cursor, "_thumbnail");
			// An empty thumbnail falls back to the video id, as in SubCategoryFragment.
			if (item.thumbnail.isEmpty())
				item.thumbnail = item.videoId;
			items.add(item);
		}
		cursor.close();
		adapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Taken here, before the adapter is built below, because VideoAdapter's field initialisers
		// read activity at that moment.
		activity = getActivity();
		View rootView = inflater.inflate(R.layout.fragment_video_list, container, false);
		listView = rootView.findViewById(R.id.listView);
		adapter = new VideoAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// A long press adds the video to a playlist, while playlists are in use.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (!AppSettings.isUsePlayList()) {
					return false;
				}
				MyPlaylistCategoryFragment.askPlaylistTitle(activity, items.get(position));
				return true;
			}
		});
		return rootView;
	}

	/** Reloads on every return, so a played video's new watch date shows. */
	@Override
	public void onResume() {
		super.onResume();
		loadItems();
	}

	@Override
	public void onDestroyView() {
		// Runs before super so every loader registered for this view's rows is released along with
		// the view.
		for (YouTubeThumbnailLoader loader : adapter.loaders.values()) {
			loader.release();
		}
		super.onDestroyView();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		playVideo(activity, items.get(position));
	}

	/**
	 * Records the watch date and hands the video to the YouTube app. While "only Wi-Fi" is set and
	 * Wi-Fi is not connected, an alert is shown instead.
	 */
	public static void playVideo(Context context, VideoItem item) {
		// Any non-Wi-Fi connection, mobile data included, counts as no Wi-Fi here.
		if (AppSettings.isNetworkPermitted() && !AppUtils.isWifiConnected()) {
			AppUtils.showHtmlAlert(context, context.getString(R.string.check_network), context.getString(R.string.play_only_wifi_alert));
			return;
		}
		// The watch date is stored before the viewer opens, so on return onResume's reload and
		// RecentPlaylistFragment already show it.
		ChildVideoApp.getDbHelper().updateWatchDate(item);
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + item.videoId)));
	}

	class VideoAdapter extends ArrayAdapter<VideoItem> {
		/** Filled by ThumbnailLoadHandler; a recycled row reuses its view's loader. */
		final Map<YouTubeThumbnailView, YouTubeThumbnailLoader> loaders = new HashMap<YouTubeThumbnailView, YouTubeThumbnailLoader>();
		/**
		 * Created with the adapter, so it captures the activity value current at that point; all
		 * rows share this one handler.
		 */
		final ThumbnailLoadHandler thumbnailLoader = new ThumbnailLoadHandler(activity, loaders);

		VideoAdapter() {
			super(activity, 0, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Row views are recycled: a new one is inflated only when the ListView offers none.
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(R.layout.list_video, parent, false);
			}
			VideoItem item = items.get(position);
			YouTubeThumbnailView thumbnail = convertView.findViewById(R.id.thumbnail);
			// A saved image file wins; only without one is a YouTube loader used.
			if (!AppUtils.showSavedThumbnail(thumbnail, activity, item.thumbnail)) {
				// A recycled view already has its loader, so it shows the loading image and points
				// that loader at the new id instead of initialising again.
				if (loaders.containsKey(thumbnail)) {
					thumbnail.setImageResource(R.drawable.loading_thumbnail);
					loaders.get(thumbnail).setVideo(item.thumbnail);
				} else {
					// ThumbnailLoadHandler loads the id in the tag and saves it under that name.
					thumbnail.setTag(item.thumbnail);
					// initialize runs only once per view; after the handler stores the view's
					// loader, later rebinds of that view take the branch above.
					thumbnail.initialize("YOUR_YOUTUBE_API_KEY", thumbnailLoader);
				}
			}
			((TextView) convertView.findViewById(R.id.text)).setText(item.title);
			((TextView) convertView.findViewById(R.id.txtDuration)).setText(item.duration);
			return convertView;
		}
	}
}
