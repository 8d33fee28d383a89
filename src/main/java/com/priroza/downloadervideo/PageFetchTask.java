/*
 * Downloads the text body of the URL given to the constructor on a background thread, then passes
 * it to onContentFetched on the main thread. onContentFetched is empty here, so a subclass
 * overrides it to use the result. The execute arguments are ignored. A failed fetch yields
 * whatever text was read before the error.
 */
package com.priroza.downloadervideo;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class PageFetchTask extends AsyncTask {
    /**
     * These are public static string fragments; nothing in this class reads them.
     */
    public static String bookPart = "book";

    public static String dailyPart = "daily";

    public static String facePart = "face";

    public static String googPart = "goog";
    public static String insPart = "ins";
    public static String tagramPart = "tagram";

    public static String tubePart = "tube";

    public static String vimPart = "vim";
    public static String eoPart = "eo";
    public static String motionPart = "motion";
    public static String youPart = "you";
    private String url;

    public PageFetchTask(String url) {
        this.url = url;
    }

    /**
     * Each line is appended with a newline, so two lines a and b come back as a, newline, b,
     * newline, whatever line endings the server sent. On any Exception the stack trace is printed
     * and the text read so far is returned, which may be empty. Any other Throwable is rethrown
     * after disconnecting.
     */
    protected String fetchContent(String... strArr) {
        HttpURLConnection httpURLConnection = null;
        StringBuilder sb = new StringBuilder();
        try {
            httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
            BufferedInputStream bufferedInputStream = new BufferedInputStream(httpURLConnection.getInputStream());
            // InputStreamReader without a charset uses the platform default, which on Android is
            // UTF-8.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(bufferedInputStream));
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                }
                sb.append(readLine).append("\n");
            }
            // The connection is disconnected on every path: success, Exception and any other
            // Throwable.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        } catch (Throwable th2) {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
            throw th2;
        }
        return sb.toString();
    }

    protected void onContentFetched(String str) {
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchContent((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        onContentFetched((String) result);
    }
}
