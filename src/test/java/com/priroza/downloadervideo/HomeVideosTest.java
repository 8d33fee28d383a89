/*
 * Drives MainActivity's Instagram and Facebook tabs as if their WebViews had loaded video
 * addresses. It then checks the rows each tab lists, the sizes fetched from TestHost's local
 * server, the thumbnail cache, the download badges and notification, and deletion through a
 * confirm dialog. Every test feeds the tab's WebViewClient directly, because Robolectric's WebView
 * fetches nothing. Results are read after TestHost runs frames or polls for background work.
 */
package com.priroza.downloadervideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.downloadervideo.instaandfacebookdownloader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

/** The home tabs' found videos: each is spotted as its WebView loads it, listed, sized and saved. */
@RunWith(RobolectricTestRunner.class)
public class HomeVideosTest {
    /**
     * 1,048,576 bytes, the unit behind the "1.0 MB" and "2.0 MB" size labels checked below.
     */
    private static final int MEGABYTE = 1024 * 1024;
    private MainActivity activity;
    private String base;

    @Before
    public void start() throws Exception {
        // The shared server and its https redirection are set up before the activity starts, so
        // any fetch the activity makes finds them.
        base = TestHost.base();
        activity = TestHost.start(MainActivity.class, null);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Calls onLoadResource as the page would for each subresource; this is the hook the tabs watch
     * for videos.
     */
    private void pageLoads(int webViewId, String url) {
        WebView webView = (WebView) view(webViewId);
        shadowOf(webView).getWebViewClient().onLoadResource(webView, url);
    }

    /** Has the Facebook page load a video; returns its listed row. */
    private View facebookRow(String path) {
        // The order matters: the tab is switched first, then the load is reported, then the list
        // is opened. Frames run so the ListView has laid out the row that getChildAt(0) returns,
        // which is null before layout. The "?t=1" suffix stays in the row's URL, and the failure
        // toast later ends with it.
        view(R.id.btGoFacebook).performClick();
        pageLoads(R.id.webViewFacebook, base + path + "?t=1");
        view(R.id.rlDownloadFb).performClick();
        TestHost.frames();
        return ((ListView) view(R.id.lvFace)).getChildAt(0);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void facebookVideoIsCutAtByteRangeListedOnceAndSized() {
        // The server matches on path only, so every query variant of this clip is answered with
        // this 1 MB body.
        TestHost.FILES.put("/v.fbcdn.net/clip.mp4", new byte[MEGABYTE]);
        String video = base + "/v.fbcdn.net/clip.mp4?x=1";
        view(R.id.btGoFacebook).performClick();
        // These are two byte ranges of one clip. The expected row URL is everything before
        // "&bytestart", so both collapse into one entry.
        pageLoads(R.id.webViewFacebook, video + "&bytestart=0&byteend=99");
        pageLoads(R.id.webViewFacebook, video + "&bytestart=100&byteend=199");
        // A fbcdn address with no query adds no row; the count below stays 1.
        pageLoads(R.id.webViewFacebook, base + "/v.fbcdn.net/bare.mp4");
        ListView list = (ListView) view(R.id.lvFace);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(video, ((VideoItem) list.getAdapter().getItem(0)).getUrl());
        assertEquals(View.VISIBLE, view(R.id.rlDownloadFb).getVisibility());
        // The size is fetched off the main thread, so the test polls until videoInfos holds the
        // body length, 1,048,576.
        TestHost.waitForSize(video, MEGABYTE);
        assertEquals(MEGABYTE, WebVDFIActivity.videoInfos.get(video).getSize());

        view(R.id.rlDownloadFb).performClick();
        assertEquals(View.VISIBLE, view(R.id.llFace).getVisibility());
        // The first back press hides the list, and rlWaitFb then opens it again just as
        // rlDownloadFb does.
        view(R.id.imgBackFb).performClick();
        view(R.id.rlWaitFb).performClick();
        assertEquals(View.VISIBLE, view(R.id.llFace).getVisibility());
    }

    @Test
    public void instagramVideoIsKeptWholeAndItsRowShowsNameSizeAndFrame() {
        TestHost.FILES.put("/v.cdninstagram.com/reel.mp4", new byte[2 * MEGABYTE]);
        // Unlike Facebook's, the Instagram URL keeps "&bytestart=0" in its row.
        String video = base + "/v.cdninstagram.com/reel.mp4?a=1&bytestart=0";
        // Registers an 8×8 frame at time 1 for this exact data source, so the thumbnail fetch for
        // this URL yields a bitmap.
        ShadowMediaMetadataRetriever.addFrame(video, new HashMap<String, String>(), 1,
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        view(R.id.btGoInstagram).performClick();
        pageLoads(R.id.webViewInstagram, video);
        // A repeated load of the same URL keeps a single row.
        pageLoads(R.id.webViewInstagram, video);
        ListView list = (ListView) view(R.id.lvInst);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, view(R.id.rlDownloadInst).getVisibility());
        TestHost.waitForSize(video, 2 * MEGABYTE);

        view(R.id.rlDownloadInst).performClick();
        TestHost.frames();
        View row = list.getChildAt(0);
        // The header is the last path segment with its query. The size of 2,097,152 bytes reads as
        // "2.0 MB".
        assertEquals("reel.mp4?a=1&bytestart=0", text(row, R.id.lblHeader));
        assertEquals("2.0 MB", text(row, R.id.lblFileSize));
        // The thumbnail is made in the background and cached by URL. assertSame then proves the
        // row's ImageView shows that very cached bitmap.
        TestHost.waitFor(() -> activity.getBitmapCache().get(video) != null);
        ImageView thumbnail = (ImageView) row.findViewById(R.id.image);
        assertSame(activity.getBitmapCache().get(video), ((BitmapDrawable) thumbnail.getDrawable()).getBitmap());
    }

    @Test
    public void rowDownloadSavesFileCountsBadgesAndNotifies() {
        // The latch keeps the server from answering saved.mp4 until countDown, so the download
        // stays waiting while its badge is read.
        CountDownLatch held = new CountDownLatch(1);
        TestHost.HELD.put("/v.fbcdn.net/saved.mp4", held);
        TestHost.FILES.put("/v.fbcdn.net/saved.mp4", new byte[4096]);
        View row = facebookRow("/v.fbcdn.net/saved.mp4");
        row.findViewById(R.id.btDownload).performClick();
        // A second press on the same row must not queue the video twice. The waiting badge reads
        // "1", and the "download" count in the "videodownload" preferences is 1.
        row.findViewById(R.id.btDownload).performClick();
        assertEquals("1", text(view(R.id.rlWaitLittleFb), R.id.lblWaitFb));
        assertEquals(View.VISIBLE, view(R.id.rlWaitFb).getVisibility());
        assertEquals(1, activity.getSharedPreferences("videodownload", Context.MODE_PRIVATE).getInt("download", 0));

        // Releasing the latch lets the server send its 4096 bytes. The download badge then reaches
        // "1" and the waiting one drops to "0".
        held.countDown();
        TestHost.waitFor(() -> "1".equals(text(view(R.id.rlDownloadLittleFb), R.id.lblDownloadFb)));
        assertEquals("0", text(view(R.id.rlWaitLittleFb), R.id.lblWaitFb));
        assertEquals(View.GONE, view(R.id.rlWaitFb).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.rlDownloadLittleFb).getVisibility());
        // The file lands in filesDir/IFDDownloader under the path's last segment, without the
        // "?t=1" query.
        assertEquals(4096, new File(activity.getFilesDir(), "IFDDownloader/saved.mp4").length());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void instagramDownloadDropsTheQueryAndCountsItsOwnBadges() {
        TestHost.FILES.put("/v.cdninstagram.com/story.mp4", new byte[64]);
        view(R.id.btGoInstagram).performClick();
        // The "?s=2" query is dropped from the saved name below. Only Instagram's badges change,
        // and Facebook's download badge stays GONE.
        pageLoads(R.id.webViewInstagram, base + "/v.cdninstagram.com/story.mp4?s=2");
        view(R.id.rlDownloadInst).performClick();
        TestHost.frames();
        ((ListView) view(R.id.lvInst)).getChildAt(0).findViewById(R.id.btDownload).performClick();
        TestHost.waitFor(() -> "1".equals(text(view(R.id.rlDownloadLittleInst), R.id.lblDownloadInst)));
        assertEquals(64, new File(activity.getFilesDir(), "IFDDownloader/story.mp4").length());
        assertEquals("0", text(view(R.id.rlWaitLittleInst), R.id.lblWaitInst));
        assertEquals(View.GONE, view(R.id.rlDownloadLittleFb).getVisibility());
    }

    @Test
    public void failedDownloadShowsItsMessage() {
        // FILES has no entry for gone.mp4, so the server answers 404.
        View row = facebookRow("/v.fbcdn.net/gone.mp4");
        row.findViewById(R.id.btDownload).performClick();
        TestHost.waitFor(() -> "0".equals(text(view(R.id.rlWaitLittleFb), R.id.lblWaitFb)));
        // The error toast ends with the full requested address, query included.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("/v.fbcdn.net/gone.mp4?t=1"));
        assertEquals(View.GONE, view(R.id.rlDownloadLittleFb).getVisibility());
    }

    @Test
    public void deleteRemovesRowAfterYesOnly() {
        View row = facebookRow("/v.fbcdn.net/kept.mp4");
        ListView list = (ListView) view(R.id.lvFace);
        row.findViewById(R.id.btDelete).performClick();
        // answer presses the last alert dialog's button and runs frames. No keeps the row; Yes
        // removes it.
        TestHost.answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, list.getAdapter().getCount());
        row.findViewById(R.id.btDelete).performClick();
        TestHost.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getCount());
    }
}
