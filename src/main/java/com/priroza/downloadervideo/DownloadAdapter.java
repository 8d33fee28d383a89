/*
 * Shows a list of video URLs as rows with a thumbnail, a title and a size, and downloads a row's
 * file when its button is pressed. getView reads metadata from the shared
 * WebVDFIActivity.videoInfos map while holding its lock, and takes thumbnails from the activity's
 * bitmap cache, falling back to ImageLoadTask or Picasso. The download button either passes the
 * URL to a MediaListener or works out a file name and starts a DownloadTask. The `downloading`
 * list of row positions is shared with each task and keeps a second press from starting the same
 * download twice. When a task finishes, it updates MainActivity's counters for mode 1 or 2 and
 * posts a notification.
 */
package com.priroza.downloadervideo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.downloadervideo.instaandfacebookdownloader.R;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

public class DownloadAdapter extends BaseAdapter {
	private Activity activity;
	/**
	 * Caches a row's child views. position is the row the view shows now, or -1 before the first
	 * bind, so a DownloadTask can tell whether a recycled view still belongs to its download.
	 */
	public static class DownloadViewHolder {
		public TextView content;
		public TextView fileSize;
		public TextView header;
		public ImageView thumbnail;
		public ProgressBar progress;
		public int position = -1;
		

	}

	/**
	 * Row positions, stored as strings, whose download is running. getView adds an entry before a
	 * task starts, and the task removes it when its download ends.
	 */
	private ArrayList<String> downloading = new ArrayList<String>();
	private MediaListener listener;
	/**
	 * Index of the highlighted row; -1 highlights none, because positions start at 0.
	 */
	private int selectedPosition = -1;
	private LayoutInflater inflater;
	private ArrayList<VideoItem> videos;
	/**
	 * 1 selects MainActivity's Fb wait and badge methods and 2 its Inst ones; any other value
	 * calls neither.
	 */
	private int mode;
	public DownloadAdapter(Activity activity, ArrayList<VideoItem> urls) {

		inflater = LayoutInflater.from(activity);
		this.activity = activity;
		this.videos = urls;

	}

	public int getCount() {
		return videos.size();
	}

	public Object getItem(int position) {
		return videos.get(position);
	}

	public long getItemId(int position) {
		// Every row reports id 0, so ids do not tell rows apart.
		return 0;
	}

	/**
	 * The bitmap cache of the list's activity, MainActivity or WebVDFIActivity.
	 */
	static LruCache<String, Bitmap> getBitmapCache(Activity activity) {
		// Any activity that is not a MainActivity is cast to WebVDFIActivity, so any other
		// Activity type throws ClassCastException here.
		if (activity instanceof MainActivity)
			return ((MainActivity) activity).getBitmapCache();
		return ((WebVDFIActivity) activity).getBitmapCache();
	}

	  public void setMode(int mode)
	  {
		  this.mode = mode;  
	  }
	/**
	 * Returns the frame closest to 1 microsecond into the video. Any Exception is rethrown as a
	 * Throwable that carries its message, and the finally block releases the retriever on both
	 * paths.
	 */
	public static Bitmap getVideoFrame(String videoPath) throws Throwable {
		MediaMetadataRetriever retriever = null;
		try {
			retriever = new MediaMetadataRetriever();
			// From ICE_CREAM_SANDWICH on, the overload that also takes request headers is used,
			// here with an empty map.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				retriever.setDataSource(videoPath, new HashMap<String, String>());
			else
				retriever.setDataSource(videoPath);      
			return retriever.getFrameAtTime(1, MediaMetadataRetriever.OPTION_CLOSEST);

		} catch (Exception ex) {
			ex.printStackTrace();
			throw new Throwable
					("Exception in getVideoFrame(String videoPath)"
							+ ex.getMessage());

		} finally {
			if (retriever != null) {
				retriever.release();
			}
		}
	}

	/**
	 * Reuses the holder stored in the view's tag when Android passes back a recycled view;
	 * otherwise it inflates list_item and caches the child views. It then binds the thumbnail,
	 * header and size, and sets new click handlers on each call.
	 */
	public View getView(final int position, View convertView, ViewGroup container) {

		DownloadViewHolder holder;

		if (convertView == null) {
			holder = new DownloadViewHolder();
			convertView = inflater.inflate(R.layout.list_item, container, false);
			holder.content = (TextView) convertView.findViewById(R.id.lblContent);
			holder.header = (TextView) convertView.findViewById(R.id.lblHeader);
			holder.fileSize = (TextView) convertView.findViewById(R.id.lblFileSize);
			holder.progress = (ProgressBar) convertView.findViewById(R.id.progresbar);
			
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.image);

			convertView.setTag(holder);

		} else {
			holder = (DownloadViewHolder) convertView.getTag();
		}

