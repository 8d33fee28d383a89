/*
 * Holds a media item's size in bytes, poster URL and title; DownloadAdapter treats a null or empty
 * poster or title as missing and falls back to a video frame or the file name.
 */
package com.priroza.downloadervideo;

public class MediaMeta
{
	private int size = 0;
	private String poster = null;
	private String title = null;
	public MediaMeta()
	{
		
	}
	public int getSize() {
		return size;
	}
	public void setSize(int size) {
		this.size = size;
	}
    
	public void setPoster(String poster)
	{
		this.poster = poster;
	}
	public String getPoster()
	{
		return this.poster;
	}
	public void setTitle(String title)
	{
		this.title = title;
	}
	public String getTitle()
	{
		return this.title;
	}
}
