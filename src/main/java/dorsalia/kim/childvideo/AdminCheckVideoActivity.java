/*
 * Checks every video in VIDEOLIST by asking the YouTube thumbnail loader for it, strictly one at a
 * time. onCreate reads the videos and asks an unattached thumbnail view for a loader;
 * onInitializationSuccess keeps it and calls checkNext. Each loaded or error callback goes to
 * checked, which records a failure, advances the shared index, refreshes the count and requests
 * the next video. After the last video, or in onDestroy, the loader is released and set to null,
 * and later callbacks are ignored. With an empty table, the first checkNext releases the loader
 * straight away.
 */
package dorsalia.kim.childvideo;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;

import java.util.ArrayList;

import dorsalia.kim.childvideo.util.AppUtils;

/**
 * Loads the thumbnail of every VIDEOLIST video, one at a time through one loader, and lists the
 * videos whose thumbnail fails (title, category, id).
 */
public class AdminCheckVideoActivity extends Activity
        implements YouTubeThumbnailView.OnInitializedListener, YouTubeThumbnailLoader.OnThumbnailLoadedListener {
    // Each entry: video id, title, sub-category title (or ids when it has none).
    ArrayList<String[]> videos = new ArrayList<>();
    /**
     * This list backs the adapter directly, so every add must be followed by notifyDataSetChanged.
     */
    ArrayList<String> failed = new ArrayList<>();
    ArrayAdapter<String> adapter;
    TextView countText;
    YouTubeThumbnailLoader loader;
    /**
     * Index of the video whose result is awaited, and also the number already finished.
     */
    int checked = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_check_video);

        countText = findViewById(R.id.txtCheckCount);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, failed);
        ((ListView) findViewById(R.id.listFailedVideo)).setAdapter(adapter);

        // The left join keeps videos with no matching sub-category; for those, ifnull builds
        // "main/sub" from the two ids, so ids a and b show as "a/b".
        Cursor cursor = ChildVideoApp.getDbHelper().query(
                "select v._video_id, v._title, ifnull(s._title, v._mcategory_id || '/' || v._scategory_id) from VIDEOLIST v"
                        + " left join SUBCATEGORY s on v._mcategory_id = s._mcategory_id and v._scategory_id = s._scategory_id"
                        + " order by v._id;");
        while (cursor.moveToNext()) {
            videos.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)});
        }
        cursor.close();
        showCount();

        // The view is never added to the layout; it is used only to obtain a loader, which arrives
        // in onInitializationSuccess or fails in onInitializationFailure.
        new YouTubeThumbnailView(this).initialize("YOUR_YOUTUBE_API_KEY", this);
    }

    @Override
    protected void onDestroy() {
        release();
        super.onDestroy();
    }

    void release() {
        if (loader != null) {
            loader.release();
            loader = null;
        }
    }

    void showCount() {
        // Shows checked, total and failed counts, e.g. 12, 40 and 3.
        countText.setText(getString(R.string.check_video_count, checked, videos.size(), failed.size()));
    }

    void checkNext() {
        if (checked < videos.size()) {
            // Only one request is ever pending; the next one is made from checked() once this one
            // reports back.
            loader.setVideo(videos.get(checked)[0]);
        } else {
            release();
        }
    }

    void checked(boolean ok) {
        // A result that arrives after the loader was released is dropped.
        if (loader == null) {
            return;
        }
        if (!ok) {
            // Read before checked++ because checked still indexes the video this result belongs
            // to.
            String[] video = videos.get(checked);
            // Entry text is title, then category in parentheses, then id.
            failed.add(String.format("%s (%s) %s", video[1], video[2], video[0]));
            adapter.notifyDataSetChanged();
        }
        checked++;
        showCount();
        checkNext();
    }

    @Override
    public void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader) {
        this.loader = loader;
        loader.setOnThumbnailLoadedListener(this);
        checkNext();
    }

    @Override
    public void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult result) {
        // When initialization fails, no video is checked and the count stays at zero.
        AppUtils.showToast(this, result.toString());
    }

    @Override
    public void onThumbnailLoaded(YouTubeThumbnailView view, String videoId) {
        checked(true);
    }

    @Override
    public void onThumbnailError(YouTubeThumbnailView view, YouTubeThumbnailLoader.ErrorReason reason) {
        checked(false);
    }
}
