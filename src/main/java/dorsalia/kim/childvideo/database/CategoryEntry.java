/*
 * Holds one category's fields as plain strings, with no logic or checks.
 */
package dorsalia.kim.childvideo.database;

public class CategoryEntry {
	public String id;
	public String mcategoryId;
	public String title;
	public String file;
	public String version;
	public String show;
	public String thumbnail;
}
