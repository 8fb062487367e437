/*
 * Shows playlists as a drag sort list. loadItems fills the shared items list from the database,
 * PlaylistAdapter draws it, and a tap outside edit mode sends mcategory, the row's id and title to
 * the activity. Edit mode is shared state: setEditMode turns dragging on and makes the adapter
 * show each row's handle and remove button. drop writes the new order back through table(), remove
 * deletes through delete(), and leaving the view resets edit mode. loadItems, table(),
 * defaultThumbnail() and delete() hold this screen's queries and images. The static
 * askPlaylistTitle and addToPlaylist add a video to a playlist of a given title from any screen.
 */
package dorsalia.kim.childvideo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import dorsalia.kim.childvideo.DSLV.DragSortListView;
import dorsalia.kim.childvideo.database.VideoDao;
import dorsalia.kim.childvideo.util.AppUtils;
import dorsalia.kim.childvideo.youtube.VideoItem;

/**
 * My playlists: the sub-categories under "myplaylist" in their _order; a tap opens one's videos.
 * A long press enters edit mode, where a row is dragged by its handle to a new place (the new
 * order is saved to _order) or removed with its button. MyPlaylistVideoFragment lists one
 * playlist's videos the same way.
 */
public class MyPlaylistCategoryFragment extends Fragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, DragSortListView.DropListener, DragSortListView.RemoveListener {
	Context activity;
	/**
	 * The adapter reads this for every row, so a change needs notifyDataSetChanged to show or hide
	 * the handles and remove buttons.
	 */
	boolean editMode = false;
	String mcategory;
	String scategory;
	// Each row holds the table's _id, "id" (sub-category or video id), "title", "detail" and "thumbnail".
	ArrayList<Map<String, String>> items = new ArrayList<>();
	ArrayAdapter<Map<String, String>> adapter;
	DragSortListView listView;

	public MyPlaylistCategoryFragment() {
	}

	@SuppressLint("ValidFragment")
	public MyPlaylistCategoryFragment(Context activity) {
		this.activity = activity;
	}

	public void setCategory(String mcategory) {
		this.mcategory = mcategory;
	}

	public void setCategory(String mcategory, String scategory) {
		this.mcategory = mcategory;
		this.scategory = scategory;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
		// Without a view only the flag changes; onCreateView applies it to the new list.
		if (listView != null) {
			listView.setDragEnabled(editMode);
			adapter.notifyDataSetChanged();
		}
	}

