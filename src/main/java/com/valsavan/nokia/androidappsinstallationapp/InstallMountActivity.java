/*
 * Wall-mount instruction screen. It shows a hint and a picture, and its button opens
 * TiltOutdoorModemActivity, not the shared tilt screen that the pole and stand-outside screens
 * use. Up behaves like Back.
 */
package com.valsavan.nokia.androidappsinstallationapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Wall flow, after registration: instruction for installing the wall mount.
 */
public class InstallMountActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_install_mount);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The container id narrows the search so the shared inner id hint_text resolves to this
        // screen's hint.
        TextView textMessage = (TextView) findViewById(R.id.hint_install_mount).findViewById(R.id.hint_text);
        textMessage.setText(R.string.install_mount_message);

        ImageView imageView = (ImageView) findViewById(R.id.image_install_mount).findViewById(R.id.frame_image);
        imageView.setImageResource(R.drawable.install_mount);

        Button nextButton = (Button) findViewById(R.id.button_install_mount).findViewById(R.id.button);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No poleFlow extra is sent here, unlike the two screens that open
                // TiltOutdoorModemCommonActivity.
                startActivity(new Intent(getApplicationContext(), TiltOutdoorModemActivity.class));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Up pops this screen, returning to whatever started it.
                super.onBackPressed();
                break;
        }
        // Every item is reported as handled.
        return true;
    }
}
