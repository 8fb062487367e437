/*
 * Links a thumbnail view to a remote thumbnail service. The constructor connects through the
 * ConnectionClient and passes in a Callback, and gets back the service that requestVideo sends ids
 * to. Results arrive through that Callback, which posts them to the main thread, stores the
 * previous/next flags and hands the bitmap or error reason to the base class. releaseService is
 * the last call: it releases the service, disconnects the client and clears both references, after
 * which isAvailable reports false.
 */
package com.google.android.youtube.player.internal;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.google.android.youtube.player.YouTubeThumbnailView;

public final class RemoteThumbnailLoader extends AbstractThumbnailLoader {
    /**
     * These two flags are rewritten by every result, always on the main thread, so they describe
     * the most recent thumbnail or error.
     */
    private boolean hasPrevious;
    private boolean hasNext;
    private ConnectionClient connectionClient;
    /**
     * Null from releaseService on; every remote call in this class goes through it.
     */
    private ThumbnailService service;
    private final Handler handler;

    public RemoteThumbnailLoader(ConnectionClient connectionClient, YouTubeThumbnailView thumbnailView) {
        super(thumbnailView);
        this.connectionClient = Preconditions.checkNotNull(connectionClient, "connectionClient cannot be null");

        // service is obtained from connectionClient together with the callback object below, so
        // every later request and result goes through it.
        this.service = connectionClient.connect(new Callback());
        // The handler is tied to the main looper whatever thread builds this object, so posted
        // results always run on the main thread.
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public final void requestVideo(String videoId) {
        try {
            this.service.requestThumbnail(videoId);
        } catch (RemoteException ex) {
            // The remote failure is rethrown unchecked, so callers see an IllegalStateException.
            throw new IllegalStateException(ex);
        }
    }

    @Override
    protected final boolean isAvailable() {
        // This turns false once releaseService() has cleared service.
        return super.isAvailable() && this.service != null;
    }

    @Override
    public final void releaseService() {
        try {
            // The service is told to release before the client disconnects, while the connection
            // is still up.
            this.service.release();
        } catch (RemoteException ex) {
            // ignored while releasing
        }

        // The RemoteException above is swallowed so that this release and the nulling below still
        // happen.
        this.connectionClient.disconnect();
        this.service = null;
        this.connectionClient = null;
    }

    // Results arrive off the main thread and are posted to it through the handler.
    private final class Callback extends ThumbnailCallback.Stub {
        private Callback() {
        }

        @Override
        public final void onThumbnailLoaded(final Bitmap bitmap, final String videoId, final boolean hasPrevious, final boolean hasNext) {
            // Callback runs on whatever thread the remote side uses, so nothing in the loader is
            // touched until the runnable runs on the main looper.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The flags are stored before the result is handed on, so they match this
                    // result when it arrives.
                    RemoteThumbnailLoader.this.hasPrevious = hasPrevious;
                    RemoteThumbnailLoader.this.hasNext = hasNext;
                    deliverThumbnail(bitmap, videoId);
                }
            });
        }

        @Override
        public final void onThumbnailError(final String reason, final boolean hasPrevious, final boolean hasNext) {
            // Same order as the loaded case: the flags are stored first, then the error is handed
            // on.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    RemoteThumbnailLoader.this.hasPrevious = hasPrevious;
                    RemoteThumbnailLoader.this.hasNext = hasNext;
                    deliverError(reason);
                }
            });
        }
    }
}
