/*
 * Compares the installed app version with the version shown on the app's Play Store page, on a
 * background thread. start records the handler and message code and runs checkUpdate, which
 * scrapes the store page through fetchStoreVersion. checkUpdate records the check time only when a
 * version was found. It reports -1 when no version was found, 1 for any difference and 0 for a
 * match, both as its return value and through sendStatus.
 */
package dorsalia.kim.childvideo.youtube;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import dorsalia.kim.childvideo.util.AppSettings;
import dorsalia.kim.childvideo.util.AppUtils;

public class VersionChecker {

    Context context;
    Handler handler;
    int what;


    public VersionChecker(Context context){
        this.context = context;
    }


    /**
     * Returns the text after the first softwareVersion"> marker, up to the next '<' and trimmed.
     * Returns null when the page cannot be fetched, lacks the marker, or has no '<' within the 100
     * characters after it.
     */
    private String fetchStoreVersion(String packageName) {
        String newVersion = null;
        String html = "";
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection)
                    new URL("https://play.google.com/store/apps/details?id=" + packageName).openConnection();
            if (urlConnection == null) {
                return newVersion;
            }
            // Only the connect phase is limited, to five seconds. A non-200 response leaves html
            // empty, and the marker search below then returns null.
            urlConnection.setConnectTimeout(5000);
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String str;
                while ((str = br.readLine()) != null) {
                    // Lines are joined without separators, so a marker that the page splits across
                    // lines is still found.
                    html += str;
                }
                br.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return newVersion;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        // parsing data
        String tag;
        int startIndex;

        tag = "softwareVersion\">";
        startIndex = html.indexOf(tag);

        if (startIndex == -1) {
            return null;
        }

        // Looks at most 100 characters past the marker. Example: if the marker is followed by "
        // 1.2.3 </div>", '<' sits at index 7 and the trimmed result is "1.2.3".
        String temp = html.substring(startIndex + tag.length(), Math.min(startIndex + tag.length() + 100, html.length()));
        int endIndex = temp.indexOf("<");
        if (endIndex == -1) {
            return null;
        }
        newVersion = temp.substring(0, endIndex).trim();

        return newVersion;
    }

    public int checkUpdate(){
        String currentVersion = AppUtils.getAppVersion(context);
        String packageName = context.getPackageName();

        String storeVersion = fetchStoreVersion(packageName);
        if(storeVersion == null || storeVersion.isEmpty()) {
            sendStatus(-1, 0);
            return -1;
        }

        // The check time is recorded only after a version has been read, so failed checks leave it
        // unchanged.
        AppSettings.updateMarketVersionCheckTime();

        // Any textual difference counts as an update, including a store version older than the
        // installed one.
        if (storeVersion != null && !currentVersion.equals(storeVersion)){
            sendStatus(1, 0);
            return 1;
        }

        sendStatus(0, 0);
        return 0;
    }

    void sendStatus(int arg1, int arg2){
        if(handler == null)
            return;
        Message msg = new Message();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        handler.sendMessage(msg);
    }


    /**
     * Each call starts a new thread and returns at once; with a null handler the result is
     * computed but not reported.
     */
    public void start(Handler handler, int what){
        this.handler = handler;
        this.what = what;

        Thread t = new Thread(new Runnable() {
            public void run() {
                checkUpdate();
            }
        });
        t.start();
    }
}
