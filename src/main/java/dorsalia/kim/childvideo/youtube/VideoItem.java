/*
 * Plain mutable holder for one video's fields, read and written directly by callers.
 */
package dorsalia.kim.childvideo.youtube;

public class VideoItem {
    public String mainCategoryId;
    public String subCategoryId;
    public String videoId;
    public String title;
    public String duration;
    public String thumbnail;
    public String watchDate;
}
