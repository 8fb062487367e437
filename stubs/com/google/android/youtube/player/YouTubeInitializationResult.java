// Stand-in for the YouTube player API's thumbnail classes: there is no real YouTube service;
// it draws a plain placeholder bitmap.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    /**
     * Only four values; the YouTube API's enum also has network, service-version and signature
     * errors.
     */
    SUCCESS, SERVICE_MISSING, DEVELOPER_KEY_INVALID, INTERNAL_ERROR
}
