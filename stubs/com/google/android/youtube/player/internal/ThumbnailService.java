// Stand-in for the YouTube player API's thumbnail classes: there is no real YouTube service;
// it draws a plain placeholder bitmap.
package com.google.android.youtube.player.internal;

import android.os.RemoteException;

// The thumbnail service handed out by the connection client.
public interface ThumbnailService {
    void requestThumbnail(String videoId) throws RemoteException;
    void release() throws RemoteException;
}