		VideoItem item = videos.get(position);
		
		item.setPosition(position);
		
		// Rewritten on every bind, so a DownloadTask for the row this view used to show stops
		// moving its progress bar.
		holder.position = position;
		// Determinate mode lets the 0–100 values from DownloadTask show.
		holder.progress.setIndeterminate(false);

		if (selectedPosition == position) {
			LinearLayout ly = (LinearLayout)convertView.findViewById(R.id.ly);
			ly.setBackgroundColor(Color.parseColor("#FFAA99AA"));
		} else {
			// Clears a highlight left by an earlier bind of this recycled view.
			convertView.findViewById(R.id.ly).setBackground(null);
		}
		final String url = item.getUrl();
		// The cache is keyed by URL; a hit sets found, which skips frame extraction below.
		Bitmap cachedFrame = getBitmapCache(activity).get(url);
		boolean found = false;

		if (cachedFrame != null) {
			holder.thumbnail.setImageBitmap(cachedFrame);
			
			found = true;
		}
		ImageButton btDownload = (ImageButton) convertView.findViewById(R.id.btDownload);
		final String[] urlArray = url.split("/");
		final String fileName = urlArray[urlArray.length - 1];
		// videoInfos is a static map shared with WebVDFIActivity, so reads happen under its lock.
		synchronized (WebVDFIActivity.videoInfos)
		{
			if (WebVDFIActivity.videoInfos.containsKey(url))
			{
				
				MediaMeta meta = WebVDFIActivity.videoInfos.get(url);
				
				// Converts bytes to MB with no rounding: 1500000 bytes gives 1.4305115 MB.
				float size = (float) meta.getSize() / 1024f / 1024f;
				holder.fileSize.setText(size + " MB");
				String thumb = meta.getPoster();
				String title = meta.getTitle();
				// With no poster, an .mp4 URL gets a frame from the video itself unless one is
				// cached. Any other URL is loaded by Picasso as an image, center-cropped to
				// 125×125 and tagged with the activity.
				if (thumb == null || thumb.isEmpty())
				{
					
					if (url.contains(".mp4"))
					{
						if (found == false)
						{
							// Load the thumbnail from the video itself.
							try {
								ImageLoadTask task = new ImageLoadTask(url, holder, position, activity);
								task.start();
							}
							catch (Throwable e)
							{
								
							}
						}
						
					}
					else
					{
						Picasso.with(activity)
						.load(videos.get(position).getUrl())
						.placeholder(R.drawable.progress_animation)
						.error(R.drawable.progress_animation)
						.resize(125, 125)
						.centerCrop()
						.tag(activity)
						.into(holder.thumbnail);
					
					}
				}
				else
				{
					
						Picasso.with(activity)
						.load(thumb)
						.placeholder(R.drawable.progress_animation)
						.error(R.drawable.progress_animation)
						.resize(125, 125)
						.centerCrop()
						.tag(activity)
						.into(holder.thumbnail);
					
				}
				
				// An empty or missing title falls back to the name taken from the URL.
				if (title == null || title.isEmpty())
				{
					
					holder.header.setText(fileName);
				}
				else
				{
					holder.header.setText(title);
				}
				

			}
			else
			{
				// With no metadata for the URL, the size is blank and the header is the file name.
				if (found == false)
				{
					// Load the thumbnail from the video itself.
					try {
						ImageLoadTask task = new ImageLoadTask(url, holder, position, activity);
						task.start();
					}
					catch (Throwable e)
					{
					}
				}
				holder.fileSize.setText("");
				holder.header.setText(fileName);

			
			}
		}
		
