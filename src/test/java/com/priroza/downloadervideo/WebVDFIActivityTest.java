/*
 * Checks WebVDFIActivity, whose WebView client spots video addresses as the page loads them. The
 * activity lists each video once with its fetched size and title, and downloads a row into
 * IFDDownloader. Each test starts MainActivity and presses the drawer's nav_camera item, so the
 * browser gets the very intent the app sends. Tests then feed the WebViewClient or the HTMLOUT
 * bridge directly. They poll while sizes, metadata and downloads finish on background threads
 * against TestHost's server. The last test covers DownActivityVDFI's own bridge.
 */
package com.priroza.downloadervideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.NavigationView;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.downloadervideo.instaandfacebookdownloader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The browser screen, opened from MainActivity's drawer with the extra "URL". */
@RunWith(RobolectricTestRunner.class)
public class WebVDFIActivityTest {
    private WebVDFIActivity activity;
    private WebView webView;
    private String base;

    @Before
    public void start() throws Exception {
        base = TestHost.base();
        // MainActivity is started only to capture the intent its drawer item sends, including the
        // "URL" extra.
        MainActivity main = TestHost.start(MainActivity.class, null);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_camera, 0);
        activity = TestHost.start(WebVDFIActivity.class, shadowOf(main).getNextStartedActivity());
        webView = (WebView) activity.findViewById(R.id.webView);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void pageLoads(String url) {
        shadowOf(webView).getWebViewClient().onLoadResource(webView, url);
    }