	/** Asks for a playlist title and adds the video to that playlist. */
	public static void askPlaylistTitle(final Context context, final VideoItem item) {
		final EditText edit = new EditText(context);
		edit.setHint(R.string.playlist_add_hint);
		edit.setSingleLine(true);
		new AlertDialog.Builder(context).setTitle(R.string.playlist_add_title).setView(edit)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The title is trimmed, so a title made only of spaces is refused as
						// empty.
						addToPlaylist(context, item, edit.getText().toString().trim());
					}
				})
				.setNegativeButton(R.string.btn_cancel, null).show();
	}

	/**
	 * Adds the video at the end of the playlist of that title under "myplaylist", which is made
	 * (at the end of the playlists) when no playlist has the title. An empty title is refused.
	 */
	public static void addToPlaylist(Context context, VideoItem item, String title) {
		if (title.isEmpty()) {
			AppUtils.showToast(context, context.getString(R.string.playlist_empty_title));
			return;
		}
		VideoDao dao = ChildVideoApp.getDbHelper();
		// One-element arrays serve as out parameters: queryPlaylistState fills whether a playlist
		// with this title exists and its sub-category id.
		Integer[] present = new Integer[1];
		String[] categoryId = new String[1];
		VideoDao.queryPlaylistState(title, present, categoryId);
		if (present[0] == 0) {
			// A new playlist gets an id made from the current time in milliseconds.
			categoryId[0] = "myplaylist_" + System.currentTimeMillis();
			// The new playlist goes after the last one (_order max + 1, or 1 when there are none),
			// starts with a count of '0' and takes this video's thumbnail.
			dao.execSql("insert into SUBCATEGORY(_mcategory_id, _scategory_id, _title, _sub_cnt, _thumbnail, _order) "
					+ "values('myplaylist', ?, ?, '0', ?, (select ifnull(max(_order), 0) + 1 from SUBCATEGORY where _mcategory_id='myplaylist'));",
					new Object[] { categoryId[0], title, item.thumbnail });
		}
		// Next slot in this playlist: with _order values 1 to 3 this gives 4, and an empty
		// playlist gives 1.
		int order = dao.queryInt("select ifnull(max(_order), 0) + 1 from VIDEOLIST where _mcategory_id='myplaylist' and _scategory_id=?;",
				new String[] { categoryId[0] });
		dao.execSql("insert into VIDEOLIST(_mcategory_id, _scategory_id, _video_id, _title, _index, _duration, _thumbnail, _order) "
				+ "values('myplaylist', ?, ?, ?, ?, ?, ?, ?);",
				new Object[] { categoryId[0], item.videoId, item.title, String.format("%03d", order), item.duration, item.thumbnail, order });
		// Called after the insert so the playlist's stored count includes the new video.
		VideoDao.updateSubCategoryCount("myplaylist", categoryId[0]);
		AppUtils.showToast(context, context.getString(R.string.playlist_added, title));
	}

	/**
	 * Reads _id and the named id, title and thumbnail columns from the current cursor row; detail
	 * is passed in already formatted.
	 */
	static Map<String, String> row(Cursor cursor, String id, String title, String detail, String thumbnail) {
		Map<String, String> item = new HashMap<>();
		item.put("_id", AppUtils.getStringByColumn(cursor, "_id"));
		item.put("id", AppUtils.getStringByColumn(cursor, id));
		item.put("title", AppUtils.getStringByColumn(cursor, title));
		item.put("detail", detail);
		item.put("thumbnail", AppUtils.getStringByColumn(cursor, thumbnail));
		return item;
	}

	void loadItems() {
		items.clear();
		// mcategory must be set through setCategory before the view is made.
		Cursor cursor = ChildVideoApp.getDbHelper().query(
				"select _id, _scategory_id, _title, _sub_cnt, _thumbnail from SUBCATEGORY where _mcategory_id=? order by _order, _id;",
				new String[] { mcategory });
		while (cursor.moveToNext()) {
			items.add(row(cursor, "_scategory_id", "_title",
					String.format("%s 개", AppUtils.getStringByColumn(cursor, "_sub_cnt")), "_thumbnail"));
		}
		cursor.close();
		// Only safe after the adapter exists, as in onCreateView.
		adapter.notifyDataSetChanged();
	}

	/** The table whose _order the rows' order is saved to. */
	String table() {
		return "SUBCATEGORY";
	}

	int defaultThumbnail() {
		return R.drawable.default_playlist;
	}

	/** Deletes a playlist with its videos. */
	void delete(Map<String, String> item) {
		VideoDao dao = ChildVideoApp.getDbHelper();
		// The playlist's videos are removed by category and sub-category id, then the playlist row
		// by _id.
		dao.execSql("delete from VIDEOLIST where _mcategory_id=? and _scategory_id=?;", new Object[] { mcategory, item.get("id") });
		dao.execSql("delete from SUBCATEGORY where _id=?;", new Object[] { item.get("_id") });
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		listView = (DragSortListView) inflater.inflate(R.layout.drag_sort_list, container, false);
		adapter = new PlaylistAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setDropListener(this);
		listView.setRemoveListener(this);
		listView.setDragHandleId(R.id.drag_handle);
		// onDestroyView resets editMode, so a new view starts out of edit mode unless setEditMode
		// was called before the view was made.
		listView.setDragEnabled(editMode);
		loadItems();
		return listView;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.activity = context;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Back returns here without showFragment; onBackPressed checks the edit mode of the screen currentTab names.
		((MainActivity) getActivity()).currentTab = this instanceof MyPlaylistVideoFragment ? 6 : 5;
	}

	@Override
	public void onDestroyView() {
		// Leaving the screen leaves edit mode too.
		editMode = false;
		// Later setEditMode calls then change only the flag.
		listView = null;
		super.onDestroyView();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps are ignored while editing, so a drag or remove does not open the playlist.
		if (editMode) {
			return;
		}
		Map<String, String> params = new HashMap<>();
		params.put("mcategory", mcategory);
		params.put("scategory", items.get(position).get("id"));
		params.put("title", items.get(position).get("title"));
		((OnCategorySelectedListener) getActivity()).onCategorySelected(params);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		setEditMode(true);
		return true;
	}

	@Override
	public void drop(int from, int to) {
		// Moves the row, then rewrites _order as 0 to n-1 for every row in table(), so the saved
		// order always matches the list.
		items.add(to, items.remove(from));
		for (int i = 0; i < items.size(); i++) {
			ChildVideoApp.getDbHelper().execSql("update " + table() + " set _order=? where _id=?;",
					new Object[] { i, items.get(i).get("_id") });
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void remove(int which) {
		// The row leaves the list before it is deleted from the database, so the list never shows
		// a deleted row.
		delete(items.remove(which));
		adapter.notifyDataSetChanged();
	}

	class PlaylistAdapter extends ArrayAdapter<Map<String, String>> {
		PlaylistAdapter() {
			super(activity, 0, items);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(R.layout.list_playlist, parent, false);
			}
			Map<String, String> item = items.get(position);
			ImageView thumbnail = convertView.findViewById(R.id.thumbnail);
			if (!AppUtils.showSavedThumbnail(thumbnail, activity, item.get("thumbnail"))) {
				thumbnail.setImageResource(defaultThumbnail());
			}
			((TextView) convertView.findViewById(R.id.text)).setText(item.get("title"));
			((TextView) convertView.findViewById(R.id.txtVideoCount)).setText(item.get("detail"));

			View remove = convertView.findViewById(R.id.btnRemove);
			// The button only calls listView.removeItem, which reaches remove(which) through the
			// RemoveListener set in onCreateView.
			remove.setVisibility(editMode ? View.VISIBLE : View.GONE);
			remove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position is bound when the row is drawn; the refresh after each removal
					// redraws rows, so it stays current.
					listView.removeItem(position);
				}
			});
			// A hidden handle also blocks dragging, because the list starts a drag only on a
			// visible handle.
			convertView.findViewById(R.id.drag_handle).setVisibility(editMode ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}
}
