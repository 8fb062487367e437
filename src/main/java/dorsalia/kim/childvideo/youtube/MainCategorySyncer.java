/*
 * Synchronises the locally stored main categories with the server's main.json list on a background
 * thread and reports the outcome to a Handler. start stores the handler and message code, then
 * runs syncMainCategories. That method compares each server entry with the rows loaded by
 * loadCachedCategories and updates or inserts MAINCATEGORY rows. It also deletes categories the
 * server no longer lists, together with their subcategories and videos. The ids of categories
 * whose content needs refreshing are sent to the handler in one message; every other outcome is
 * reported through sendStatus.
 */
package dorsalia.kim.childvideo.youtube;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import dorsalia.kim.childvideo.ChildVideoApp;
import dorsalia.kim.childvideo.R;
import dorsalia.kim.childvideo.database.CategoryEntry;
import dorsalia.kim.childvideo.database.VideoDao;
import dorsalia.kim.childvideo.util.AppSettings;
import dorsalia.kim.childvideo.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainCategorySyncer {

    Context context;
    /**
     * Stays null until start sets it; while it is null, results are still computed but no message
     * is sent.
     */
    Handler handler = null;
    /**
     * Copied into the what field of every message this syncer sends.
     */
    int what;


    public MainCategorySyncer(Context context){
        this.context = context;
    }

    // 작은따옴표를 이스케이프한 SQL 문자열 리터럴로 변환
    private static String sqlString(String value) {
        // sqlEscapeString wraps the value in single quotes and doubles any quote inside it, so
        // it's becomes 'it''s'. A null value turns into the literal 'null' through String.valueOf.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Returns -1 when the download fails or its list can't be read, 1 when at least one category
     * needs a refresh, and 0 otherwise. Only result 1 carries the id list under "mcategory".
     */
    private int syncMainCategories(){
        // The root resource is joined to the file name with no separator, so the root must already
        // end with the path separator.
        String url = context.getString(R.string.root) + "main.json";
        String json = HttpFetcher.fetch(url);
        // fetch yields null on any network error, and that case is reported as -1 before any
        // database write.
        if(json == null) {
            sendStatus(-1, 0);
            return -1;
        }

        AppSettings.getLocalVersion();

        ArrayList<String> listCategoryId = new ArrayList<>();
        try {
            JSONObject jMain = new JSONObject(json);
            String mainVer = (String) jMain.get("ver");

            // Local rows are keyed by the server category id. mapSMC collects every id the server
            // lists, so the deletion pass below can find local ids that have disappeared.
            Map<String, CategoryEntry> mapMc = loadCachedCategories();
            Map<String, String> mapSMC = new HashMap<>();

            VideoDao dao = ChildVideoApp.getDbHelper();
            JSONArray jArrList = jMain.getJSONArray("list");
            for (int i = 0; i < jArrList.length(); i++) {
                JSONObject jArrItem = jArrList.getJSONObject(i);
                String categoryId = (String) jArrItem.get("id");
                String title = (String) jArrItem.get("title");
                String file = (String) jArrItem.get("file");
                String ver2 = (String) jArrItem.get("ver");

                mapSMC.put(categoryId, categoryId);

                if (mapMc.containsKey(categoryId)) {
                    CategoryEntry entry = mapMc.get(categoryId);

                    // A version change queues the category for refresh only while its _show value
                    // is "1"; hidden categories are skipped without being queued. When the
                    // versions are equal, only the stored title and file are refreshed, and the
                    // category is not queued.
                    if (!entry.version.equals(ver2)) {// 버전이 다름.
                        if(!entry.show.equals("1")) {
                            continue;
                        }
                        AppUtils.logDebug("devlog", "목록 수정. title[%s], file[%s], s-ver[%s], l-ver[%s]",
                                title, file, ver2, entry.version);
                    } else {
                        entry.title = title;
                        entry.file = file;

                        ContentValues values = new ContentValues();
                        values.put("_title", title);
                        values.put("_file", file);

                        // Rows are addressed by their local _id; an id that cannot be parsed falls
                        // back to 0.
                        dao.updateMainCategory(AppUtils.parseIntSafe(entry.id, 0), values);
                        continue;
                    }
                } else {
                    // A category not yet stored on this device is inserted as shown and is always
                    // queued.
                    CategoryEntry entry = new CategoryEntry();
                    entry.mcategoryId = categoryId;
                    entry.title = title;
                    entry.file = file;
                    entry.show = "1";
                    dao.insertMainCategory(entry);
                    AppUtils.logDebug("devlog", "목록 추가. title[%s], file[%s], s-ver[%s]", title, file, ver2);
                }
                // Example: locally, A has ver 2 and is shown, and B has ver 1 and is hidden; the
                // server lists A ver 3, B ver 2 and C ver 1. A is queued, B is skipped, and C is
                // inserted and queued, giving [A, C].
                listCategoryId.add(categoryId);
            }

            // Local categories missing from the server list are removed from MAINCATEGORY,
            // SUBCATEGORY and VIDEOLIST, so none of their subcategories or videos are left behind.
            for (Map.Entry<String, CategoryEntry> e : mapMc.entrySet()) {
                String categoryId = e.getKey();
                if (!mapSMC.containsKey(categoryId)) {
                    String sql = String.format("delete from %s where %s=%s;", "MAINCATEGORY", "_mcategory_id", sqlString(categoryId));
                    dao.execSql(sql);
                    String sql1 = String.format("delete from %s where %s=%s;",
                            "SUBCATEGORY", "_mcategory_id", sqlString(categoryId));
                    dao.execSql(sql1);
                    String sql2 = String.format("delete from %s where %s=%s;",
                            "VIDEOLIST", "_mcategory_id", sqlString(categoryId));
                    dao.execSql(sql2);
                }
            }

            // A non-empty list yields result 1 and a message with arg1 1 and the ids under
            // "mcategory". With no handler the ids are not delivered, but 1 is still returned.
            if(listCategoryId.size() > 0) {
                Message msg = new Message();
                Bundle b = new Bundle();
                msg.what = what;
                msg.arg1 = 1;
                b.putStringArrayList("mcategory", listCategoryId);
                msg.setData(b);
                if(handler != null)
                    handler.sendMessage(msg);
                return 1;
            }
        } catch (JSONException e) {
            // A malformed document or a missing field is reported as -1; rows written before the
            // exception are kept.
            e.printStackTrace();
            sendStatus(-1, 0);
            return -1;
        }
        sendStatus(0, 0);
        return 0;
    }

    /**
     * Reads every MAINCATEGORY row into a map keyed by _mcategory_id; when two rows share an id,
     * the later one wins. A null _version becomes "" so that syncMainCategories can call equals on
     * it.
     */
    Map<String, CategoryEntry> loadCachedCategories(){
        Map<String, CategoryEntry> map = new HashMap<>();

        String sql = String.format("select %s, %s, %s, %s, %s, %s from %s;",
                "_id", "_mcategory_id", "_title", "_file", "_version", "_show",
                "MAINCATEGORY");
        Cursor cursor = ChildVideoApp.getDbHelper().query(sql);

        while (cursor.moveToNext()) {
            CategoryEntry entry = new CategoryEntry();
            entry.id = cursor.getString(cursor.getColumnIndex("_id"));
            entry.mcategoryId = cursor.getString(cursor.getColumnIndex("_mcategory_id"));
            entry.title = cursor.getString(cursor.getColumnIndex("_title"));
            entry.file = cursor.getString(cursor.getColumnIndex("_file"));
            entry.version = cursor.getString(cursor.getColumnIndex("_version"));
            if(entry.version == null)
                entry.version = "";
            entry.show = cursor.getString(cursor.getColumnIndex("_show"));

            map.put(entry.mcategoryId, entry);
        }
        cursor.close();
        return map;
    }

    void sendStatus(int arg1, int arg2){
        if(handler == null)
            return;
        Message msg = new Message();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        handler.sendMessage(msg);
    }

    /**
     * Each call starts a new thread and returns at once; the handler and code are stored before
     * the thread starts, so the worker sees them.
     */
    public void start(Handler handler, int what){
        this.handler = handler;
        this.what = what;

        Thread t = new Thread(new Runnable() {
            public void run() {
                syncMainCategories();
            }
        });
        t.start();
    }
}
