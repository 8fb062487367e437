/*
 * Shows the main-category grid. loadCategories refills the shared items list from MAINCATEGORY,
 * then adds the playlist and recently-played tiles, and MainCategoryAdapter draws each map as a
 * tile. A tap sends that tile's mcategory and title to the activity's OnCategorySelectedListener.
 * openEditCategory lets the user tick and reorder every category in a dialog, writes _show and
 * _order on OK and reloads the grid. activity is set by the constructor or by onAttach and is
 * needed before any view or dialog is built.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import dorsalia.kim.childvideo.DSLV.DragSortListView;
import dorsalia.kim.childvideo.database.VideoDao;
import dorsalia.kim.childvideo.util.AppSettings;
import dorsalia.kim.childvideo.util.AppUtils;

/**
 * The main screen: the shown main categories in their order, then the "my playlist" tile (while
 * the playlist setting is on) and the "recently played" tile.
 */
public class MainCategoryFragment extends Fragment implements AdapterView.OnItemClickListener {
	/**
	 * Both the grid adapter and loadCategories use this same list, so it is cleared and refilled
	 * in place rather than replaced.
	 */
	ArrayList<Map<String, String>> items = new ArrayList<>();
	ArrayAdapter<Map<String, String>> adapter;
	GridView gridView;
	Context activity;

	public MainCategoryFragment() {
	}

	@SuppressLint("ValidFragment")
	public MainCategoryFragment(Context activity) {
		this.activity = activity;
	}

	/**
	 * A tile is a map with keys mcategory, title, count and thumbnail, which the adapter and
	 * onItemClick read.
	 */
	static Map<String, String> tile(String id, String title, String count, String thumbnail) {
		Map<String, String> item = new HashMap<>();
		item.put("mcategory", id);
		item.put("title", title);
		item.put("count", count);
		item.put("thumbnail", thumbnail);
		return item;
	}

