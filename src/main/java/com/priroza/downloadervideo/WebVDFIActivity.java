/*
 * Runs an in-app browser that watches what its WebView loads, collects downloadable video URLs,
 * and downloads the one the user picks into an IFDDownloader folder. Several detectors feed one
 * pipeline: resource URL patterns, HLS playlists, two JSON metadata endpoints and an HTML snapshot
 * passed through a JavaScript bridge. Each detector appends a VideoItem to mediaItems unless a
 * matching one exists, sets currentUrl, and calls fetchContentLength, which records the size in
 * the static videoInfos map keyed by URL. The metadata paths also store poster and title there.
 * The download list is built lazily over the same mediaItems list, and choosing a row starts a
 * DownloadTask that streams the file and then posts a notification.
 */
package com.priroza.downloadervideo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.LruCache;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.downloadervideo.instaandfacebookdownloader.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts three layouts (browser, downloaded list, videos), swapped by visibility; the WebView is
 * paused whenever the browser layout is left and resumed by showWebView or onResume.
 */
public class WebVDFIActivity extends AppCompatActivity {
    /**
     * Takes two parameters, the source URL and the file name. The String result is always null, so
     * success or failure is passed from doInBackground to onPostExecute through errorMessage, and
     * progress is written to the activity's dialog field, which onPreExecute creates.
     */
    class DownloadTask extends AsyncTask<String, Integer, String>
    {
        /**
         * Stays null on success; holds the caught exception's message otherwise.
         */
        private String errorMessage;

        /**
         * Downloading file in background thread
         * */
        @Override
        protected String doInBackground(String... f_url) {
            try
            {
                // f_url[0] is the URL to fetch and f_url[1] the bare file name appended to the
                // target folder.
                URL url = new URL(f_url[0]);
                // This first connection only supplies the content length; the body is read through
                // the separate stream that url.openStream() opens below.
                URLConnection conection = url.openConnection();
                conection.connect();
                // getting file length
                int lenghtOfFile = conection.getContentLength();

                // input stream to read file - with 8k buffer
                InputStream input = new BufferedInputStream(url.openStream());

                // Output stream to write file
                OutputStream output = null;
                // Writes to shared external storage when it is mounted, otherwise to the app's
                // private files directory; both branches build the same IFDDownloader subfolder.
                if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                {
                    File file = new File(Environment.getExternalStorageDirectory()
                            + File.separator
                            + "IFDDownloader/"
                   	   );
                   	   
                    // mkdir creates only this last level, whose parent is the storage root or the
                    // files directory.
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    // Stored in the activity field so onPostExecute can pass the same path to the
                    // notification.
                    downloadedPath = Environment.getExternalStorageDirectory()
                            + File.separator
                            + "IFDDownloader/"
                            + f_url[1];
                    // Must run before the FileOutputStream is opened. A name such as "../a.mp4"
                    // resolves outside the folder, so it throws here, and the message reaches the
                    // user as a toast without any file being created.
                    ensureInsideFolder(file, downloadedPath);
                    output = new FileOutputStream(downloadedPath);

                }
                else
                {
                    File file = new File(getApplication().getFilesDir()
                            + File.separator
                            + "IFDDownloader/"
                   	   );
                   	   
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    downloadedPath = getApplication().getFilesDir()
                            + File.separator
                            + "IFDDownloader/"
                            + f_url[1];
                    ensureInsideFolder(file, downloadedPath);
                    output = new FileOutputStream(downloadedPath);
                }

                // Copies in 1 KB chunks, even though the buffered input uses a larger internal
                // buffer.
                byte data[] = new byte[1024];

                long total = 0;
                int count;

                // Progress is a percentage on the dialog's 0 to 100 scale. total is a long, so
                // total * 100 is computed without int overflow before dividing. For example, 512
                // 000 bytes read of 2 048 000 gives 25.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    dialog.setProgress((int) ((total * 100) / lenghtOfFile));

                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

            } catch (Exception e) {
                // Every failure in the block lands here, including an invalid name, I/O errors and
                // storage errors. The message is kept for onPostExecute on the UI thread.
                errorMessage = e.getMessage();
            }

            // The return value carries nothing; errorMessage decides what onPostExecute shows.
            return null;
        }

        /**
         * Canonicalising resolves "." and ".." segments, so only the real location is compared.
         * The trailing separator keeps a sibling folder such as "IFDDownloaderX/a" from passing
         * the prefix test against "IFDDownloader".
         */
        private void ensureInsideFolder(File folder, String path) throws IOException {
            String folderPath = folder.getCanonicalPath() + File.separator;
            if (!new File(path).getCanonicalPath().startsWith(folderPath)) {
                throw new IOException("Invalid file name");
            }
        }

