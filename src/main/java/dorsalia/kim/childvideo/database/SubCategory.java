/*
 * Holds one sub-category row as public strings, with counts and order kept as text.
 */
package dorsalia.kim.childvideo.database;

public class SubCategory {
	public String id;
	public String mainCategoryId;
	public String subCategoryId;
	public String title;
	public String version;
	public String subCount;
	public String readCount;
	public String thumbnail;
	public String order;
}
