// Stand-in for the YouTube player API's thumbnail classes: there is no real YouTube service;
// it draws a plain placeholder bitmap.
package com.google.android.youtube.player.internal;

import android.graphics.Bitmap;

import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;

// Base loader: keeps the view and the listener, and hands results to them on the caller's thread.
public abstract class AbstractThumbnailLoader implements YouTubeThumbnailLoader {

    private final YouTubeThumbnailView view;
    private OnThumbnailLoadedListener listener;
    private boolean released;

    public AbstractThumbnailLoader(YouTubeThumbnailView view) {
        this.view = view;
    }

    @Override
    public final void setOnThumbnailLoadedListener(OnThumbnailLoadedListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setVideo(String videoId) {
        if (!isAvailable()) {
            throw new IllegalStateException("This YouTubeThumbnailLoader has been released");
        }
        requestVideo(videoId);
    }

    @Override
    public final void release() {
        if (!released) {
            released = true;
            releaseService();
        }
    }

    protected boolean isAvailable() {
        return !released;
    }

    public abstract void requestVideo(String videoId);
    public abstract void releaseService();

    protected final void deliverThumbnail(Bitmap bitmap, String videoId) {
        view.setImageBitmap(bitmap);
        if (listener != null) {
            listener.onThumbnailLoaded(view, videoId);
        }
    }

    protected final void deliverError(String reason) {
        ErrorReason errorReason = ErrorReason.UNKNOWN;
        for (ErrorReason value : ErrorReason.values()) {
            if (value.name().equals(reason)) {
                errorReason = value;
            }
        }
        if (listener != null) {
            listener.onThumbnailError(view, errorReason);
        }
    }
}
