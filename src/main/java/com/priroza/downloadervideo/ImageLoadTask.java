/*
 * Fetches a video frame for one list row in the background and shows it in that row's thumbnail
 * when done. It also stores the frame in DownloadAdapter's bitmap cache under the media URL. The
 * row is matched by comparing the holder's position with the position given at creation, so a
 * holder reused for another row is not updated. Callers launch it through start.
 */
package com.priroza.downloadervideo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;

import com.priroza.downloadervideo.DownloadAdapter.DownloadViewHolder;

public class ImageLoadTask extends AsyncTask {
    private Activity activity;
    private Bitmap bitmap;
    private String mediaUrl;
    private DownloadViewHolder source;
    private int position;

    public ImageLoadTask(String url, DownloadViewHolder holder, int position, Activity activity) {
        this.activity = activity;
        source = holder;
        mediaUrl = url;
        this.position = position;
    }

    protected String loadBitmap(String... strArr) {
        try {
            // The fetch is skipped when the holder has moved to another position. Any error leaves
            // bitmap null, and the returned empty string carries no data.
            if (source.position == position) {
                bitmap = DownloadAdapter.getVideoFrame(mediaUrl);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return "";
    }

    protected void onBitmapLoaded(String str) {
        if (bitmap != null) {
            if (source.position == position)
                source.thumbnail.setImageBitmap(bitmap);
            // The bitmap is cached even when the row has changed, so a later bind for the same URL
            // can reuse it.
            DownloadAdapter.getBitmapCache(activity).put(mediaUrl, bitmap);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    void start(String... strArr) {
        // From API 11 on, plain execute runs tasks one at a time, so the thread-pool executor lets
        // several thumbnails load in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strArr);
        } else {
            execute(strArr);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadBitmap((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        onBitmapLoaded((String) result);
    }

    @Override
    protected void onPreExecute() {
    }
}
