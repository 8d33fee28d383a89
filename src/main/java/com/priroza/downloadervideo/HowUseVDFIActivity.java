/*
 * Shows a usage screen whose btGot button closes it through the default back handling.
 */
package com.priroza.downloadervideo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.downloadervideo.instaandfacebookdownloader.R;

public class HowUseVDFIActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_how_use_vdfi);

        ((Button) this.findViewById(R.id.btGot)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calling the superclass method directly runs the default back behaviour, which
                // finishes this activity.
                HowUseVDFIActivity.super.onBackPressed();
            }
        });
    }
}