        /**
         * After completing background task Dismiss the progress dialog
         * **/
        @Override
        protected void onPostExecute(String file_url) {
            super.onPostExecute(file_url);
            // dismiss the dialog after the file was downloaded
            try {
                // Wrapped on its own so a failed dismiss still lets the outcome below be reported.
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // A non-null errorMessage means the copy failed, and its text is shown as a toast;
                // otherwise the finished file is announced as a notification.
                if(errorMessage != null)
                {
                    Toast.makeText(WebVDFIActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                }
                else
                {
                    // Show notification when downloaded
                    try
                    {
                        // Reads the activity-wide downloadedPath that doInBackground set.
                        showDownloadNotification(downloadedPath);
                    }
                    catch (Exception e)
                    {
                        Toast.makeText(WebVDFIActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }

                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so dialog is already set when the copy
            // loop updates it. Each new task replaces the activity's dialog field.
            dialog = new ProgressDialog(WebVDFIActivity.this);
            dialog.setTitle(getString(R.string.downloading));
            dialog.setMessage(getString(R.string.downloadprogress));
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setProgress(0);
            dialog.setMax(100);
            dialog.show();
            // Not cancelable, so the dialog stays until onPostExecute dismisses it.
            dialog.setCancelable(false);

        }
    }
    /**
     * Shared between the activity and the latest DownloadTask; it is created in onPreExecute and
     * dismissed in onPostExecute.
     */
    private ProgressDialog dialog;
    /**
     * Static so it can be called with any activity; the focused view is used only for its window
     * token.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        // Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        // If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        // Flags 0 hide the keyboard unconditionally.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Only on KitKat or later, and only for URLs containing the host built from
     * PageFetchTask.facePart and bookPart, this swaps in a fixed mobile user agent. The setter is
     * skipped when the string is already set. It is called once, at the end of onCreate, after the
     * initial loadUrl.
     */
    private void applyMobileUserAgent(WebView view, String url)
    {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // A substring test anywhere in the URL, unlike the prefix tests used by
            // isMetadataSiteUrl and isBlockedUrl.
            if(url.contains(PageFetchTask.facePart + PageFetchTask.bookPart))
            {
            	String mobileUserAgent = "Mozilla/5.0 (Linux; Android 4.0.4; Galaxy Nexus Build/IMM76B) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 Mobile Safari/535.19";
            	String currentUserAgent = view.getSettings().getUserAgentString();
            	if(!mobileUserAgent.equals(currentUserAgent))
            	{
            		view.getSettings().setUserAgentString(mobileUserAgent);
            	}            	 
            }
        }
    }
    /**
     * Download a file
     * @param url
     * @param name
     */
    private void downloadFile(String url, String name)
    {
        // A fresh task is made on every call because an AsyncTask instance may be executed only
        // once.
        DownloadTask task = new DownloadTask();
        // The argument order must match doInBackground: URL first, then file name.
        task.execute(url, name);
    }

    /**
     * Load list of url need complete parsing
     */
    private ArrayList<String> pendingMetadataIds = new ArrayList<String>();
    /**
     * Handed to each VideoParser together with mediaItems; in this class it is used for nothing
     * else.
     */
    private ArrayList<String> pendingUrls = new ArrayList<String>();
    /**
     * The single list of detected media; the adapter shows this same list object. Entries are
     * added only after a substring scan finds no existing URL containing the new one.
     */
    private ArrayList<VideoItem> mediaItems = new ArrayList<VideoItem>();
    /**
     * True while an HTML snapshot is being parsed; onLoadResource sets it and the parser's
     * onParsed clears it, so at most one snapshot is in flight at a time.
     */
    private boolean	processing;
    private WebView webView;
    /**
     * Written by DownloadTask in the background and read in its onPostExecute.
     */
    private String downloadedPath;
    /**
     * Measured in kilobytes, built in onCreate, and exposed through getBitmapCache.
     */
    private LruCache<String, Bitmap> bitmapCache;
    /**
     * Check if url starts with the host of the video site whose metadata is loaded
     */
    public static boolean isMetadataSiteUrl(String url, Context context)
    {

    	// Matching is a case-insensitive prefix test on the URL, but sitePart itself is not
    	// lowercased. A URL with a path that merely contains the host does not match. A null url
    	// throws here, since nothing catches it.
    	String sitePart = PageFetchTask.dailyPart + PageFetchTask.motionPart;
    	if(url.toLowerCase().startsWith("http://"+sitePart)
    		|| url.toLowerCase().startsWith("https://www."+sitePart)
    		|| url.toLowerCase().startsWith("https://"+sitePart)
    		|| url.toLowerCase().startsWith("http://www."+sitePart))
		{
			return true;
		}
    	return false;
    }
    
    /**
     * Check if url is in black list, need return not support
     */
    public static boolean isBlockedUrl(String url, Context context)
    {
    	try
    	{
    		String youtubePart = PageFetchTask.youPart + PageFetchTask.tubePart;
	    	if(url.toLowerCase().startsWith("http://"+youtubePart)
	    		|| url.toLowerCase().startsWith("https://www."+youtubePart)
	    		|| url.toLowerCase().startsWith("https://"+youtubePart)
	    		|| url.toLowerCase().startsWith("http://www."+youtubePart)
	    		|| url.toLowerCase().startsWith("http://m."+youtubePart)
	    		|| url.toLowerCase().startsWith("https://www.m."+youtubePart)
	    		|| url.toLowerCase().startsWith("https://m."+youtubePart)
	    		|| url.toLowerCase().startsWith("http://www.m."+youtubePart)
	    		)
			{
				return true;
			}
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}
    	return false;
    }

    class JsBridge
    {
        @JavascriptInterface
        public void processHTML(String html)
        {
            // A new parser is started for every snapshot and is given the shared pendingUrls and
            // mediaItems lists.
            new VideoParser(pendingUrls, mediaItems)
            {
                @Override
                protected void onParsed(String s)
                {
                    super.onParsed(s);
                    // Until this runs, onLoadResource sends no further snapshots.
                    processing = false;
                    if(mediaItems.size() > 0)
                    {

                    }
                }
            }.execute(new String[]{html});
        }
    }
    
    /**
     * Load video meta data
     * @param videoId
     */
    private void loadSiteMetadata(String videoId)
    {
    	
    	// The host is assembled from two PageFetchTask parts and gets ".com" appended in the
    	// format string.
    	String sitePart = PageFetchTask.dailyPart + PageFetchTask.motionPart;
    	// %% produces a literal %, so the embedder parameter arrives already URL-encoded. With
    	// videoId "x7abc", the path ends
    	// "/player/metadata/video/x7abc?embedder=http%3A%2F%2Fwww.<host>.com%2F&integration=inline".
    	String url = String.format("https://www.%s.com/player/metadata/video/%s?embedder=http%%3A%%2F%%2Fwww.%s.com%%2F&integration=inline",
    			sitePart,
    			videoId,
    			sitePart);
    	// Suppresses duplicate in-flight requests for the same id. The id is removed again at the
    	// end of onContentFetched, so a later page start can request it once more.
    	if(pendingMetadataIds.contains(videoId))
    		return;
    	pendingMetadataIds.add(videoId);
    	PageFetchTask task = new PageFetchTask(url)
    	{
            protected void onContentFetched(String response) {
                super.onContentFetched(response);
                try {
                    JSONObject jsRoot = new JSONObject(response);
                    String poster = jsRoot.getString("poster_url");
                    String title = jsRoot.getString("title");
                    JSONObject jsQualities = jsRoot.getJSONObject("qualities");
                    // Only the array under the last key the iterator returns survives this loop;
                    // earlier quality arrays are overwritten.
                    Iterator<?> fields = jsQualities.keys();  
                    JSONArray jsArray =	 null;
                    while(fields.hasNext())
                    {  
                         String currentDynamicKey = (String)fields.next();  
                         jsArray = jsQualities.getJSONArray(currentDynamicKey);  
                    }
                    if(jsArray != null)
                    {
                    	// Walks the chosen array from its end and takes the first "video/mp4"
                    	// entry it meets; the break after fetchContentLength stops the walk.
                    	for(int index = jsArray.length() -1; index >= 0; index--)
                    	{
                    		JSONObject jsVideo = jsArray.getJSONObject(index);
                    		if("video/mp4".equals(jsVideo.getString("type")))
                    		{
                    			String currentUrl = jsVideo.getString("url");
                    			// Updates the activity-wide currentUrl, which the floating button
                    			// uses to preselect a row.
                    			WebVDFIActivity.this.currentUrl = currentUrl;
                    			boolean found = false;
                                // An existing item whose URL contains the new URL counts as a
                                // duplicate, so a shorter URL that is a substring of a stored one
                                // is never added.
                                for (VideoItem item : mediaItems)
                                {
                                    if(item.getUrl().contains(WebVDFIActivity.this.currentUrl))
                                    {
                                        found = true;
                                        break;
                                    }

                                }
                                if(!found)
                                {
                                    VideoItem item = new VideoItem();
                                    item.setUrl(WebVDFIActivity.this.currentUrl);
                                    mediaItems.add(item);
                                }
                    			// Locked because fetchContentLength writes this map from its own
                    			// threads. Updating the entry in place keeps any size already
                    			// stored for the URL.
                    			synchronized (videoInfos) {
                					if(videoInfos.containsKey(currentUrl))
                					{
                						videoInfos.get(currentUrl).setPoster(poster);
                						videoInfos.get(currentUrl).setTitle(title);
                					}
                					else
                					{
                						MediaMeta videoMeta = new MediaMeta();
                    					videoMeta.setPoster(poster);
                    					videoMeta.setTitle(title);
                    					videoInfos.put(currentUrl, videoMeta);
                					}				
    							}
                    			
                    			// The size is filled in later, on a separate thread.
                    			fetchContentLength(currentUrl);
                    			break;
                    		}
                    	}
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                // Placed after the catch, so the id is released even when the response fails to
                // parse.
                pendingMetadataIds.remove(videoId);
            }
        };
        task.execute(new String[]{url});
    }
    private String currentUrl;
    /**
     * Called from shouldInterceptRequest for every player request URL. It fetches that URL as JSON
     * and records the first progressive file when it is MP4. Unlike loadSiteMetadata, it keeps no
     * record of requests in flight.
     */
    private void loadPlayerConfig(String videoUrl)
    {
    	PageFetchTask task = new PageFetchTask(videoUrl)
    	{
            protected void onContentFetched(String response) {
                super.onContentFetched(response);
                try {
                    JSONObject jsRoot = new JSONObject(response);
                    JSONObject jsRequest = jsRoot.getJSONObject("request");
                    JSONObject jsFiles = jsRequest.getJSONObject("files");
                    JSONArray jsProgressive = jsFiles.getJSONArray("progressive");
                    // An empty progressive array leaves everything unchanged.
                    if(jsProgressive.length() > 0)
                    {
                    	
                    	// Only the first progressive entry is considered; poster comes from
                    	// video.thumbs.base and title from video.title.
                    	JSONObject jsVideo = jsProgressive.getJSONObject(0);
                    	JSONObject jsVideoInfo = jsRoot.getJSONObject("video");
                    	JSONObject jsThumbs = jsVideoInfo.getJSONObject("thumbs");
                    	String poster = jsThumbs.getString("base");
                    	String title = jsVideoInfo.getString("title");
                    	String mimeType = jsVideo.getString("mime");
                    	if("video/mp4".equals(mimeType))
                    	{
							String currentUrl = jsVideo.getString("url");
							WebVDFIActivity.this.currentUrl = currentUrl;
							boolean found = false;
                            for (VideoItem item : mediaItems)
                            {
                                if(item.getUrl().contains(WebVDFIActivity.this.currentUrl))
                                {
                                    found = true;
                                    break;
                                }

                            }
                            if(!found)
                            {
                                VideoItem item = new VideoItem();
                                item.setUrl(WebVDFIActivity.this.currentUrl);
                                mediaItems.add(item);
                            }
							// Same locking and merge-or-create rule as in loadSiteMetadata, so
							// poster, title and size can arrive in any order.
							synchronized (videoInfos) {
    							if(videoInfos.containsKey(currentUrl))
								{
									videoInfos.get(currentUrl).setPoster(poster);
									videoInfos.get(currentUrl).setTitle(title);
								}
								else
								{
									MediaMeta videoMeta = new MediaMeta();
                					videoMeta.setPoster(poster);
                					videoMeta.setTitle(title);
                					videoInfos.put(currentUrl, videoMeta);
								}				
							}
							
							fetchContentLength(currentUrl);
                    	}
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            // Overrides PageFetchTask's onPostExecute without calling super, so the response goes
            // straight to the handler above.
            protected void onPostExecute(String response) {
            	this.onContentFetched(response);
            }
        };
        task.execute(new String[]{videoUrl});

    }
    /**
     * Static, so entries outlive this activity instance. Keys are exact URLs; every writer in this
     * class locks the map before reading or changing it.
     */
    public static HashMap<String, MediaMeta> videoInfos = new HashMap<String, MediaMeta>();
    
    private ImageButton fab;
    private EditText searchField;
    private LinearLayout webLayout;
    private LinearLayout downloadedLayout;
    private LinearLayout videosLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_vdfi);
        // A cache budget of one eighth of the maximum heap, in kilobytes. For example, a 256 MB
        // heap gives 262 144 KB / 8 = 32 768 KB.
        final int maxCacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
        bitmapCache = new LruCache<String, Bitmap>(maxCacheSize)
        {
            protected int sizeOfBitmap(String key, Bitmap value)
            {
                // Returns kilobytes to match the unit of maxCacheSize.
                return value.getByteCount() / 1024;
            }

            @Override
            protected int sizeOf(String key, Bitmap value) {
                return sizeOfBitmap(key, value);
            }
        };
        
        // The start page comes from the launching intent's "URL" extra.
        String url = getIntent().getStringExtra("URL");
        fab = (ImageButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	try
            	{
            		// Does nothing until a video has been detected; onPageStarted and showWebView
            		// reset currentUrl to null.
            		if(currentUrl != null)
	            	{
	            		webLayout.setVisibility(View.GONE);
	                    downloadedLayout.setVisibility(View.VISIBLE);
	                    videosLayout.setVisibility(View.GONE);
	                    webView.pauseTimers();
	                    webView.onPause();
	                    hideKeyboard(WebVDFIActivity.this);
	                    // Must run before getAdapter below, because the list's adapter is attached
	                    // inside showDownloadList on its first call.
	                    showDownloadList();
	                    ListView listView = (ListView) findViewById(R.id.listview);
	                    DownloadAdapter adapter = (DownloadAdapter) listView.getAdapter();
	                    // Returns -1 when no row equals currentUrl exactly, for example when an
	                    // earlier row's longer URL already contained it and blocked the add.
	                    int index = indexOfUrl(currentUrl);
	            		adapter.setSelectedPosition(index);
	            		listView.setSelection(index);
	            	}
            	}
            	catch (Exception ex)
            	{
            		ex.printStackTrace();
            	}

            }
        });

        webView = (WebView) findViewById(R.id.webView);

        // Must be registered before any page calls HTMLOUT, which is why it precedes the first
        // loadUrl at the end of onCreate.
        webView.addJavascriptInterface(new JsBridge(), "HTMLOUT");
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progresbar);
        webView.setWebViewClient(new WebViewClient(){

            @Override
            public void onLoadResource(WebView view, String url) {
                // The page's HTML goes to HTMLOUT for its video tags, one parse at a time.
                if(!processing)
                {
                    processing = true;
                    // Makes the page serialise its whole current DOM and pass it to
                    // JsBridge.processHTML.
                    view.loadUrl("javascript:HTMLOUT.processHTML(document.documentElement.outerHTML);");
                }
                // Branches are tested in order; only the first matching one runs for a given
                // resource.
                if(url.toLowerCase().endsWith(".mp4")) {
                    currentUrl = url;
                    boolean found = false;
                    for (VideoItem item : mediaItems)
                    {
                        if(item.getUrl().contains(url))
                        {
                            found = true;
                            break;
                        }

                    }
                    if(!found)
                    {
                        VideoItem item = new VideoItem();
                        item.setUrl(url);
                        mediaItems.add(item);
                    }
                    
                    fetchContentLength(url);
                }
                else if(url.toLowerCase().contains(".fbcdn.net/") && url.toLowerCase().contains(".mp4?"))
            	{
            		currentUrl = url;
                	String endPart = "&bytestart=";
    				int endIndex = url.indexOf(endPart);
    				if(endIndex != -1)
    				{
    					currentUrl = url.substring(0, endIndex);
    				}
    				boolean found = false;
                    for (VideoItem item : mediaItems)
                    {
                        if(item.getUrl().contains(currentUrl))
                        {
                            found = true;
                            break;
                        }

                    }
                    if(!found)
                    {
                        VideoItem item = new VideoItem();
                        item.setUrl(currentUrl);
                        mediaItems.add(item);
                    }
    				
    				fetchContentLength(currentUrl);
            	}
            	else if (url.toLowerCase().contains(".cdninstagram.com/") && url.toLowerCase().contains(".mp4?"))
            	{
            		currentUrl = url;
            		boolean found = false;
                    for (VideoItem item : mediaItems)
                    {
                        if(item.getUrl().contains(currentUrl))
                        {
                            found = true;
                            break;
                        }

                    }
                    if(!found)
                    {
                        VideoItem item = new VideoItem();
                        item.setUrl(currentUrl);
                        mediaItems.add(item);
                    }
                    fetchContentLength(currentUrl);
            	}
            	else if(url.toLowerCase().endsWith(".m3u8"))
                {
                    PageFetchTask task = new PageFetchTask(url){
                        @Override
                        protected void onContentFetched(String response) {
                            // Parse video
                            try
                            {
                                String[] lines = response.split("\n");
                                for (int index = lines.length - 1; index >= 0; index--)
                                {
                                    String line = lines[index];
                                    if(line.contains(".mp4.m3u8"))
                                    {
                                       String fileName = line.replace(".mp4.m3u8", ".mp4");
                                        // The last path segment of the playlist URL, which is
                                        // removed to leave its folder.
                                        String originFileName = url.split("/")[url.split("/").length - 1];
                                        String dataUrl = url.replace(originFileName, "");
                                        String currentUrl = dataUrl + fileName;
                                        WebVDFIActivity.this.currentUrl = currentUrl;

                                        boolean found = false;
                                        for (VideoItem item : mediaItems)
                                        {
                                            if(item.getUrl().contains(WebVDFIActivity.this.currentUrl))
                                            {
                                                found = true;
                                                break;
                                            }

                                        }
                                        if(!found)
                                        {
                                            VideoItem item = new VideoItem();
                                            item.setUrl(WebVDFIActivity.this.currentUrl);
                                            mediaItems.add(item);
                                        }

                                        fetchContentLength(WebVDFIActivity.this.currentUrl);
                                        // Parsed
                                        break;

                                    }
                                }

                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                            // Called after parsing, so the base handler runs after the item has
                            // been added.
                            super.onContentFetched(response);
                        }
                    };
                    task.execute(new String[]{url});
                }
                // Always reached, so every resource still goes through the base handler whatever
                // branch ran.
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The address field follows every navigation, including redirects.
                searchField.setText(url);
                if(isBlockedUrl(url, WebVDFIActivity.this))
                {
                    Toast.makeText(WebVDFIActivity.this, getString(R.string.notsupported), Toast.LENGTH_LONG).show();
                    // A blocked page is left at once by stepping back in history.
                    webView.goBack();
                }
                else
                {
                    progressBar.setVisibility(View.VISIBLE);
                    // The selected video is per page, so a new page starts with none.
                    currentUrl = null;

                    if(isMetadataSiteUrl(url, WebVDFIActivity.this))
                    {
                        // A path like ".../video/x7abc" splits so that the second-to-last segment
                        // is "video" and the last, "x7abc", is the id.
                        String[] segments = url.split("/");
                        if(segments.length >= 2)
                        {
                            if("video".equals(segments[segments.length - 2]))
                            {
                                String videoId = segments[segments.length - 1];
                                // Load meta data
                                loadSiteMetadata(videoId);
                            }
                        }
                    }
                    // super is called only in this branch, so a blocked page skips the base
                    // handling.
                    super.onPageStarted(view, url, favicon);
                }

            }

            // This overload exists only from API 23, hence the NewApi suppression; it just hides
            // the progress bar.
            @SuppressLint("NewApi")
			@Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                progressBar.setVisibility(View.GONE);
                super.onReceivedError(view, request, error);
            }
 
            // Always returns the base result, so loading is unchanged; the player-config fetch is
            // a side effect started on each matching request.
            @SuppressLint("NewApi")
			@Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            	if(url != null)
            	{
            		if(url.contains("player.vimeo.com/video"))
            		{
            			loadPlayerConfig(url);
            		}
            	}
                return super.shouldInterceptRequest(view, url);
            }
            
        });
        searchField = (EditText) findViewById(R.id.txtSearch);
        searchField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {

                // Acts only on Enter key-down. It returns true only when something was loaded;
                // blocked input shows a toast and falls through to false.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (i) {
                        case KeyEvent.KEYCODE_ENTER:

                            String searchString = searchField.getText().toString();
                            if(isBlockedUrl(searchString, WebVDFIActivity.this))
                            {
                                Toast.makeText(WebVDFIActivity.this, getString(R.string.notsupported), Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                // Text starting with "http" or "www" is loaded as a URL, "www"
                                // with "http://" in front. Anything else is turned into a video
                                // search query, encoded with spaces as '+'. For example,
                                // "cat video" becomes q=cat+video.
                                if(searchString.toLowerCase().startsWith("http")
                                        || searchString.toLowerCase().startsWith("www"))
                                {
                                    // Open url
                                    webView.loadUrl(searchString.toLowerCase().startsWith("www") ? "http://" + searchString : searchString);
                                }
                                else
                                {
                                    String searchFormat = "http://google.com/search?tbm=vid&q=%s -youtube -site:youtube.com";
                                    // Uri.encode keeps spaces because of the allow list, so only
                                    // spaces become '+', while other reserved characters are
                                    // percent-encoded; "a&b c" becomes "a%26b+c".
                                    String query  = Uri.encode(searchString, " ").replace(" ", "+");
                                    query = String.format(searchFormat, query);
                                    webView.loadUrl(query);
                                }
                                hideKeyboard(WebVDFIActivity.this);
                                return true;
                            }

                            break;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        ImageButton btBack = (ImageButton) findViewById(R.id.btBack);
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    if(webView != null)
                    {
                        // Without history the button does nothing; with history the address field
                        // is refreshed from the WebView.
                        if(webView.canGoBack())
                        {
                            webView.goBack();
                            if(searchField != null)
                            {
                                searchField.setText(webView.getUrl());
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });

        webLayout = (LinearLayout) findViewById(R.id.lyWebView);
        downloadedLayout = (LinearLayout) findViewById(R.id.lyDownloaded);
        videosLayout = (LinearLayout) findViewById(R.id.lyVideos);

        ImageButton btBrowser = (ImageButton) findViewById(R.id.btBrowser);
        ImageButton btVideos = (ImageButton) findViewById(R.id.btVideos);
        ImageButton btDownloaded = (ImageButton) findViewById(R.id.btDownloaded);

        btBrowser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showWebView();
            }
        });
        btDownloaded.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Show downloaded
                try
                {
                    // The same switch the floating button performs, but with no row preselected.
                    webLayout.setVisibility(View.GONE);
                    downloadedLayout.setVisibility(View.VISIBLE);
                    videosLayout.setVisibility(View.GONE);
                    webView.pauseTimers();
                    webView.onPause();
                    hideKeyboard(WebVDFIActivity.this);
                    showDownloadList();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });
        btVideos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Open the media list screen
                try
                {
                	webView.pauseTimers();
                    webView.onPause();
                	hideKeyboard(WebVDFIActivity.this);
                    // Leaves the WebView paused; onResume restarts it when the user returns.
                    Intent intent = new Intent(getBaseContext(), MediasVDFIActivity.class);
                    startActivity(intent);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });

        
        // The first load happens only after the client, bridge and key listeners are installed, so
        // its resources already pass through the detectors.
        webView.loadUrl(url);
        searchField.setText(url);
        webLayout.setVisibility(View.VISIBLE);
        downloadedLayout.setVisibility(View.GONE);
        videosLayout.setVisibility(View.GONE);
        AdHelper.loadBanner(this, this.getWindow().getDecorView().getRootView());
        // Runs after loadUrl, so it comes after the first request has been started.
        applyMobileUserAgent(webView, url);
    }

