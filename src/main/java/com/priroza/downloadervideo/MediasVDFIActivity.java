/*
 * Lists every file in the app's download folder as a grid and lets each item be opened or shared
 * with other apps. onCreate loads the banner ad and then calls initMediaGrid. That method picks
 * the folder on external storage when it is mounted, or under the app's files directory otherwise,
 * builds file URLs with listMediaFiles and hands them to GalleryAdapter. The adapter calls back
 * through MediaListener. onOpen and onShare turn the file URL back into a path and pick a MIME
 * type from its last three characters before starting an intent.
 */
package com.priroza.downloadervideo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.downloadervideo.instaandfacebookdownloader.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class MediasVDFIActivity extends AppCompatActivity {
    /**
     * These absolute paths match the URLs from the last listMediaFiles call, and each call
     * replaces the list.
     */
    private ArrayList<String> mediaPaths;
    private String appDir;

    public ArrayList<String> listMediaFiles(String path) {
        ArrayList<String> mediaUrls;
        try {
            mediaUrls = new ArrayList<>();
            this.mediaPaths = new ArrayList<>();
            File storageDir = new File(path);
            if (storageDir.isDirectory()) {
                for (File file : storageDir.listFiles()) {
                    mediaUrls.add("file://" + file.getAbsolutePath());
                    this.mediaPaths.add(file.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            mediaUrls = new ArrayList<>();
        }
        return mediaUrls;
    }

    private void initMediaGrid() {
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // mkdir creates only the last folder and its result is ignored; if it fails,
                // listMediaFiles finds no directory and the grid is empty.
                File file = new File(Environment.getExternalStorageDirectory() + File.separator + "IFDDownloader");
                if (!file.exists()) {
                    file.mkdir();
                }
                this.appDir = Environment.getExternalStorageDirectory() + File.separator + "IFDDownloader";
            } else {
                File file = new File(getApplication().getFilesDir() + File.separator + "IFDDownloader/");
                if (!file.exists()) {
                    file.mkdir();
                }
                // The internal path keeps a trailing slash and the external one does not; File
                // accepts both.
                this.appDir = getApplication().getFilesDir() + File.separator + "IFDDownloader/";
            }
            // This turns on Picasso's source indicator overlays on its shared instance.
            Picasso.with(getApplicationContext()).setIndicatorsEnabled(true);
            GridView gridView = (GridView) findViewById(R.id.grid_view);
            // listMediaFiles runs twice here, so the folder is read twice and mediaPaths holds the
            // second result.
            GalleryAdapter galleryAdapter = new GalleryAdapter(this, listMediaFiles(this.appDir), listMediaFiles(this.appDir));
            galleryAdapter.notifyDataSetChanged();
            gridView.setAdapter(galleryAdapter);

            Toast.makeText(this, getString(R.string.longpress), Toast.LENGTH_LONG).show();
            // Neither grid listener does anything except consume long presses. Opening and sharing
            // go through the adapter's MediaListener set below.
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                }
            });
            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    return true;
                }
            });
            galleryAdapter.setListener(new MediaListener() {

                @Override
                public void onOpen(String url) {
                    try {
                        openMedia(Uri.parse(url).getPath());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onShare(String url) {
                    ArrayList<Uri> files = new ArrayList<>();
                    // A single URL is wrapped in a list because shareMedia sends
                    // ACTION_SEND_MULTIPLE.
                    for (String filePath : new String[]{url}) {
                        files.add(Uri.fromFile(new File(Uri.parse(filePath).getPath())));
                    }
                    shareMedia(files);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean shareMedia(ArrayList<Uri> uris) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        String path = uris.get(0).getPath();
        if (path.substring(path.length() - 3).equals("mp4")) {
            intent.setDataAndType(Uri.fromFile(new File(path)), "video/mp4");
        } else {
            intent.setDataAndType(Uri.fromFile(new File(path)), "image/*");
        }
        startActivity(Intent.createChooser(intent, getString(R.string.appsshare)));
        return true;
    }

    public void openMedia(String url) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // This uses the same three-character test as shareMedia. Any failure, including no app
            // able to handle the intent, is shown to the user as a toast with the exception
            // message.
            if (url.substring(url.length() - 3).equals("mp4")) {
                intent.setDataAndType(Uri.fromFile(new File(url)), "video/mp4");
            } else {
                intent.setDataAndType(Uri.fromFile(new File(url)), "image/*");
            }
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_medias_vdfi);
        // The banner is looked up from the decor view's root, so the layout set above must contain
        // ad_view.
        AdHelper.loadBanner(this, getWindow().getDecorView().getRootView());
        initMediaGrid();
    }
}