    /**
     * Bodies are stored as UTF-8 bytes, so "0123456789" is served as 10 bytes.
     */
    private static void serve(String path, String body) {
        TestHost.FILES.put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Shows the list with btDownloaded and waits for its rows. */
    private ListView list(int rows) {
        ListView list = (ListView) view(R.id.listview);
        TestHost.waitFor(() -> {
            view(R.id.btDownloaded).performClick();
            return list.getAdapter() != null && list.getAdapter().getCount() == rows;
        });
        TestHost.frames();
        return list;
    }

    private String url(ListView list, int row) {
        return ((VideoItem) list.getAdapter().getItem(row)).getUrl();
    }

    private void enter(String text) {
        EditText search = (EditText) view(R.id.txtSearch);
        search.setText(text);
        // Only ACTION_DOWN of Enter is sent; the field's key handling loads the page on that
        // event.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void searchFieldLoadsAddressesSearchesAndRefusesBlocked() {
        assertEquals(activity.getIntent().getStringExtra("URL"), shadowOf(webView).getLastLoadedUrl());
        enter("www.example.test/clips");
        assertEquals("http://www.example.test/clips", shadowOf(webView).getLastLoadedUrl());
        // Plain words become a video search: spaces turn into '+', '&' into %26 and '#' into %23.
        // So "cat & dog #1" gives "cat+%26+dog+%231", and two exclusions are appended.
        String search = "http://google.com/search?tbm=vid&q=cat+%26+dog+%231 -youtube -site:youtube.com";
        enter("cat & dog #1");
        assertEquals(search, shadowOf(webView).getLastLoadedUrl());
        // A blocked host is not loaded, so the last loaded address remains the search.
        enter("https://m." + PageFetchTask.youPart + PageFetchTask.tubePart + ".com/watch");
        assertEquals(activity.getString(R.string.notsupported), ShadowToast.getTextOfLatestToast());
        assertEquals(search, shadowOf(webView).getLastLoadedUrl());

        // btBack steps back only when the WebView has history.
        view(R.id.btBack).performClick();
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(true);
        view(R.id.btBack).performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void blockedPageIsRefusedAndOthersClearTheSeenVideo() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        shadowOf(webView).setCanGoBack(true);
        client.onPageStarted(webView, "http://www." + PageFetchTask.youPart + PageFetchTask.tubePart + ".com/", null);
        assertEquals(activity.getString(R.string.notsupported), ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        // The page loaded a video, but starting the next page clears it. The address field shows
        // the new page, and the fab stays on the page instead of opening the list.
        pageLoads(base + "/seen.mp4");
        client.onPageStarted(webView, base + "/next", null);
        assertEquals(base + "/next", ((EditText) view(R.id.txtSearch)).getText().toString());
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        view(R.id.fab).performClick();
        assertEquals(View.VISIBLE, view(R.id.lyWebView).getVisibility());
    }

    @Test
    public void loadedVideosAndPlaylistsAreListedOnceAndSized() {
        serve("/plain/a.mp4", "0123456789");
        // The master playlist names two variants, and only the 720 one has a served body.
        serve("/hls/master.m3u8", "#EXTM3U\n360.mp4.m3u8\n720.mp4.m3u8\n");
        serve("/hls/720.mp4", "0123");
        pageLoads(base + "/plain/a.mp4");
        // Of the five loads, the duplicate and the non-video page add nothing. That leaves three
        // rows, with the fbcdn address cut before "&bytestart" and the Instagram address kept
        // whole.
        pageLoads(base + "/plain/a.mp4");
        pageLoads(base + "/x.fbcdn.net/b.mp4?e=1&bytestart=0&byteend=9");
        pageLoads(base + "/x.cdninstagram.com/c.mp4?i=1");
        pageLoads(base + "/page.html");
        ListView list = list(3);
        assertEquals(base + "/x.fbcdn.net/b.mp4?e=1", url(list, 1));
        assertEquals(base + "/x.cdninstagram.com/c.mp4?i=1", url(list, 2));
        TestHost.waitForSize(base + "/plain/a.mp4", 10);

        pageLoads(base + "/hls/master.m3u8");
        list = list(4);
        // The master playlist adds its 720 entry as a row, with ".m3u8" dropped and the name
        // resolved against the playlist's folder. Its body is 4 bytes.
        assertEquals(base + "/hls/720.mp4", url(list, 3));
        TestHost.waitForSize(base + "/hls/720.mp4", 4);
    }

    @Test
    public void metadataPageAddsItsMp4WithPosterAndTitle() throws Exception {
        // The poster is a real PNG so the image loader can decode it.
        TestHost.FILES.put("/poster.png", Files.readAllBytes(Paths.get("src/main/res/drawable/btn_share.png")));
        TestHost.FILES.put("/dm/abc.mp4", new byte[1024 * 1024]);
        // The metadata lists one mp4 and one HLS stream; only the mp4 becomes a row.
        serve("/player/metadata/video/abc", "{\"poster_url\":\"" + base + "/poster.png\",\"title\":\"Clip title\","
                + "\"qualities\":{\"auto\":[{\"type\":\"video/mp4\",\"url\":\"" + base + "/dm/abc.mp4\"},"
                + "{\"type\":\"application/x-mpegURL\",\"url\":\"" + base + "/dm/abc.m3u8\"}]}}");
        String page = "https://www." + PageFetchTask.dailyPart + PageFetchTask.motionPart + ".com/video/abc";
        // Starting this page makes the activity fetch /player/metadata/video/abc over https, which
        // TestHost routes to the local server. The page address is built from PageFetchTask's
        // parts.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, page, null);
        TestHost.waitForSize(base + "/dm/abc.mp4", 1024 * 1024);
        ListView list = list(1);
        assertEquals(base + "/dm/abc.mp4", url(list, 0));
        View row = list.getChildAt(0);
        // The row takes its header from the metadata title, and its size of 1,048,576 bytes shows
        // as "1.0 MB".
        assertEquals("Clip title", ((TextView) row.findViewById(R.id.lblHeader)).getText().toString());
        assertEquals("1.0 MB", ((TextView) row.findViewById(R.id.lblFileSize)).getText().toString());
        // The thumbnail counts as loaded once Picasso's drawable sits in the row's image.
        TestHost.waitFor(() -> ((ImageView) row.findViewById(R.id.image)).getDrawable()
                .getClass().getSimpleName().equals("PicassoDrawable"));
    }

    @Test
    public void playerConfigAddsItsFirstProgressiveMp4() {
        serve("/player.vimeo.com/video/7/config", "{\"request\":{\"files\":{\"progressive\":["
                + "{\"mime\":\"video/mp4\",\"url\":\"" + base + "/vm/7.mp4\"},"
                + "{\"mime\":\"video/mp4\",\"url\":\"" + base + "/vm/7-hd.mp4\"}]}},"
                + "\"video\":{\"title\":\"Config title\",\"thumbs\":{\"base\":\"" + base + "/thumb\"}}}");
        // The config response is read when the WebView requests it. Of two progressive mp4 files
        // only the first is listed, and its title comes from video.title.
        shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, base + "/player.vimeo.com/video/7/config");
        ListView list = list(1);
        assertEquals(base + "/vm/7.mp4", url(list, 0));
        assertEquals("Config title", WebVDFIActivity.videoInfos.get(base + "/vm/7.mp4").getTitle());
    }

    @Test
    public void pageVideoTagsAreAddedThroughTheBridge() {
        // Loading a non-video resource makes the activity load the bridge script, which hands the
        // page's HTML to HTMLOUT.
        pageLoads(base + "/style.css");
        assertEquals("javascript:HTMLOUT.processHTML(document.documentElement.outerHTML);",
                shadowOf(webView).getLastLoadedUrl());
        ((WebVDFIActivity.JsBridge) shadowOf(webView).getJavascriptInterface("HTMLOUT")).processHTML(
                "<html><body><video src=\"" + base + "/tag.mp4\" poster=\"p.jpg\"></video>"
                        + "<video src=\"" + base + "/tag.webm\"></video></body></html>");
        // Of the two video tags, only the .mp4 source is listed.
        ListView list = list(1);
        assertEquals(base + "/tag.mp4", url(list, 0));
    }

    @Test
    public void buttonsShowTheListWithTheSeenVideoSelectedAndReturn() {
        // With no video seen yet, the fab keeps the page shown.
        view(R.id.fab).performClick();
        assertEquals(View.VISIBLE, view(R.id.lyWebView).getVisibility());
        pageLoads(base + "/one.mp4");
        pageLoads(base + "/two.mp4");
        // After two loads, the fab opens the list with the last seen video, row 1, selected and
        // tinted 0xFFAA99AA.
        view(R.id.fab).performClick();
        assertEquals(View.VISIBLE, view(R.id.lyDownloaded).getVisibility());
        assertEquals(View.GONE, view(R.id.lyWebView).getVisibility());
        ListView list = (ListView) view(R.id.listview);
        TestHost.frames();
        assertEquals(1, list.getSelectedItemPosition());
        View selected = list.getChildAt(1).findViewById(R.id.ly);
        assertEquals(0xFFAA99AA, ((ColorDrawable) selected.getBackground()).getColor());

        view(R.id.btBrowser).performClick();
        assertEquals(View.VISIBLE, view(R.id.lyWebView).getVisibility());
        assertEquals(View.GONE, view(R.id.lyDownloaded).getVisibility());
        // Seeing one.mp4 again moves the tint to row 0 and clears row 1's background.
        pageLoads(base + "/one.mp4");
        view(R.id.fab).performClick();
        TestHost.frames();
        assertEquals(0xFFAA99AA, ((ColorDrawable) list.getChildAt(0).findViewById(R.id.ly).getBackground()).getColor());
        assertNull(list.getChildAt(1).findViewById(R.id.ly).getBackground());
        // btVideos starts MediasVDFIActivity.
        view(R.id.btVideos).performClick();
        assertEquals(MediasVDFIActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rowDownloadRunsThroughTheListener() {
        serve("/x.fbcdn.net/d.mp4", "video bytes");
        pageLoads(base + "/x.fbcdn.net/d.mp4?tok=1");
        // A row's download shows a dialog while it runs. The dialog closes when the 11 bytes of
        // "video bytes" are saved as d.mp4 with the query dropped, and one notification is posted.
        list(1).getChildAt(0).findViewById(R.id.btDownload).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "IFDDownloader/d.mp4");
        TestHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(11, saved.length());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void nameOutsideTheFolderIsRefused() {
        serve("/x.fbcdn.net/..", "escape");
        // The ".mp4" in the query gets this address listed, but the name taken from its ".." path
        // would leave the folder. The download is refused with a toast, and no notification is
        // posted.
        pageLoads(base + "/x.fbcdn.net/..?f=.mp4?");
        list(1).getChildAt(0).findViewById(R.id.btDownload).performClick();
        TestHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Invalid file name", ShadowToast.getTextOfLatestToast());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void backGoesFromListToPageThenHistoryThenAsks() {
        // Back first closes the list, then steps back in page history. Only when there is no
        // history does it ask before leaving.
        view(R.id.btDownloaded).performClick();
        activity.onBackPressed();
        assertEquals(View.VISIBLE, view(R.id.lyWebView).getVisibility());
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(false);
        TestHost.backAsksBeforeLeaving(activity);
    }

    @Test
    public void downActivityLoadsItsUrlAndParsesThroughItsBridge() {
        Intent intent = new Intent(activity, DownActivityVDFI.class).putExtra("url", base + "/down");
        DownActivityVDFI down = TestHost.start(DownActivityVDFI.class, intent);
        WebView downView = (WebView) down.findViewById(R.id.webView);
        // DownActivityVDFI loads the address in its "url" extra.
        assertEquals(base + "/down", shadowOf(downView).getLastLoadedUrl());
        String inject = "javascript:HTMLOUT.processHTML(document.documentElement.outerHTML);";
        shadowOf(downView).getWebViewClient().onLoadResource(downView, base + "/a.js");
        // The first resource load injects the bridge script.
        assertEquals(inject, shadowOf(downView).getLastLoadedUrl());
        downView.loadUrl(base + "/down");
        shadowOf(downView).getWebViewClient().onLoadResource(downView, base + "/b.js");
        // After the page is loaded again, a further resource load leaves the page as the last
        // loaded address, with no injection.
        assertEquals(base + "/down", shadowOf(downView).getLastLoadedUrl());

        ((DownActivityVDFI.JsBridge) shadowOf(downView).getJavascriptInterface("HTMLOUT"))
                .processHTML("<video src=\"" + base + "/d.mp4\"></video>");
        // Once the bridge has received HTML, a later resource load injects the script again. The
        // load is repeated on each poll until it does.
        TestHost.waitFor(() -> {
            shadowOf(downView).getWebViewClient().onLoadResource(downView, base + "/c.js");
            return inject.equals(shadowOf(downView).getLastLoadedUrl());
        });
    }
}