    /**
     * Show webview
     */
    private void showWebView()
    {
        // Shows the browser and undoes the pause applied when another layout was shown.
        try
        {
            webLayout.setVisibility(View.VISIBLE);
            downloadedLayout.setVisibility(View.GONE);
            videosLayout.setVisibility(View.GONE);
            searchField.requestFocus();
            webView.resumeTimers();
            webView.onResume();
            // Clearing currentUrl leaves the floating button inert until another video is
            // detected.
            currentUrl = null;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    /**
     * Null until showDownloadList's first call creates and attaches it.
     */
    DownloadAdapter adapter;

    /**
     * Returns the cache built in onCreate, or null if called before that.
     */
    public LruCache<String, Bitmap> getBitmapCache() {
        return bitmapCache;
    }

    /**
     * The position of the row whose URL is url, or -1.
     */
    private int indexOfUrl(String url)
    {
        // Uses exact equality, which is stricter than the substring test used when items are
        // added.
        for (int index = 0; index < mediaItems.size(); index++)
        {
            if (mediaItems.get(index).getUrl().equals(url))
            {
                return index;
            }
        }
        return -1;
    }
    /**
     * Show download list
     */
    private void showDownloadList()
    {
        // The adapter is created, its listener installed and the adapter attached only on this
        // branch. Later calls just refresh the existing list.
        if(adapter == null)
        {
            // Wraps the live mediaItems list itself, so items added later appear after
            // notifyDataSetChanged.
            adapter = new DownloadAdapter(this, mediaItems);
            adapter.setListener(new MediaListener() {
                @Override
                public void onOpen(String url)
                {
                    try
                    {
                        if(!url.contains(".mp4"))
                        {
                            // Download image
                            String fileName = url.substring(url.length() - 16);
                            downloadFile(url, fileName);

                        }
                        else
                        {
                            String realUrl = url;
                            if(url.contains(".fbcdn.net/"))
                            {
                                // The query string is dropped only to derive the file name; the
                                // download still uses the full url.
                                String[] arrUrl = url.split("\\?");
                                if(arrUrl.length > 0)
                                {
                                    realUrl = arrUrl[0];
                                }
                            }
                            else if(url.contains(".cdninstagram.com/"))
                            {
                                String[] arrUrl = url.split("\\?");
                                if(arrUrl.length > 0)
                                {
                                    realUrl = arrUrl[0];
                                }
                            }
                            else if(url.contains(PageFetchTask.dailyPart + PageFetchTask.motionPart))
                            {
                                // Adds an extension so the saved name ends in ".mp4".
                                realUrl = url + ".mp4";
                            }
                            else
                            {
                                realUrl = url;
                            }
                            downloadFile(url, realUrl.substring(realUrl.lastIndexOf('/') + 1));
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onShare(String url) {

                }
            });
           
            
            adapter.notifyDataSetChanged();
            ListView listView = (ListView) findViewById(R.id.listview);
            // On the first build, the row for the current video is preselected before the adapter
            // is attached.
            if(currentUrl != null)
            {
            	int index = indexOfUrl(currentUrl);
            	adapter.setSelectedPosition(index);
                
            }
            // Attached only after the listener and the selection are set up.
            listView.setAdapter(adapter);

        }
        else
        {
            // Later visits just redraw, picking up items added since the last visit.
            adapter.notifyDataSetChanged();
        }

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(webView != null)
        {
            // Frees the WebView's resources once the activity is gone.
            webView.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(webView != null)
        {
            // pauseTimers is global to every WebView in the process, so it is paired with
            // resumeTimers in onResume and showWebView.
            webView.pauseTimers();
            webView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(webView != null)
        {
            webView.resumeTimers();
            webView.onResume();
        }
    }

    /**
     * Starts one raw thread per call to read the Content-Length header, which URLConnection
     * reports as -1 when it is unknown. The value goes into videoInfos under the exact URL, and an
     * entry is created when none exists, so size may arrive before or after poster and title.
     * Failures are only printed.
     */
    public void fetchContentLength(final String contentUrl)
    {
    	try
    	{
    		Thread thread = new Thread(new Runnable() {
                 @Override
                 public void run()
                 {
                    try {
                        URL url = new URL(contentUrl);
                        URLConnection ucon = url.openConnection();
                        ucon.connect();
                        int contentLength = ucon.getContentLength();
                        synchronized (videoInfos)
                        {
                            if(videoInfos.containsKey(contentUrl))
                            {
                                videoInfos.get(contentUrl).setSize(contentLength);
                            }
                            else
                            {
                                MediaMeta videoMeta = new MediaMeta();
                                videoMeta.setSize(contentLength);
                                videoInfos.put(contentUrl, videoMeta);
                            }

                        }

                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }


                }
             });
             thread.start();
    		
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }

    @Override
    public void onBackPressed()
    {
        // Any non-browser layout being visible means back returns to the browser first; only then
        // does back walk history, and with no history left it asks before exiting.
        if(webLayout.getVisibility() == View.GONE)
        {
            showWebView();
        }
        else
        {
            if(webView.canGoBack())
            {
                webView.goBack();
                searchField.setText(webView.getUrl());
                showWebView();
            }
            else
            {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                try {
                                    // Calls the superclass directly, because calling
                                    // this.onBackPressed would show the dialog again instead of
                                    // exiting.
                                    WebVDFIActivity.super.onBackPressed();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(WebVDFIActivity.this);
                builder.setMessage("Do you want exit?").setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).show();
            }
        }
    }

    public void showDownloadNotification(String filePath)
    {
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The data set here is replaced by setDataAndType below.
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(filePath));
        if(filePath.substring(filePath.length() - 3).equals("mp4"))
        {
            myIntent.setDataAndType(Uri.parse("file://" + filePath), "video/mp4");
        }
        else
        {
            myIntent.setDataAndType(Uri.parse("file://" + filePath), "image/*");
        }

        // Request code 0 and flags 0 are used for every download.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, myIntent, 0);

        // prepare intent which is triggered if the
        // notification is selected
        Notification n  = new Notification.Builder(this)
                .setContentTitle(getString(R.string.succesful))
                .setContentText(getString(R.string.downloaddirectory))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setSound(soundUri)
                .build();

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The fixed id 0 makes each new download notification replace the previous one.
        notificationManager.notify(0, n);
    }
}
