/*
 * Pole-variant lock instruction screen: it shows a hint and a picture, and its button opens
 * PlugInHomeRouterActivity. It differs from LockODUActivityWall only in its layout, string and
 * drawable resources.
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
 * Pole flow, after registration: instruction for locking the ODU on the pole.
 */
public class LockODUActivityPole extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_odu_pole);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The include container is searched first because every included hint uses the same inner
        // id, hint_text.
        TextView textMessage = (TextView) findViewById(R.id.hint_lock_odu_pole).findViewById(R.id.hint_text);
        textMessage.setText(R.string.lock_odu_pole_message);

        ImageView imageView = (ImageView) findViewById(R.id.image_lock_odu_pole).findViewById(R.id.frame_image);
        imageView.setImageResource(R.drawable.lock_odu_pole);

        Button nextButton = (Button) findViewById(R.id.button_lock_odu_pole).findViewById(R.id.button);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pole and wall lock screens both continue to the same router screen with no
                // extras.
                startActivity(new Intent(getApplicationContext(), PlugInHomeRouterActivity.class));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Up is handled as Back instead of navigating to a declared parent.
                super.onBackPressed();
                break;
        }
        // This returns true for all items, so none reach the default handling.
        return true;
    }
}
