/*
 * Wraps the app's SQLite database of categories and videos. open() builds the open helper, whose
 * create and upgrade callbacks set up or migrate the schema and then start InitTask to import the
 * bundled JSON assets and recount videos per main category in the background. The query, exec and
 * transaction methods all forward to one shared database handle, so open() has to run before any
 * of them. The initialized flag is cleared when creation or an upgrade starts and set again once
 * the background import ends. The static helpers reach the shared instance through
 * ChildVideoApp.getDbHelper().
 */
package dorsalia.kim.childvideo.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import dorsalia.kim.childvideo.ChildVideoApp;
import dorsalia.kim.childvideo.util.AppUtils;
import dorsalia.kim.childvideo.youtube.VideoItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoDao {

	private DbOpenHelper helper;
	private SQLiteDatabase database;
	/**
	 * Starts true because a database that is already current needs no import. Only the helper
	 * callbacks set it to false.
	 */
	private boolean initialized = true;

	private Context context;
	private String dbName = "childvideo.db";

	public VideoDao(Context context) {
		this.context = context;
	}

	public VideoDao open() {
		// Raising the version number makes the helper call onUpgrade with the old version.
		// getWritableDatabase runs onCreate or onUpgrade before it returns, and these callbacks
		// launch InitTask.
		helper = new DbOpenHelper(context, dbName, null, 14);
		database = helper.getWritableDatabase();
		AppUtils.logError("applog", "db open");
		return this;
	}

	public void close() {
		AppUtils.logError("applog", "db close");		
		database.close();
	}

	public Cursor query(String sql) {
		return query(sql, null);
	}

	/**
	 * If the raw query throws, it is retried once, and only when the database had been closed,
	 * after reopening it through the helper. Any other failure leaves the cursor null, so a toast
	 * is shown and the caller receives null.
	 */
	public Cursor query(String sql, String[] selectionArgs) {
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(sql, selectionArgs);
		} catch (Exception e) {
			if (!database.isOpen()) {
				database = helper.getWritableDatabase();
				cursor = database.rawQuery(sql, selectionArgs);
			}
		}
		
		if (cursor == null) {
			AppUtils.showToast(context, "DB 조회 중 오류가 발생하였습니다.\n종료 후 다시 시작하세요.");
		}
		
		return cursor;
	}

	/** The first column of the first row as an int, 0 when there is none. */
	public int queryInt(String sql, String[] selectionArgs) {
		Cursor cursor = query(sql, selectionArgs);
		cursor.moveToNext();
		int value = AppUtils.getIntSafe(cursor, 0);
		cursor.close();
		return value;
	}

	public void execSql(String sql) {
		database.execSQL(sql);
	}

	public void execSql(String sql, Object[] args) {
		database.execSQL(sql, args);
	}

	public boolean isOpen() {
		return database.isOpen();
	}

	public void beginTransaction() {
		database.beginTransaction();
	}

	public void setTransactionSuccessful() {
		database.setTransactionSuccessful();
	}

	public void endTransaction() {
		database.endTransaction();
	}

	public boolean isInitialized() {
		return initialized;
	}
	
	/**
	 * Leaves _sub_cnt unset and _order at its default of 0. The result is the new row id, or -1 if
	 * the insert fails.
	 */
	public long insertMainCategory(CategoryEntry entry) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("_mcategory_id", entry.mcategoryId);
		initialValues.put("_title", entry.title);
		initialValues.put("_file", entry.file);
		initialValues.put("_version", entry.version);
		initialValues.put("_show", entry.show);
		initialValues.put("_thumbnail", entry.thumbnail);

		return database.insert("MAINCATEGORY", null, initialValues);
	}

	public long insertVideo(VideoEntry entry) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("_mcategory_id", entry.mcategoryId);
		initialValues.put("_scategory_id", entry.scategoryId);
		initialValues.put("_video_id", entry.videoId);
		initialValues.put("_title", entry.title);
		initialValues.put("_index", entry.index);
		initialValues.put("_duration", entry.duration);
		initialValues.put("_watch_date", entry.watchDate);

		return database.insert("VIDEOLIST", null, initialValues);		
	}

	/**
	 * Stamps the current local time in yyyy.MM.dd HH:mm:ss form, which sorts as text in time
	 * order, on the one video matching all three ids.
	 */
	public void updateWatchDate(VideoItem item) {
		String query = String.format("update %s set %s=? where %s=? and %s=? and %s=?;",
				"VIDEOLIST", "_watch_date",
				"_mcategory_id",
				"_scategory_id",
				"_video_id");
		database.execSQL(query, new Object[] {
				new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(new Date(System.currentTimeMillis())),
				item.mainCategoryId, item.subCategoryId, item.videoId });
	}
	
	public boolean updateMainCategory(long id, ContentValues values) {
		// The numeric id is written straight into the where clause. The method returns true when
		// at least one row changed.
		int updatedRows = database.update("MAINCATEGORY", values, "_id" + "=" + id, null);
		return updatedRows > 0;
	}

	/**
	 * Unlike insertMainCategory, this overload leaves _thumbnail untouched.
	 */
	public boolean updateMainCategory(long id, CategoryEntry entry) {
		
		ContentValues initialValues = new ContentValues();
		initialValues.put("_mcategory_id", entry.mcategoryId);
		initialValues.put("_title", entry.title);
		initialValues.put("_file", entry.file);
		initialValues.put("_version", entry.version);
		initialValues.put("_show", entry.show);

		int updatedRows = database.update("MAINCATEGORY", initialValues, "_id" + "=" + id, null);
		return updatedRows > 0;
	}

	/**
	 * Tries an update keyed on both ids first and inserts only when no row matched, so repeated
	 * calls never duplicate a subcategory. Either path resets _read_cnt to "0".
	 */
	public boolean upsertSubCategory(String mainCategoryId, String subCategoryId, String title, String version, int subCnt) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("_mcategory_id", mainCategoryId);
		initialValues.put("_scategory_id", subCategoryId);
		initialValues.put("_title", title);
		initialValues.put("_version", version);
		initialValues.put("_sub_cnt", String.valueOf(subCnt));
		initialValues.put("_read_cnt", "0");
		
		String whereClause = String.format("%s=? and %s=?",
				"_mcategory_id", "_scategory_id");

		if (database.update("SUBCATEGORY", initialValues, whereClause,
				new String[] { mainCategoryId, subCategoryId }) > 0) {
			return true;
		} else if (database.insert("SUBCATEGORY", null, initialValues) > 0) {
			return true;
		}
		return false;		
	}

	// Loads the bundled main category list and re-imports every category whose version changed.
	void seedDatabase(SQLiteDatabase db) {
		AssetManager assetManager = context.getAssets();
		String data = null;
		try {
			data = AppUtils.readStreamToString(assetManager.open("init_data/main.json"));
		} catch (IOException e) {
			e.printStackTrace();
		}

		JSONObject json = null;
		try {
			json = new JSONObject(data);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		// The whole import runs as one transaction. If any category fails to import, nothing is
		// committed, including the categories that were processed earlier in the loop.
		db.beginTransaction();
		boolean updated = true;
		try {
			JSONArray array = json.getJSONArray("list");
			for (int jArray = 0; jArray < array.length(); jArray++) {
				JSONObject jObject = array.getJSONObject(jArray);

				String id = (String) jObject.get("id");
				String title = (String) jObject.get("title");
				String file = (String) jObject.get("file");
				String ver = (String) jObject.get("ver");
				
				// A row with the same id and version means the bundled data has not changed, so
				// the category is skipped. The selected constant only tests whether such a row
				// exists.
				Cursor cursor = db.rawQuery(
						String.format("select 'aa' from %s where %s='%s' and %s='%s' LIMIT 1;", 
								"MAINCATEGORY",
								"_mcategory_id", id,
								"_version", ver),
								null);

				boolean hasRecord = cursor.moveToNext();
				cursor.close();
				
				if (hasRecord) {
					continue;
				}
				
				// A new or changed category is replaced: the old row is deleted and a fresh one
				// inserted with _show "1", _order -1 and the id as its thumbnail. Its
				// subcategories and videos are then dropped so they can be imported again. Only
				// the title has its quotes doubled for the SQL literal.
				db.execSQL(String.format("delete from %s where %s='%s';",
						"MAINCATEGORY", "_mcategory_id", id));

				String query = String.format("insert into %s"
						+ "(%s, %s, %s, %s, %s, %s, %s) values('%s', '%s', '%s', '%s', '%s', %s, '%s');",
						"MAINCATEGORY", 
						"_mcategory_id", "_title", "_file", 
						"_version", "_show", "_order", "_thumbnail",
						id, title.replace("'", "''"), file, ver, "1", "-1", id);
				
				db.execSQL(query);

				db.execSQL(String.format("delete from %s where %s='%s';",
						"SUBCATEGORY", "_mcategory_id", id));

				db.execSQL(String.format("delete from %s where %s='%s';",
						"VIDEOLIST", "_mcategory_id", id));
				
				// A failed import stops the loop, and leaving updated false keeps the transaction
				// from being marked successful.
				if (!importVideos(db, id, file)) {
					updated = false;
					break;
				}
			}

			if (updated) {
				db.setTransactionSuccessful();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// This line is reached after every outcome because all exceptions are caught above, so the
		// transaction is always ended.
		db.endTransaction();
	}

	boolean importVideos(SQLiteDatabase db, String mcategory_id, String file) {
		InputStream is = null;
		try {
			AssetManager assetManager = context.getAssets();
			is = assetManager.open(String.format("init_data/%s.json", file));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		String data;
		try {
			data = AppUtils.readStreamToString(is);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		JSONObject json = null;
		try {
			json = new JSONObject(data);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}

		try {
			JSONArray array = json.getJSONArray("list");
			for (int jArray = 0; jArray < array.length(); jArray++) {
				JSONObject jObject = array.getJSONObject(jArray);
		
				String scategory_id = (String) jObject.get("id");
				String title = (String) jObject.get("title");
				String ver = (String) jObject.get("ver");

				JSONArray jTemp = jObject.getJSONArray("list");

				for (int inList = 0; inList < jTemp.length(); inList++) {
					JSONObject jObjTemp = jTemp.getJSONObject(inList);
					String id = (String) jObjTemp.get("id");
					String duration = (String) jObjTemp.get("duration");

					// _index is the 1-based position padded to three digits, so the third video
					// gets "003". The thumbnail column stores the video id.
					String query = String.format("insert into %s"
							+ "(%s, %s, %s, %s, %s, %s, %s) values('%s', '%s', '%s', '%s', '%s', '%s', '%s');",
							"VIDEOLIST", 
							"_mcategory_id", "_scategory_id", "_video_id", 
							"_title", "_index", "_duration", "_thumbnail",
							mcategory_id, scategory_id, id, ((String) jObjTemp.get("title")).replace("'", "''"),
							String.format("%03d", inList+1), duration, id);

					db.execSQL(query);
				}

				// Each subcategory is inserted after its videos, with _sub_cnt set to the number
				// of entries in its video list.
				String query = String.format("insert into %s"
						+ "(%s, %s, %s, %s, %s, %s) values('%s', '%s', '%s', '%s', '%s', '%s');",
						"SUBCATEGORY", 
						"_mcategory_id", "_scategory_id", "_title", 
						"_version",	"_sub_cnt", "_thumbnail",
						mcategory_id, scategory_id, title.replace("'", "''"), ver, String.valueOf(jTemp.length()),
						scategory_id);

				db.execSQL(query);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}

	/**
	 * Runs the import off the main thread on the handle passed in from the helper callback.
	 * initialized becomes true when it finishes, even if the import was rolled back.
	 */
	class InitTask extends AsyncTask<SQLiteDatabase, Void, Void> {

		@Override
		protected void onPreExecute() {
			AppUtils.logDebug("applog", "DB_InitTask onPreExecute() called!!");
		}

		@Override
		protected Void doInBackground(SQLiteDatabase... params) {
			AppUtils.logDebug("applog", "DB_InitTask doInBackground() called!!");
			seedDatabase(params[0]);
			updateMainCategoryCounts(params[0]);
			initialized = true;
			return null;
		}

		@Override
		protected void onPostExecute(final Void param) {
			AppUtils.logDebug("applog", "DB_InitTask onPostExecute() called!!");
		}
	}

	private class DbOpenHelper extends SQLiteOpenHelper {
		
		public DbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The tables are created before InitTask starts, because the import writes into all
			// three of them.
			initialized = false;

			db.execSQL(DatabaseSchema.MainCategoryTable.createSql);
			db.execSQL(DatabaseSchema.SubCategoryTable.createSql);
			db.execSQL(DatabaseSchema.VideoListTable.createSql);

			new InitTask().execute(new SQLiteDatabase[]{db});
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldversion, int newVersion) {
			// The migrations add up: each block runs for every old version at or below its
			// threshold, so version 1 passes through every block in order, while version 3 runs
			// only the <=5 and <=12 blocks.
			initialized = false;
			
			if (oldversion <= 1) {
				//main category
				db.execSQL(String.format("update %s set %s='%s' where %s='%s';",
						"MAINCATEGORY", "_mcategory_id", "NQRVyY5m3nM",
						"_mcategory_id", "R7Ijgm27ZmA"));
				//sub category
				db.execSQL(String.format("update %s set %s='%s' where %s='%s';",
						"SUBCATEGORY", "_mcategory_id", "NQRVyY5m3nM",
						"_mcategory_id", "R7Ijgm27ZmA"));

				db.execSQL(String.format("alter table %s add %s int default 0;",
						"MAINCATEGORY", "_order"));
				db.execSQL(String.format("alter table %s add %s text;",
						"SUBCATEGORY", "_show"));
			}
			
			if (oldversion <= 2) {
				db.execSQL(String.format("alter table %s add %s int default 0;",
						"SUBCATEGORY", "_order"));
				db.execSQL(String.format("alter table %s add %s int default 0;",
						"VIDEOLIST", "_order"));
			}

			if (oldversion <= 5) {
				db.execSQL(String.format("alter table %s add %s text;",
						"MAINCATEGORY", "_thumbnail"));
				db.execSQL(String.format("alter table %s add %s text;",
						"SUBCATEGORY", "_thumbnail"));
				db.execSQL(String.format("alter table %s add %s text;",
						"VIDEOLIST", "_thumbnail"));
			}

			if (oldversion <= 12) {
				db.execSQL(String.format("alter table %s add %s text;",
						"MAINCATEGORY", "_sub_cnt"));
			}

			// After migrating, the import runs again, and it replaces only those categories whose
			// bundled version differs.
			new InitTask().execute(new SQLiteDatabase[]{db});
		}
	}

	/**
	 * Counts the videos stored for one subcategory and writes that number as text into its
	 * _sub_cnt, using the shared instance from ChildVideoApp.
	 */
	public static void updateSubCategoryCount(String mcategory_id, String scategory_id) {
		VideoDao dbHelper = ChildVideoApp.getDbHelper();
		
		String sql = String.format(
				"select count(*) from %s where %s=? and %s=?;",
				"VIDEOLIST",
				"_mcategory_id",
				"_scategory_id");
		
		Cursor subCursor = dbHelper.query(sql, new String[] { mcategory_id, scategory_id });
		subCursor.moveToNext();
		
		int subCnt = AppUtils.getIntSafe(subCursor, 0);
		subCursor.close();

		String query = String.format(
				"update %s set %s=? where %s=? and %s=?;",
				"SUBCATEGORY", "_sub_cnt",
				"_mcategory_id",
				"_scategory_id");

		dbHelper.database.execSQL(query, new Object[] { String.valueOf(subCnt), mcategory_id, scategory_id });
	}

	void updateMainCategoryCounts(SQLiteDatabase db) {
		// A correlated subquery sets each main category's _sub_cnt to the number of VIDEOLIST rows
		// with its id. For example, two subcategories holding 10 and 5 videos give 15.
		db.execSQL(String.format("update %s set %s=(select count(*) from %s where %s=%s.%s);",
				"MAINCATEGORY", "_sub_cnt", "VIDEOLIST",
				"_mcategory_id", "MAINCATEGORY", "_mcategory_id"));
	}
	
	/**
	 * Looks up a subcategory with the given title under the "myplaylist" main category. Results
	 * come back through single-element arrays: present[0] holds the match count and category_id[0]
	 * holds the matched id.
	 */
	public static void queryPlaylistState(String title, Integer[] present, String[] category_id) {

		String query = String.format("select %s, count(*) as cnt from %s where %s=? and %s=?;", 
				"_scategory_id", "SUBCATEGORY", 
				"_mcategory_id", "_title");

		Cursor subCursor = ChildVideoApp.getDbHelper().query(query, new String[] { "myplaylist", title });

		// Defaults are written first so that callers still see 0 and "" when the query fails.
		present[0] = 0; category_id[0]="";

		if (subCursor != null) {
			// An aggregate count(*) without group by returns exactly one row, so this step lands
			// on it, and cnt is 0 when nothing matches.
			subCursor.moveToNext();

			//playlist category count
			present[0] = AppUtils.getIntByColumn(subCursor, "cnt");
			if (present[0] > 0) {
				category_id[0] = AppUtils.getStringByColumn(subCursor, "_scategory_id");
				category_id[0] = category_id[0].replace("'", "''");//two sigle quatation for sql query, use replace intead of replaceAll.
			}

			subCursor.close();
		}
	}
}