		// The handler captures url, position, item and holder from this bind.
		btDownload.setOnClickListener(new View.OnClickListener() {

				
				public void onClick(View view) {


					// With a listener, the listener downloads the row.
					if (listener != null) {
						listener.onOpen(url);
						return;
					}
					try {
						if (!downloading.contains("" + position)) //  download is not already in progress in that list view
						{
							
							// Counts this download and may load an interstitial, once every 20
							// downloads.
							maybeShowAd(20, R.string.admob_intersitial_20th_user);
							// Marked before the task starts, so a fast second press is ignored.
							downloading.add("" + position);

									
									String[] urlArray;
								String filename;
								String url = item.getUrl();
								
								holder.progress.setVisibility(View.VISIBLE);
								// For URLs without ".mp4" the name is the last path segment, query
								// included.
								if (!url.contains(".mp4"))
								{
									urlArray = url.split("/");
									if (urlArray.length > 0)
									{
										filename = urlArray[urlArray.length - 1];
									}
									else
									{
										filename = url;
									}
									DownloadTask task = new DownloadTask(holder, position, downloading);
									task.start(url, filename);
									
								}
								else
								{
									// The name starts as the whole URL, and the branches below
									// narrow it.
									filename = url;
									// Take the file name from the path before the query string
									if (url.contains(".fbcdn.net/"))
									{
										
										urlArray = url.split("\\?");
										if (urlArray.length > 0)
										{
											filename = urlArray[0];
											urlArray = filename.split("/");
											if (urlArray.length > 0)
											{
												filename = urlArray[urlArray.length - 1];
											}
										}
									}
										
									
									else if(url.contains(".cdninstagram.com/"))
									{
											
											urlArray = url.split("\\?");
											if (urlArray.length > 0)
											{
												filename = urlArray[0];
												urlArray = filename.split("/");
												if (urlArray.length > 0)
												{
													filename = urlArray[urlArray.length - 1];
												}
											}
										
									}
									
									
									else
									{
										// For other hosts the last segment keeps the query, e.g.
										// "v.mp4?a=1".
										urlArray = url.split("/");
										if (urlArray.length > 0)
										{
											filename = urlArray[urlArray.length - 1];
										}
									}
									DownloadTask task = new DownloadTask(holder, position, downloading);
									task.start(url, filename);
								}
									
									
						}
					}
					catch (Exception e) {
						e.printStackTrace();
						// Unmarking the row lets the user press the button again after a failure.
						downloading.remove("" + position);
					}


				}
			});
		
			
			// Deletion only removes the entry from the list after the user confirms; no file is
			// touched.
			ImageButton btDelete =(ImageButton) convertView.findViewById(R.id.btDelete);
			btDelete.setOnClickListener(new View.OnClickListener(){
					public void onClick(View view)
					{
						
							
							try{
							DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// After removal, BUTTON_POSITIVE falls through to the BUTTON_NEGATIVE
							// case, whose break ends the switch.
							switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								try {
									
										 // Removal shifts later items down by one;
										 // notifyDataSetChanged rebinds rows with their new
										 // positions.
										 videos.remove(position);
										 notifyDataSetChanged();
									} 
								catch (Exception e)
								{
									e.printStackTrace();

					}
						case DialogInterface.BUTTON_NEGATIVE:


									break;
								}
								}
									};

					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage(activity.getString(R.string.areyousure)).setPositiveButton(activity.getString(R.string.yes), dialogClickListener)
							.setNegativeButton(activity.getString(R.string.no), dialogClickListener).show();
							
							
							}
								
