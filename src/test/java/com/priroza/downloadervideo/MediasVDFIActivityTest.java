/*
 * Saves a file into the IFDDownloader folder under filesDir, then starts MediasVDFIActivity. It
 * checks that the grid lists that file, and that a cell's image and buttons open, share and delete
 * it.
 */
package com.priroza.downloadervideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;

import com.downloadervideo.instaandfacebookdownloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MediasVDFIActivityTest {
    @Test
    public void listsSavedFilesOpensSharesAndDeletes() throws Exception {
        // The file is written before the activity starts, because the grid is filled at start and
        // the count is read straight after.
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "IFDDownloader");
        folder.mkdirs();
        File video = new File(folder, "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[16]);
        }
        MediasVDFIActivity activity = TestHost.start(MediasVDFIActivity.class, null);
        GridView grid = (GridView) activity.findViewById(R.id.grid_view);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("file://" + video.getAbsolutePath(), grid.getAdapter().getItem(0));
        View cell = grid.getChildAt(0);

        cell.findViewById(R.id.imgm).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(video), view.getData());
        assertEquals("video/mp4", view.getType());

        // A long click sends through a chooser with ACTION_SEND_MULTIPLE. The chooser carries a
        // one-item EXTRA_STREAM list and the same Uri as data.
        cell.findViewById(R.id.imgm).performLongClick();
        Intent sendAll = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sendAll.getAction());
        assertEquals(Arrays.asList(Uri.fromFile(video)), sendAll.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertEquals(Uri.fromFile(video), sendAll.getData());
        assertEquals("video/mp4", sendAll.getType());

        // The share button sends the single file with ACTION_SEND.
        cell.findViewById(R.id.btShare).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(video), send.getParcelableExtra(Intent.EXTRA_STREAM));

        cell.findViewById(R.id.btDelete).performClick();
        // No leaves the file in place. Yes deletes it from disk and removes its grid item.
        TestHost.answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(video.exists());
        cell.findViewById(R.id.btDelete).performClick();
        TestHost.answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(video.exists());
        assertEquals(0, grid.getAdapter().getCount());
    }
}
