/*
 * Acts as the listener that takes YouTube thumbnail views from initialisation to a saved image.
 * When a view's loader is ready, it registers itself for load callbacks and records the loader in
 * the map it shares with its creator. It then shows a loading placeholder and requests the video
 * whose id is stored as the view's tag. A loaded thumbnail is scaled and written as a JPEG, named
 * by video id, into the app's storage directory. Failures during initialisation or loading show
 * the no-thumbnail image instead.
 */
package dorsalia.kim.childvideo.youtube;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;

import java.util.Map;

import dorsalia.kim.childvideo.R;
import dorsalia.kim.childvideo.util.AppUtils;

public class ThumbnailLoadHandler
        implements YouTubeThumbnailView.OnInitializedListener, YouTubeThumbnailLoader.OnThumbnailLoadedListener {

    Context context;
    private Map<YouTubeThumbnailView, YouTubeThumbnailLoader> loaders;

    public ThumbnailLoadHandler(Context context, Map<YouTubeThumbnailView, YouTubeThumbnailLoader> loaders){
        this.context = context;
        this.loaders = loaders;
    }

    @Override
    public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView, YouTubeInitializationResult result) {
        // 초기화 실패시 no thumbnail 넣어줌.
        youTubeThumbnailView.setImageResource(R.drawable.no_thumbnail);
        AppUtils.logDebug("devlog", "onInitializationFailure!!");
    }

    @Override
    public void onThumbnailError(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader.ErrorReason errorReason) {
        youTubeThumbnailView.setImageResource(R.drawable.no_thumbnail);
        AppUtils.logDebug("devlog", "onThumbnailError");
    }

    @Override
    public void onInitializationSuccess(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader thumbnailLoader) {

        // 썸네일 로딩 핸들러 설정
        thumbnailLoader.setOnThumbnailLoadedListener(this);
        // The map belongs to the caller; a view's loader is recorded here and replaces any loader
        // already stored for that view.
        loaders.put(youTubeThumbnailView, thumbnailLoader);

        youTubeThumbnailView.setImageResource(R.drawable.loading_thumbnail);
        // The view's tag must hold the video id as a String; a tag of any other type throws
        // ClassCastException here.
        String ytId = (String) youTubeThumbnailView.getTag();
        thumbnailLoader.setVideo(ytId);
    }

    @Override
    public void onThumbnailLoaded(YouTubeThumbnailView youTubeThumbnailView, String ytId) {
        try {
            // Reads back the image the loader has just put into the view. Any failure, including a
            // drawable that is not a bitmap or a write error, is swallowed and leaves the view
            // unchanged.
            Bitmap bmp = ((BitmapDrawable) youTubeThumbnailView.getDrawable()).getBitmap();
            String fileName = AppUtils.getStorageDir(context) + ytId;

            // Scales to 192 by 108 before saving, so the stored file is smaller than the loaded
            // image.
            Bitmap scaledBmp = AppUtils.scaleBitmap(bmp, 192, 108);
            AppUtils.saveBitmapAsJpeg(scaledBmp, fileName);

            youTubeThumbnailView.refreshDrawableState();

        } catch (Exception e) {
        }
    }
}
