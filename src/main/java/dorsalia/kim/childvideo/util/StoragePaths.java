/*
 * Derives fixed folders under the external storage root and picks, from the SUBCATEGORY table, the
 * category versions dated within the past week.
 */
package dorsalia.kim.childvideo.util;

import android.database.Cursor;
import android.os.Environment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import dorsalia.kim.childvideo.ChildVideoApp;

public class StoragePaths {
    /**
     * Evaluated once at class load; every path ends with a slash so file names can be appended
     * directly.
     */
    static final String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/childvideo/";
    public static final String backupDir = root + "backup/";
    public static final String thumbnailDir = root + "thumbnail/";

    /**
     * The distinct SUBCATEGORY versions, such as 20160501.1, whose date before the dot lies within
     * the last seven days; sorted, for Arrays.binarySearch.
     */
    public static String[] getVersions() {
        ArrayList<String> versions = new ArrayList<>();
        long weekAgo = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000;
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        Cursor cursor = ChildVideoApp.getDbHelper().query("select distinct _version from SUBCATEGORY;");
        while (cursor.moveToNext()) {
            String version = AppUtils.getStringByColumn(cursor, "_version");
            try {
                // Only the part before the first dot is parsed: "20160501.1" gives 20160501 at
                // local midnight, so a version dated seven days ago usually falls before weekAgo
                // and is dropped; an unparsable prefix throws and is skipped.
                Date date = format.parse(version.split("\\.")[0]);
                if (date.getTime() >= weekAgo) {
                    versions.add(version);
                }
            } catch (ParseException e) {
                // not a dated version
            }
        }
        cursor.close();
        Collections.sort(versions);
        return versions.toArray(new String[0]);
    }
}
