/*
 * Downloads a URL with a blocking HTTP GET and returns the response body as one string, or null
 * when the request throws. The callers in this package run it on worker threads because it waits
 * until the whole body is read.
 */
package dorsalia.kim.childvideo.youtube;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpFetcher {

    /**
     * Reads the stream to its end and joins the lines with their line breaks dropped, so "a\nb"
     * becomes "ab". The stream is closed even when reading fails.
     */
    private static String readStream(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line;
        String result = "";
        try {
            while ((line = reader.readLine()) != null) {
                result += line;
            }
        } finally {
            is.close();
        }
        return result;
    }

    /**
     * Returns the body text, or the fixed text "Did not work!" when the entity has no content
     * stream. When any exception occurs it is only logged, and the method returns null.
     */
    public static String fetch(String url) {
        String result = null;
        HttpResponse response;
        try {
            HttpClient httpclient = new DefaultHttpClient();
            response = httpclient.execute(new HttpGet(url));
            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();

            if (is != null) {
                result = readStream(is);

            } else {
                result = "Did not work!";
            }

        } catch (Exception e) {
            Log.d("InputStream", e.toString());
        }
        return result;
    }
}
