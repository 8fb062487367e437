// Stand-in for the YouTube player API's thumbnail classes: there is no real YouTube service;
// it draws a plain placeholder bitmap.
package com.google.android.youtube.player;

/**
 * Single-video loading only; the YouTube API's loader also has setPlaylist, next and previous.
 */
public interface YouTubeThumbnailLoader {

    enum ErrorReason {
        NETWORK_ERROR, NOT_FOUND, INTERNAL_ERROR, UNKNOWN
    }

    interface OnThumbnailLoadedListener {
        void onThumbnailLoaded(YouTubeThumbnailView view, String videoId);
        void onThumbnailError(YouTubeThumbnailView view, ErrorReason reason);
    }

    void setOnThumbnailLoadedListener(OnThumbnailLoadedListener listener);
    void setVideo(String videoId);
    void release();
}
