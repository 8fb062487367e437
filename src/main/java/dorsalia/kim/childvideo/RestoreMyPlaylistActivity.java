/*
 * Offers the .playlist files as a plain list and, on a tap, parses the chosen file as JSON and
 * rewrites the myplaylist rows of SUBCATEGORY and VIDEOLIST in one transaction. The files field
 * keeps the same order as the shown names, so one list position indexes both.
 */
package dorsalia.kim.childvideo;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import dorsalia.kim.childvideo.database.VideoDao;
import dorsalia.kim.childvideo.util.AppUtils;

/**
 * Lists the backup files. Picking one replaces the my-playlist rows with the file's, in the
 * layout backupPlaylist writes, and returns RESULT_OK.
 */
public class RestoreMyPlaylistActivity extends ListActivity {
	ArrayList<File> files;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.myplaylist_restore_title);
		files = AppUtils.listPlaylistFiles();
		ArrayList<String> names = new ArrayList<String>();
		for (File file : files) {
			names.add(file.getName());
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		try {
			restore(files.get(position));
			// RESULT_OK is set only after restore returns; on a read or parse failure the activity
			// still finishes, and the caller gets the default RESULT_CANCELED.
			setResult(RESULT_OK);
		} catch (IOException | JSONException e) {
			e.printStackTrace();
		}
		finish();
	}

	void restore(File file) throws IOException, JSONException {
		// readStreamToString closes the file stream itself, even when reading fails.
		JSONObject playlist = new JSONObject(AppUtils.readStreamToString(new FileInputStream(file)));
		// Both arrays are read before the transaction opens, so a file lacking either key throws
		// without touching the database.
		JSONArray subCategories = playlist.getJSONArray("subcategory");
		JSONArray videoList = playlist.getJSONArray("videolist");
		VideoDao videoDao = ChildVideoApp.getDbHelper();
		// A bad row rolls back the whole restore, leaving the old playlists.
		videoDao.beginTransaction();
		try {
			// Existing my-playlist rows are wiped first; every inserted row gets "myplaylist" as
			// its main id, and no main category id is ever read from the file.
			videoDao.execSql("delete from SUBCATEGORY where _mcategory_id=?;", new Object[] { "myplaylist" });
			videoDao.execSql("delete from VIDEOLIST where _mcategory_id=?;", new Object[] { "myplaylist" });
			for (int i = 0; i < subCategories.length(); i++) {
				JSONObject c = subCategories.getJSONObject(i);
				videoDao.execSql("insert into SUBCATEGORY(_mcategory_id, _scategory_id, _title, _sub_cnt, _thumbnail, _order) values(?, ?, ?, ?, ?, ?);",
						new Object[] { "myplaylist", c.getString("scategory_id"), c.getString("title"),
								c.getString("sub_cnt"), c.getString("thumbnail"), c.getString("order") });
			}
			for (int i = 0; i < videoList.length(); i++) {
				JSONObject v = videoList.getJSONObject(i);
				videoDao.execSql("insert into VIDEOLIST(_mcategory_id, _scategory_id, _video_id, _title, _index, _duration, _order, _thumbnail) values(?, ?, ?, ?, ?, ?, ?, ?);",
						new Object[] { "myplaylist", v.getString("scategory_id"), v.getString("video_id"), v.getString("title"),
								v.getString("index"), v.getString("duration"), v.getString("order"), v.getString("thumbnail") });
			}
			videoDao.setTransactionSuccessful();
		} finally {
			videoDao.endTransaction();
		}
	}
}
