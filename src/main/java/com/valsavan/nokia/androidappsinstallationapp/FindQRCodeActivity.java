/*
 * Shows a hint and a picture of where to find the QR code, plus a button that opens
 * ScanQRCodeActivity.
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

public class FindQRCodeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_qrcode);

        // set this as the up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView hint = (TextView) findViewById(R.id.hint_find_qr_code).findViewById(R.id.hint_text);
        hint.setText(R.string.find_qr_code_message);
        ImageView image = (ImageView) findViewById(R.id.image_find_qr_code).findViewById(R.id.frame_image);
        image.setImageResource(R.drawable.img_find_qr_code);

        Button scanQRButton =  (Button) findViewById(R.id.button_find_qrcode).findViewById(R.id.button);
        // One intent is built here and reused for every tap on the button.
        final Intent nextActivity = new Intent(this, ScanQRCodeActivity.class);

        scanQRButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Go to scan QR activity
                startActivity(nextActivity);

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Respond to the action bar's Up/Home button
        if (id == android.R.id.home) {
            // Up behaves like Back, and the method returns true for every item, including ids
            // other than home.
            super.onBackPressed();
        }

        return true;
    }
}
