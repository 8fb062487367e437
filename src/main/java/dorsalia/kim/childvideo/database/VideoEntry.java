/*
 * Holds one video row's fields, with index, order and watch date kept as strings.
 */
package dorsalia.kim.childvideo.database;

public class VideoEntry {
	public String mcategoryId;
	public String scategoryId;
	public String videoId;
	public String title;
	public String index;
	public String duration;
	public String watchDate;
	public String order;
	public String thumbnail;
}
