/*
 * Holds the SQL that creates the app's three tables: main categories, subcategories tied to a main
 * category id, and videos tied to both ids. Each statement is built by joining formatted column
 * clauses into one create table string. VideoDao runs these statements when the database is first
 * created, while older databases get later columns through its upgrade steps, so a new column has
 * to be added both here and as an upgrade step. Counts and versions are stored as text, and only
 * _order is an integer, which defaults to 0.
 */
package dorsalia.kim.childvideo.database;

import android.provider.BaseColumns;

public final class DatabaseSchema {
	public DatabaseSchema() {}

	/**
	 * One row per top-level category. _file names the bundled JSON asset that its subcategories
	 * and videos are imported from.
	 */
	public static final class MainCategoryTable implements BaseColumns {

		public static final String createSql = 
				String.format("create table %s ( ", "MAINCATEGORY")

				+ String.format("%s integer primary key autoincrement, ", "_id")
				+ String.format("%s text not null, ", "_mcategory_id")
				+ String.format("%s text not null, ", "_title")
				+ String.format("%s text not null, ", "_file")
				+ String.format("%s text, ", "_version")
				+ String.format("%s text, ", "_sub_cnt")
				+ String.format("%s text, ", "_show")
				+ String.format("%s text, ", "_thumbnail")
				+ String.format("%s int default 0) ; ", "_order");
		
	}

	/**
	 * Subcategories refer to their parent only through the matching _mcategory_id text value,
	 * since there is no foreign key constraint.
	 */
	public static final class SubCategoryTable implements BaseColumns {

		public static final String createSql = 
				String.format("create table %s ( ", "SUBCATEGORY")
				
				+ String.format("%s integer primary key autoincrement, ", "_id")
				+ String.format("%s text not null, ", "_mcategory_id")
				+ String.format("%s text not null, ", "_scategory_id")
				+ String.format("%s text not null, ", "_title")
				+ String.format("%s text, ", "_version")
				+ String.format("%s text, ", "_sub_cnt")
				+ String.format("%s text, ", "_read_cnt")
				+ String.format("%s text, ", "_show")
				+ String.format("%s text, ", "_thumbnail")
				+ String.format("%s int default 0) ; ", "_order");
		
	}

	/**
	 * Each video row carries both category ids. _index holds a zero-padded position text such as
	 * 001, which the importer writes.
	 */
	public static final class VideoListTable implements BaseColumns {

		public static final String createSql = 
				String.format("create table %s ( ", "VIDEOLIST")
				
				+ String.format("%s integer primary key autoincrement, ", "_id")
				+ String.format("%s text not null, ", "_mcategory_id")
				+ String.format("%s text not null, ", "_scategory_id")
				+ String.format("%s text not null, ", "_video_id")
				+ String.format("%s text not null, ", "_title")
				+ String.format("%s text not null, ", "_index")
				+ String.format("%s text not null, ", "_duration")
				+ String.format("%s text, ", "_watch_date")
				+ String.format("%s text, ", "_thumbnail")
				+ String.format("%s int default 0) ; ", "_order");
		
	}
}
