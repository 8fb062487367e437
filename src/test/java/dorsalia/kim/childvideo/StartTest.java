/*
 * Checks what the first start writes to the database and the storage directory, and what the main
 * grid then lists. It also checks that a database left at schema version 12 is upgraded and
 * reseeded the next time the helper opens it. The tests read the database through column, which
 * returns each row's single value as a string.
 */
package dorsalia.kim.childvideo;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import dorsalia.kim.childvideo.database.DatabaseSchema;
import dorsalia.kim.childvideo.util.AppUtils;

import static dorsalia.kim.childvideo.AppTestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** A first start seeds the database, saves the category thumbnails and lists them. */
    @Test
    public void firstStartSeedsAndShowsMainCategories() throws Exception {
        MainActivity activity = startMain();

        // Sorting by _id gives insertion order, so this pins the seed order of the three main
        // categories as well as their ids.
        assertEquals(Arrays.asList("Dy0Kd9Ux2Qc", "St0ryT1me01", "EngL1shKid1"),
                column("select _mcategory_id from MAINCATEGORY order by _id;"));
        // _sub_cnt is a text column, so the count comes back as "5", not as a number.
        assertEquals(Arrays.asList("5"), column("select _sub_cnt from MAINCATEGORY where _mcategory_id='Dy0Kd9Ux2Qc';"));
        assertEquals(Arrays.asList("2"), column("select count(*) from SUBCATEGORY where _mcategory_id='EngL1shKid1';"));
        for (String id : new String[]{"Dy0Kd9Ux2Qc", "St0ryT1me01", "EngL1shKid1"}) {
            // The category id is appended to the storage directory string with no separator added.
            // A thumbnail must exist and be non-empty for each of the three seeded ids.
            File thumbnail = new File(AppUtils.getStorageDir(activity) + id);
            assertTrue(id, thumbnail.length() > 0);
        }
        // The three seeded categories come first, followed by the two fixed playlist tiles.
        assertEquals(Arrays.asList("동요", "동화", "영어", "내 재생목록", "최근 재생 목록"), gridTitles(activity));
    }

    /** A database of version 12 is upgraded (new columns) and reseeded when opened. */
    @Test
    public void olderDatabaseIsUpgradedAndReseeded() throws Exception {
        // The helper is only closed, and the file deleted, after its own setup has finished. That
        // way a late write cannot recreate the database over the hand-built old one.
        waitFor(() -> ChildVideoApp.getDbHelper().isInitialized());
        ChildVideoApp.getDbHelper().close();
        File path = RuntimeEnvironment.getApplication().getDatabasePath("childvideo.db");
        RuntimeEnvironment.getApplication().deleteDatabase("childvideo.db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        // Removing "_sub_cnt text, " builds MAINCATEGORY without that column. If the create
        // statement's text ever changes, replace does nothing and the upgrade from a missing
        // column is no longer exercised.
        old.execSQL(DatabaseSchema.MainCategoryTable.createSql.replace("_sub_cnt text, ", ""));
        old.execSQL(DatabaseSchema.SubCategoryTable.createSql);
        old.execSQL(DatabaseSchema.VideoListTable.createSql);
        old.execSQL("insert into MAINCATEGORY(_mcategory_id, _title, _file, _version, _show) values('Dy0Kd9Ux2Qc', 'old', 'songs', '20150101.1', '1');");
        // Stamping version 12 makes the next open by the helper take the upgrade path rather than
        // the create path.
        old.setVersion(12);
        old.close();

        startMain();

        assertEquals(Arrays.asList("동요"), column("select _title from MAINCATEGORY where _mcategory_id='Dy0Kd9Ux2Qc';"));
        assertEquals(Arrays.asList("5"), column("select _sub_cnt from MAINCATEGORY where _mcategory_id='Dy0Kd9Ux2Qc';"));
        // Rows in 'myplaylist' are excluded, so only the 10 bundled videos are counted.
        assertEquals(Arrays.asList("10"), column("select count(*) from VIDEOLIST where _mcategory_id <> 'myplaylist';"));
    }
}
