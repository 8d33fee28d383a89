/*
 * One list entry: a media URL plus the row index DownloadAdapter last bound it to.
 */
package com.priroza.downloadervideo;

public class VideoItem
{
	private String url;
	private int position;
	public void setPosition(int position)
	{
		this.position = position;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
}
