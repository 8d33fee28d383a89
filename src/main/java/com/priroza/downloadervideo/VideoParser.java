/*
 * Parses an HTML string on a background thread with jsoup and adds each new ".mp4" video it finds
 * to the shared lists. A <video> is new when its src is not a substring of any known item's URL.
 * Each one added appends a VideoItem and its poster attribute together, and onParsed clears
 * running when parsing ends.
 */
package com.priroza.downloadervideo;

import android.os.AsyncTask;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class VideoParser extends AsyncTask
{
	private boolean running = true;
	private ArrayList<String> posters;
	private ArrayList<VideoItem> videos;
	public VideoParser(ArrayList<String> posters, ArrayList<VideoItem> videos)
	{
		this.posters = posters;
		this.videos = videos;
	}
	protected String parseVideos(String... strings)
	{
		Document content = Jsoup.parse(strings[0]);
		
		for(Element element : content.select("video"))
		{
			String src = element.attr("src");
			boolean found = false;
			for(VideoItem videoItem: videos)
			{
				if(videoItem.getUrl().contains(src))
				{
					found = true;
					break;
				}
				
			}
			
			if(!found)
			{
				// The extension test ignores case, so ".MP4" passes, but a query after the
				// extension fails it.
				if(src.toLowerCase().endsWith(".mp4"))
				{
					VideoItem item = new VideoItem();
					item.setUrl(src);
					videos.add(item);
					String poster = element.attr("poster");
					// jsoup's attr returns an empty string when poster is missing.
					posters.add(poster);
				}

				
			}

		}
	    return "some message";
		
	}
	protected void onParsed(String result)
	{
		running = false;
		
	}
	@Override
	protected Object doInBackground(Object[] params)
	{
		return parseVideos((String[]) params);
	}

	@Override
	protected void onPostExecute(Object result)
	{
		onParsed((String) result);
	}

	@Override
	protected void onPreExecute()
	{
	}
	

}
