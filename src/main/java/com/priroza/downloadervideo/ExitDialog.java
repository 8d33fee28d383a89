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
        final ImageView imageView = (ImageView) findViewById(R.id.imgInst);
        final ImageView imageView2 = (ImageView) findViewById(R.id.imgFace);
        imageView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    imageView.setImageResource(R.drawable.instagram_when_signed_out);
                    return true;
                } else if (event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                } else {
                    imageView.setImageResource(R.drawable.instagram_sign_out_button);
                    activity.reloadInstagram();
                    dismiss();
                    return false;
                }
            }
        });
        imageView2.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == 0) {
                    imageView2.setImageResource(R.drawable.facebook_when_signed_out);
                    return true;
                } else if (motionEvent.getAction() != 1) {
                    return false;
                } else {
                    imageView2.setImageResource(R.drawable.facebook_sign_out_button);
                    activity.reloadFacebook();
                    ExitDialog.this.dismiss();
                    return false;
                }
            }
        });
    }
}