	public void loadCategories() {
		items.clear();
		// Only categories with _show '1' are listed, in _order with _id as tie break; cnt counts
		// that category's videos in VIDEOLIST.
		Cursor cursor = ChildVideoApp.getDbHelper().query(
				"select _mcategory_id, _title, _thumbnail, (select count(*) from VIDEOLIST v where v._mcategory_id=MAINCATEGORY._mcategory_id) as cnt"
				+ " from MAINCATEGORY where _show='1' order by _order, _id;");
		while (cursor.moveToNext()) {
			String id = AppUtils.getStringByColumn(cursor, "_mcategory_id");
			String thumbnail = AppUtils.getStringByColumn(cursor, "_thumbnail");
			// An empty _thumbnail falls back to the category id as the name given to
			// showSavedThumbnail.
			items.add(tile(id, AppUtils.getStringByColumn(cursor, "_title"),
					AppUtils.getStringByColumn(cursor, "cnt"), thumbnail.isEmpty() ? id : thumbnail));
		}
		cursor.close();

		VideoDao dao = ChildVideoApp.getDbHelper();
		// This tile's count is the number of playlists (sub-categories under myplaylist), not of
		// videos.
		if (AppSettings.isUsePlayList()) {
			items.add(tile("myplaylist", activity.getString(R.string.myplaylist),
					String.valueOf(dao.queryInt("select count(*) from SUBCATEGORY where _mcategory_id='myplaylist';", null)), "myplaylist"));
		}
		// Its thumbnail is null, which the adapter turns into the recently-played image when no
		// saved thumbnail is shown.
		items.add(tile("recently_played_list", activity.getString(R.string.recently_played),
				String.valueOf(dao.queryInt("select count(*) from VIDEOLIST where _watch_date is not null;", null)), null));

		// Before onCreateView the adapter is null; the refreshed list is picked up when
		// onCreateView creates it.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * A dialog lists every main category with a check box (_show) in a drag sort list (_order).
	 * OK saves both and reloads the main screen; cancel changes nothing.
	 */
	public void openEditCategory() {
		final ArrayList<Map<String, String>> rows = new ArrayList<>();
		// Unlike loadCategories, hidden categories are read too, so they can be switched back on.
		Cursor cursor = ChildVideoApp.getDbHelper().query("select _id, _title, _show from MAINCATEGORY order by _order, _id;");
		while (cursor.moveToNext()) {
			Map<String, String> row = new HashMap<>();
			row.put("_id", AppUtils.getStringByColumn(cursor, "_id"));
			row.put("title", AppUtils.getStringByColumn(cursor, "_title"));
			row.put("show", AppUtils.getStringByColumn(cursor, "_show"));
			rows.add(row);
		}
		cursor.close();

		final ArrayAdapter<Map<String, String>> editAdapter = new ArrayAdapter<Map<String, String>>(activity, 0, rows) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(activity).inflate(R.layout.list_edit_category, parent, false);
				}
				final Map<String, String> row = rows.get(position);
				CheckBox check = convertView.findViewById(R.id.check);
				// A recycled row keeps the last row's listener, so it is removed first; otherwise
				// setChecked would write this row's state into another row's map.
				check.setOnCheckedChangeListener(null);
				check.setText(row.get("title"));
				check.setChecked(row.get("show").equals("1"));
				check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton button, boolean checked) {
						// Only the map changes here; nothing is saved until OK.
						row.put("show", checked ? "1" : "0");
					}
				});
				return convertView;
			}
		};
		// Inflated with no parent because the list goes into the dialog through setView.
		DragSortListView list = (DragSortListView) LayoutInflater.from(activity).inflate(R.layout.drag_sort_list, null);
		list.setAdapter(editAdapter);
		list.setDragHandleId(R.id.drag_handle);
		list.setDragEnabled(true);
		list.setDropListener(new DragSortListView.DropListener() {
			@Override
			public void drop(int from, int to) {
				// Removing and then inserting moves the row: rows A B C D with drop(0, 2) become B
				// C A D.
				rows.add(to, rows.remove(from));
				editAdapter.notifyDataSetChanged();
			}
		});

		new AlertDialog.Builder(activity).setTitle(R.string.edit_list_title).setView(list)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Every row is rewritten, so _order becomes 0 to n-1 in list order along
						// with each row's _show value.
						for (int i = 0; i < rows.size(); i++) {
							ChildVideoApp.getDbHelper().execSql("update MAINCATEGORY set _show=?, _order=? where _id=?;",
									new Object[] { rows.get(i).get("show"), i, rows.get(i).get("_id") });
						}
						loadCategories();
					}
				})
				.setNegativeButton(R.string.btn_cancel, null).show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_sub_category, container, false);
		gridView = rootView.findViewById(R.id.gridView);
		gridView.setNumColumns(2);
		// The adapter is made before loadCategories runs, so it exists when that method calls
		// notifyDataSetChanged.
		adapter = new MainCategoryAdapter();
		loadCategories();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		return rootView;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.activity = context;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Map<String, String> params = new HashMap<>();
		// For the extra tiles mcategory is myplaylist or recently_played_list, which the listener
		// receives like any other category id.
		params.put("mcategory", items.get(position).get("mcategory"));
		params.put("title", items.get(position).get("title"));
		((OnCategorySelectedListener) getActivity()).onCategorySelected(params);
	}

	class MainCategoryAdapter extends ArrayAdapter<Map<String, String>> {
		MainCategoryAdapter() {
			super(activity, 0, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(R.layout.list_main_category, parent, false);
			}
			Map<String, String> item = items.get(position);
			ImageView thumbnail = convertView.findViewById(R.id.thumbnail);
			if (!AppUtils.showSavedThumbnail(thumbnail, activity, item.get("thumbnail"))) {
				// A null thumbnail means the recently-played tile; any other tile without a saved
				// image gets the no-thumbnail image.
				thumbnail.setImageResource(item.get("thumbnail") == null ? R.drawable.recently_played : R.drawable.no_thumbnail);
			}
			((TextView) convertView.findViewById(R.id.text)).setText(item.get("title"));
			((TextView) convertView.findViewById(R.id.txtVideoCount)).setText(String.format("%s 개", item.get("count")));
			// The new marker in this layout is always hidden on the main grid.
			convertView.findViewById(R.id.imgNew).setVisibility(View.GONE);
			return convertView;
		}
	}
}
