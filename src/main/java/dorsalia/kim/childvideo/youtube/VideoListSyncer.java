/*
 * Downloads and stores the subcategory and video lists for a given set of main category ids on a
 * background thread. start saves the handler and message code, then syncCategories goes through
 * the ids in order and loads each one's MAINCATEGORY row. It passes that row to updateCategory,
 * which fetches the category's JSON file and rewrites its SUBCATEGORY and VIDEOLIST rows inside
 * one database transaction. Progress reaches the handler as messages: a title message before each
 * download, the count of ids done after each one, and -1 once all are finished.
 */
package dorsalia.kim.childvideo.youtube;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

import dorsalia.kim.childvideo.ChildVideoApp;
import dorsalia.kim.childvideo.R;
import dorsalia.kim.childvideo.database.CategoryEntry;
import dorsalia.kim.childvideo.database.VideoDao;
import dorsalia.kim.childvideo.database.VideoEntry;
import dorsalia.kim.childvideo.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoListSyncer {

    Context context;
    /**
     * The main category ids to refresh, processed in list order.
     */
    ArrayList<String> categoryIds;
    /**
     * Must be set by start before any message is sent, because sendStatus and sendProgress do not
     * check it for null.
     */
    Handler handler = null;
    int what;

    public VideoListSyncer(Context context, ArrayList<String> categoryIds){
        this.context = context;
        this.categoryIds = categoryIds;
    }

    // 작은따옴표를 이스케이프한 SQL 문자열 리터럴로 변환
    private static String sqlString(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Returns the stored subcategory version, or "" when no row matches; a row whose _version is
     * null yields null.
     */
    private String queryVersion(String mcategoryId, String scategoryId){
        String sql = String.format("select %s from %s where %s=%s and %s=%s;",
                "_version", "SUBCATEGORY", "_mcategory_id", sqlString(mcategoryId), "_scategory_id", sqlString(scategoryId));
        Cursor cursor = ChildVideoApp.getDbHelper().query(sql);

        String result = "";
        if(cursor.moveToNext()){
            result = cursor.getString(cursor.getColumnIndex("_version"));
        }
        cursor.close();
        return result;
    }

    private void syncCategories(){
        // For an id with no MAINCATEGORY row nothing is fetched, but the count message is still
        // sent, so the counts always run up to categoryIds.size().
        for(int i = 0 ; i < categoryIds.size() ; i++) {

            String sql = String.format("select %s, %s, %s, %s, %s, %s from %s where %s=%s;",
                    "_id", "_mcategory_id", "_title", "_file", "_version", "_show",
                    "MAINCATEGORY", "_mcategory_id", sqlString(categoryIds.get(i)));
            Cursor cursor = ChildVideoApp.getDbHelper().query(sql);

            if (cursor.moveToNext()) {
                CategoryEntry ce = new CategoryEntry();
                ce.id = cursor.getString(cursor.getColumnIndex("_id"));
                ce.mcategoryId = cursor.getString(cursor.getColumnIndex("_mcategory_id"));
                ce.title = cursor.getString(cursor.getColumnIndex("_title"));
                ce.file = cursor.getString(cursor.getColumnIndex("_file"));
                ce.version = cursor.getString(cursor.getColumnIndex("_version"));
                ce.show = cursor.getString(cursor.getColumnIndex("_show"));
                // arg1 9999 marks a progress message whose bundle carries the category title under
                // "msg".
                sendProgress(9999, ce.title);
                updateCategory(ce);
            }
            cursor.close();
            AppUtils.sleep(10);
            // arg1 counts the finished ids. With three ids the receiver gets 1, 2 and 3, then -1
            // after the final 500 ms pause.
            sendStatus(i + 1);
        }
        AppUtils.sleep(500);
        sendStatus(-1);
    }

    private void sendStatus(int status){
        Message msg = new Message();
        msg.what = what;
        msg.arg1 = status;
        handler.sendMessage(msg);
    }

    private void sendProgress(int status, String message) {
        Message msg = new Message();
        msg.what = what;
        msg.arg1 = status;
        Bundle bundle = new Bundle();
        bundle.putString("msg", message);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Removes all subcategory and video rows of one main category; the MAINCATEGORY row itself is
     * kept.
     */
    private void deleteCategory(String id){
        String sql1 = String.format("delete from %s where %s=%s;", "SUBCATEGORY", "_mcategory_id", sqlString(id));
        ChildVideoApp.getDbHelper().execSql(sql1);

        String sql2 = String.format("delete from %s where %s=%s;", "VIDEOLIST", "_mcategory_id", sqlString(id));
        ChildVideoApp.getDbHelper().execSql(sql2);
    }

    private void updateCategory(CategoryEntry ce){
        // The file name comes from the category row. If the fetch fails, the method returns
        // without touching the database or the handler.
        String url = context.getString(R.string.root) + ce.file + ".json";
        String json = HttpFetcher.fetch(url);
        if(json == null) return;

        String mcategoryId = ce.mcategoryId;

        VideoDao dao = ChildVideoApp.getDbHelper();
        // If the database is closed, the category is skipped without any message.
        if (dao.isOpen()) {
            // The transaction is marked successful only after every write. On any exception,
            // endTransaction rolls everything back, including the deletions below.
            dao.beginTransaction();
            try {
                JSONObject jList = new JSONObject(json);
                String listVer = (String) jList.get("ver");
                // Inside this transaction the category's SUBCATEGORY rows are now gone. As a
                // result, queryVersion below returns "", and every subcategory with a non-empty
                // ver is rewritten.
                deleteCategory(mcategoryId);

                JSONArray jArrList = jList.getJSONArray("list");
                for (int k = 0; k < jArrList.length(); k++) {
                    JSONObject jArrItem = jArrList.getJSONObject(k);
                    String scategoryId = (String) jArrItem.get("id");
                    String title = (String) jArrItem.get("title");
                    String ver = (String) jArrItem.get("ver");
                    AppUtils.logDebug("devlog", "목록 업데이트 title[%s]", title);

                    if (!ver.equals(queryVersion(mcategoryId, scategoryId))) {
                        deleteVideos(mcategoryId, scategoryId);
                        JSONArray arr = jArrItem.getJSONArray("list");
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject temp = arr.getJSONObject(i);
                            if (temp != null) {
                                String id = (String) temp.get("id");
                                String duration = (String) temp.get("duration");
                                // The video's position in the server list, zero-padded to three
                                // digits: the first video gets "001" and the twelfth gets "012".
                                String idx = String.format("%03d", i + 1);
                                String t = (String) temp.get("title");

                                VideoEntry ve = new VideoEntry();
                                ve.mcategoryId = mcategoryId;
                                ve.scategoryId = scategoryId;
                                ve.videoId = id;
                                ve.title = t;
                                ve.index = idx;
                                ve.duration = duration;
                                dao.insertVideo(ve);
                            }
                        }
                        // Stores the subcategory title and version, with the array length as its
                        // video count.
                        dao.upsertSubCategory(mcategoryId, scategoryId, title, ver, arr.length());
                    }
                }

                // The main category's version is updated only after all its subcategories have
                // been written; an _id that cannot be parsed is passed as -1.
                ce.version = listVer;
                int id = AppUtils.parseIntSafe(ce.id, -1);
                dao.updateMainCategory(id, ce);
                dao.setTransactionSuccessful();
            } catch (JSONException e) {
                // A data error only logs the file name; syncCategories then moves on to the next
                // id.
                e.printStackTrace();
                AppUtils.logError("devlog", "data error file[%s]", ce.file);
            } finally {
                dao.endTransaction();
            }
        }
    }

    /**
     * Clears the videos of one subcategory before its list is inserted again.
     */
    private void deleteVideos(String mcategoryId, String scategoryId) {
        String sql = String.format("delete from %s where %s=%s and %s=%s;",
                "VIDEOLIST", "_mcategory_id", sqlString(mcategoryId), "_scategory_id", sqlString(scategoryId));
        ChildVideoApp.getDbHelper().execSql(sql);
    }

    /**
     * Each call starts a new thread and returns at once; the handler must not be null.
     */
    public void start(Handler handler, int what){
        this.handler = handler;
        this.what = what;

        Thread t = new Thread(new Runnable() {
            public void run() {
                syncCategories();
            }
        });
        t.start();
    }
}
