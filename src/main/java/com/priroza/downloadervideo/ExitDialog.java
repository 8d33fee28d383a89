/*
 * Shows two image buttons that act on the owning MainActivity. Pressing one swaps in its pressed
 * image. Releasing it restores the normal image, calls reloadInstagram or reloadFacebook on the
 * activity and closes the dialog. The activity comes from the constructor, so the dialog can only
 * be built with a MainActivity.
 */
package com.priroza.downloadervideo;

import android.app.Dialog;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.downloadervideo.instaandfacebookdownloader.R;

public class ExitDialog extends Dialog {
    private MainActivity activity;

    public ExitDialog(MainActivity mainActivity) {
        super(mainActivity);
        activity = mainActivity;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.exit_dialog);
        final ImageView instagramImage = (ImageView) findViewById(R.id.imgInst);
        final ImageView facebookImage = (ImageView) findViewById(R.id.imgFace);
        instagramImage.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true on ACTION_DOWN is what makes the view receive the later
                // ACTION_UP. Other actions, such as moves, return false without changing the
                // image. The reload is called before dismiss, so the activity acts while the
                // dialog is still showing.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    instagramImage.setImageResource(R.drawable.instagram_when_signed_out);
                    return true;
                } else if (event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                } else {
                    instagramImage.setImageResource(R.drawable.instagram_sign_out_button);
                    activity.reloadInstagram();
                    dismiss();
                    return false;
                }
            }
        });
        facebookImage.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Same press-and-release handling as the Instagram image, routed to
                // reloadFacebook.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    facebookImage.setImageResource(R.drawable.facebook_when_signed_out);
                    return true;
                } else if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                } else {
                    facebookImage.setImageResource(R.drawable.facebook_sign_out_button);
                    activity.reloadFacebook();
                    ExitDialog.this.dismiss();
                    return false;
                }
            }
        });
    }
}
