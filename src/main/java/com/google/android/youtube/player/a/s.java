package com.google.android.youtube.player.a;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.google.android.youtube.player.YouTubeThumbnailView;

public final class s extends com.google.android.youtube.player.a.a {
    private boolean d;
    private boolean e;
    private e b;
    private n c_4;
    private final Handler a;

    public s(e connectionClient, YouTubeThumbnailView thumbnailView) {
        super(thumbnailView);
        this.b = c.a(connectionClient, "connectionClient cannot be null");

        // c_4 is obtained from connectionClient together with the callback object below, so every
        // later request and result goes through it.
        this.c_4 = connectionClient.a(new a());
        // The handler is tied to the main looper whatever thread builds this object, so posted
        // results always run on the main thread.
        this.a = new Handler(Looper.getMainLooper());
    }

    @Override
    public final void b(String videoId) {
        try {
            this.c_4.a(videoId);
        } catch (RemoteException ex) {
            // The remote failure is rethrown unchecked, so callers see an IllegalStateException.
            throw new IllegalStateException(ex);
        }
    }

    @Override
    protected final boolean b() {
        // This turns false once d() has cleared c_4.
        return super.b() && this.c_4 != null;
    }

    @Override
    public final void d() {
        try {
            this.c_4.d();
        } catch (RemoteException ex) {
            // ignored while releasing
        }

        // The RemoteException above is swallowed so that this release and the nulling below still
        // happen.
        this.b.d();
        this.c_4 = null;
        this.b = null;
    }

    // Results arrive off the main thread and are posted to it through the handler.
    private final class a extends m.a {
        private a() {
        }

        @Override
        public final void a(final Bitmap bitmap, final String videoId, final boolean hasPrevious, final boolean hasNext) {
            s.this.a.post(new Runnable() {
                @Override
                public final void run() {
                    // The flags are stored before the result is handed on, so they match this
                    // result when it arrives.
                    s.this.d = hasPrevious;
                    s.this.e = hasNext;
                    s.this.a(bitmap, videoId);
                }
            });
        }

        @Override
        public final void a(final String reason, final boolean hasPrevious, final boolean hasNext) {
            s.this.a.post(new Runnable() {
                @Override
                public final void run() {
                    s.this.d = hasPrevious;
                    s.this.e = hasNext;
                    s.this.c(reason);
                }
            });
        }
    }
}
