/*
 * Shows local media, given as URI strings, as thumbnails with share and delete buttons. Thumbnails
 * for ".mp4" entries are decoded by Glide as bitmaps, and all others are loaded by Picasso, both
 * at 125×125. Tapping a thumbnail goes to MediaListener.onOpen and a long press to onShare, and
 * each does nothing while no listener is set. Delete asks first, then removes the file and its
 * entry from urls.
 */
package com.priroza.downloadervideo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.downloadervideo.instaandfacebookdownloader.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class GalleryAdapter extends BaseAdapter {

	public static class GalleryViewHolder {

		public ImageView thumbnail;
	}

	private LayoutInflater inflater;
	private Context context;
	private ArrayList<String> urls;
	private ArrayList<String> paths;

	public String getUrl(int position) {
		return urls.get(position);

	}

	private MediaListener listener;

	public void setListener(MediaListener listener) {
		this.listener = listener;
	}

	public GalleryAdapter(Context context, ArrayList<String> urls,
			ArrayList<String> paths) {
		this.context = context;
		this.urls = urls;
		this.paths = paths;
		inflater = LayoutInflater.from(context);

	}

	public int getCount() {
		return urls.size();
	}

	public Object getItem(int position) {
		return getUrl(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id.
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup container) {

		GalleryViewHolder holder;

		if (convertView == null) {
			holder = new GalleryViewHolder();
			convertView = inflater.inflate(R.layout.list_item_image, container,
					false);
			holder.thumbnail = (ImageView) convertView
					.findViewById(R.id.imgm);
			convertView.setTag(holder);

		} else {
			holder = (GalleryViewHolder) convertView.getTag();
			// Cancels a Picasso load still pending for the row this view showed before, so the old
			// image cannot land on the new row.
			Picasso.with(context).cancelRequest(holder.thumbnail);
	

		}

		if (urls.get(position).contains(".mp4")) {

			Glide.with(context)
					
					.load(urls.get(position)).asBitmap()
					
					.override(125, 125).placeholder(R.drawable.progress_animation)
					
					.centerCrop().error(R.drawable.progress_animation)
					
					.into(holder.thumbnail);
					
					

		} else {
			Picasso.with(context)
					
					.load(urls.get(position))
					.placeholder(R.drawable.progress_animation)
					.error(R.drawable.progress_animation)
					.resize(125, 125)
					.centerCrop()
					.tag(context)
					.into(holder.thumbnail);
					


		}
		ImageButton btShare =(ImageButton) convertView.findViewById(R.id.btShare);
		btShare.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view)
			{
				
				
					try {
						
						// Shares only when the URI's path names an existing file; otherwise the
						// press does nothing. The extras carry the original URI string and a fixed
						// subject and text.
						Intent share = new Intent(Intent.ACTION_SEND);
						File file = new File(Uri.parse(urls.get(position)).getPath());
						if (file.exists())
						{
							// The type is video/mp4 for an .mp4 file, else image/*.
							share.setType(file.getName().endsWith("mp4") ? "video/mp4" : "image/*");
							share.putExtra(Intent.EXTRA_STREAM,Uri.parse(urls.get(position)));
						share.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.sharingfile));
						share.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.sharingfile)); 
						context.startActivity(Intent.createChooser(share, context.getString(R.string.sharefile)));
							}
						
					} catch(Exception e) {
						Toast.makeText(context,e.getMessage(),Toast.LENGTH_LONG).show();
						e.printStackTrace();  
					}

				
			}
			});
				ImageButton btDelete =(ImageButton) convertView.findViewById(R.id.btDelete);
				btDelete.setOnClickListener(new View.OnClickListener(){
					public void onClick(View view)
					{
						try{
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	        	@Override
	        	public void onClick(DialogInterface dialog, int which) {
	        		switch (which){
	        	// Only the positive button acts; the negative one matches no case. A file that is
	        	// already missing is skipped, but its entry is still removed.
	        	case DialogInterface.BUTTON_POSITIVE:
						
						File file = new File(Uri.parse(
								urls.get(position)).getPath());
						if (file.exists())
							
						file.delete();
						// Uses the position captured at bind time; later entries shift down, and
						// notifyDataSetChanged rebinds them.
						urls.remove(position);
						notifyDataSetChanged();
						
				}
			}
				};

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(context.getString(R.string.areyousure)).setPositiveButton(context.getString(R.string.yes), dialogClickListener)
				.setNegativeButton(context.getString(R.string.no), dialogClickListener).show();
				
					}
						
						catch(Exception e){
							Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}
						
					}
					
				});

		ImageView imgm = (ImageView) convertView.findViewById(R.id.imgm);
		imgm.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				if (listener != null) {
					listener.onOpen(urls.get(position));
				}
			}

		});
		imgm.setOnLongClickListener(new View.OnLongClickListener() {

			public boolean onLongClick(View view) {
				if (listener != null) {

					listener.onShare(urls.get(position));

				}
				// Returning true consumes the long press, so the tap handler does not also run.
				return true;
			}

		});

		return convertView;

	}

}
