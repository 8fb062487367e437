/*
 * Copies named files between two directories on a new thread and deletes each source after its
 * copy closes. start only spawns the thread. moveFiles walks the list in order and posts per-file
 * progress and a final message to the handler, whose looper runs the receiver.
 */
package dorsalia.kim.childvideo.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Moves the named files from srcDir to destDir on a thread. Each file sends arg1 999 with a
 * "msg" text; the end sends arg1 -1.
 */
public class FileCopyTask {
    Context context;
    ArrayList<String> files;
    /**
     * Paths are built by plain concatenation, so both directories must end with a separator: "/a/"
     * + "x" gives "/a/x".
     */
    String srcDir;
    String destDir;

    public FileCopyTask(Context context, ArrayList<String> files, String srcDir, String destDir) {
        this.context = context;
        this.files = files;
        this.srcDir = srcDir;
        this.destDir = destDir;
    }

    void moveFiles(Handler handler, int what) {
        for (int i = 0; i < files.size(); i++) {
            File src = new File(srcDir + files.get(i));
            // Missing entries and directories are skipped with no progress message, so with three
            // names and the second missing, the texts are "1/3" then "3/3".
            if (!src.isFile()) {
                continue;
            }
            try (FileInputStream in = new FileInputStream(src);
                 FileOutputStream out = new FileOutputStream(destDir + files.get(i))) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                AppUtils.logError("devlog", "file move failed [%s]", src.getPath());
                continue;
            }
            // Deletion waits until try-with-resources has closed both streams, and a failed copy
            // never reaches it.
            src.delete();

            Message msg = handler.obtainMessage(what, 999, 0);
            Bundle data = new Bundle();
            data.putString("msg", String.format("%d/%d", i + 1, files.size()));
            msg.setData(data);
            handler.sendMessage(msg);
        }
        // Sent even for an empty list or when every file failed.
        handler.sendMessage(handler.obtainMessage(what, -1, 0));
    }

    public void start(final Handler handler, final int what) {
        new Thread(new Runnable() {
            public void run() {
                moveFiles(handler, what);
            }
        }).start();
    }
}