								catch(Exception e){
								Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
								e.printStackTrace();
								}
						
							
						}
						
			});
		return convertView;
	}
	
	/**
	 * Keeps a running count in the "videodownload" preferences. The interstitial loads whenever
	 * the count before this call is a multiple of adEveryNDownloads, including the very first call
	 * at 0; with 20 that is calls 0, 20, 40 and so on. The method always returns false.
	 */
	private boolean maybeShowAd(int adEveryNDownloads, int stringResourceId)
	{
		SharedPreferences prefs = activity.getSharedPreferences("videodownload", Context.MODE_PRIVATE);
		int nDownloads = prefs.getInt("download", 0);
		if (nDownloads % adEveryNDownloads == 0)
		{
			AdHelper.loadInterstitial(activity, stringResourceId);
		}
		nDownloads++;
		if (nDownloads >= Integer.MAX_VALUE - 100)
		{
			// Wrap the counter before it can overflow.
			nDownloads = 0;
		}
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("download", nDownloads);
		// commit writes the preference at once and blocks until it is saved.
		editor.commit();
		return false;
	}
	public void setListener(MediaListener listener) {
		this.listener = listener;
	}

	
	public void setSelectedPosition(int position) {
		selectedPosition = position;

	}
	
    public void showDownloadNotification(String filename)
	{
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Intent intent = new Intent(Intent.ACTION_VIEW,
								   Uri.parse(filename));

		if (filename.substring(filename.length() - 3).equals("mp4"))
				intent.setDataAndType(Uri.parse("file://" + filename), "video/mp4");
			else
				intent.setDataAndType(Uri.parse("file://" + filename), "image/*");
		
	
		PendingIntent pIntent = PendingIntent.getActivity(activity, 0, intent, 0);
		
        Notification noti = new Notification.Builder(activity)
		.setContentTitle(activity.getString(R.string.succesful))
		
		.setContentText(activity.getString(R.string.downloaddirectory))
	    .setSmallIcon(R.mipmap.ic_launcher)
		.setContentIntent(pIntent).setSound(soundUri)
		.build();
		NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(0, noti); 
	
	}
	/**
	 * Runs one download; the adapter's `mode` and `activity` decide which MainActivity counters it
	 * touches.
	 */
	class DownloadTask extends AsyncTask {


		private int position;
		private DownloadViewHolder holder;
		private ArrayList<String> downloading;
		private String error;
		private String filePath;
		
		
		/**
		 * Bumps the MainActivity wait counter for the mode; the matching remove happens in
		 * onDownloadFinished, whatever the outcome.
		 */
		public DownloadTask(DownloadViewHolder holder, int position, ArrayList<String> downloading) {
			this.position = position;
			this.downloading = downloading;
			this.holder = holder;
			if (mode == 1)
				((MainActivity) activity).addFbWait();
			else if (mode == 2)
				((MainActivity) activity).addInstWait();
		}

		/**
		 * params[0] is the URL and params[1] the file name. The first connection is used only to
		 * read the content length; the body comes from a second stream opened by openStream and is
		 * copied in 1 KB chunks.
		 */
		protected String download(String... params) {
			try {
				int count;

				URL url = new URL(params[0]);

				URLConnection conection = url.openConnection();
				conection.connect();

				int lenghtOfFile = conection.getContentLength();


				InputStream input = new BufferedInputStream(url.openStream());
				OutputStream output;
				// Saves under IFDDownloader on external storage when it is mounted, otherwise
				// under the app's files directory; mkdir creates only that last folder.
				boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

				if (isSDPresent) {

					File  myFile =new File(Environment.getExternalStorageDirectory()+ File.separator+"IFDDownloader/");
					if(!myFile.exists()){
						myFile.mkdir();
					}
					  this.filePath = Environment.getExternalStorageDirectory() + File.separator+"IFDDownloader/"+params[1];
					  output = new FileOutputStream(this.filePath);
				} else {
					File  myFile =new File(activity.getFilesDir() + File.separator+"IFDDownloader/");
					if(!myFile.exists()){
						myFile.mkdir();
					}
					this.filePath = activity.getFilesDir() + File.separator+"IFDDownloader/"+params[1];
					output = new FileOutputStream(this.filePath);
				}


				long total = 0;
				byte data[] = new byte[1024];
				while ((count = input.read(data)) != -1) {
					total += count;

					// E.g. with a length of 2048000, progress reads 50 after 1024000 bytes. The
					// bar is updated only while the holder still shows this row.
					if (holder.position == this.position) {
						holder.progress.setProgress((int) ((total * 100) / lenghtOfFile));

					}

					output.write(data, 0, count);
				}
				output.flush();
				output.close();
				input.close();

			} catch (Exception e) {
				// Any failure, including one from the streams, ends the copy and keeps only the
				// message for the toast.
				error = e.getMessage();
				

			}

			// Reached on success and on failure, so the row's button works again either way.
			downloading.remove("" + position);



			return null;
		}

		/**
		 * Called from onPostExecute, so it runs on the UI thread. An error shows a toast and skips
		 * the badge and notification.
		 */
		protected void onDownloadFinished(String file_url) {
			
			super.onPostExecute(file_url);
			if (mode == 1)
				((MainActivity) activity).removeFbWait();
			else if (mode == 2)
				((MainActivity) activity).removeInstWait();
			
			if (error != null) {
				Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
				return;
			} else {
				try {

					if (mode == 1)
						((MainActivity) activity).showFbDownloadBadge();
					else if (mode == 2)
						((MainActivity) activity).showInstDownloadBadge();
					
					showDownloadNotification(filePath);
				} catch (Exception e) {
					Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}


		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		void start(String... params) {
			// THREAD_POOL_EXECUTOR lets several downloads run side by side instead of one after
			// another.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			} else 
				execute(params);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		/**
		 * Downloading file in background thread
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			// params is the String[] passed to start, so the cast holds.
			return download((String[]) params);
		}


		/**
		 * After completing background task
		 **/
		@Override
		protected void onPostExecute(Object result) {
			
			onDownloadFinished((String) result);
		}

	}


}
