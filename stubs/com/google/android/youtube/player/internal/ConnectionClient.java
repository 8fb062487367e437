// Stand-in for the YouTube player API's thumbnail classes: there is no real YouTube service;
// it draws a plain placeholder bitmap.
package com.google.android.youtube.player.internal;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

// Connection client stand-in: makes placeholder thumbnails, in request order, on one daemon thread.
public class ConnectionClient {

    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "thumbnail-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private volatile boolean disconnected;

    public ThumbnailService connect(ThumbnailCallback callback) {
        return new Service(callback);
    }

    public void disconnect() {
        disconnected = true;
        executor.shutdown();
    }

    private final class Service implements ThumbnailService {

        private final ThumbnailCallback callback;
        private volatile boolean closed;

        Service(ThumbnailCallback callback) {
            this.callback = callback;
        }

        @Override
        public void requestThumbnail(String videoId) {
            try {
                executor.execute(() -> load(videoId));
            } catch (RejectedExecutionException ex) {
                // disconnected: the request is ignored
            }
        }

        @Override
        public void release() {
            closed = true;
        }

        private void load(String videoId) {
            if (closed || disconnected) {
                return;
            }
            if (videoId != null && videoId.matches("[A-Za-z0-9_-]{11}")) {
                float hue = (videoId.hashCode() & 0x7fffffff) % 360;
                Bitmap bitmap = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.HSVToColor(new float[] {hue, 0.5f, 0.8f}));
                callback.onThumbnailLoaded(bitmap, videoId, false, false);
            } else {
                callback.onThumbnailError("NOT_FOUND", false, false);
            }
        }
    }
}
