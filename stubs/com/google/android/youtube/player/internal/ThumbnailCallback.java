// Stand-in for the YouTube player API's thumbnail classes: there is no real YouTube service;
// it draws a plain placeholder bitmap.
package com.google.android.youtube.player.internal;

import android.graphics.Bitmap;

// Callbacks from the thumbnail service; they may arrive on a background thread.
public interface ThumbnailCallback {
    void onThumbnailLoaded(Bitmap bitmap, String videoId, boolean hasPrevious, boolean hasNext);
    void onThumbnailError(String reason, boolean hasPrevious, boolean hasNext);

    abstract class Stub implements ThumbnailCallback {
    }
}
