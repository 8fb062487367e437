// Stand-in for the YouTube player API's thumbnail classes: there is no real YouTube service;
// it draws a plain placeholder bitmap.
package com.google.android.youtube.player.a;

import android.os.RemoteException;

// The thumbnail service handed out by the connection client e.
public interface n {
    void a(String videoId) throws RemoteException;
    void d() throws RemoteException;
}
