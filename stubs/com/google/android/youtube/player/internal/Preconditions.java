// Stand-in for the YouTube player API's thumbnail classes: there is no real YouTube service;
// it draws a plain placeholder bitmap.
package com.google.android.youtube.player.internal;

public final class Preconditions {

    public static <T> T checkNotNull(T ref, Object message) {
        if (ref == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return ref;
    }
}
