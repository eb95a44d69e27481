/*
 * Cable-connection instruction screen: it shows a hint and a picture, and its button leads to
 * PlugInHomeRouterActivity. Layout lookups and Up handling match the other instruction screens.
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
 * Instruction for connecting the cable, opened after the tilt step's registration.
 */
public class ConnectCableActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_cable);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The inner hint_text view is found through its include container because other includes
        // in the layout use the same inner id.
        TextView textMessage = (TextView) findViewById(R.id.hint_connect_cable).findViewById(R.id.hint_text);
        textMessage.setText(R.string.connect_cable_message);

        ImageView imageView = (ImageView) findViewById(R.id.image_connect_cable).findViewById(R.id.frame_image);
        imageView.setImageResource(R.drawable.connect_cable);

        Button nextButton = (Button) findViewById(R.id.button_connect_cable).findViewById(R.id.button);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This is a plain intent with no extras, so the router screen cannot tell which
                // screen sent it here.
                startActivity(new Intent(getApplicationContext(), PlugInHomeRouterActivity.class));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Up is treated as Back, so navigation follows the back stack rather than a
                // declared parent.
                super.onBackPressed();
                break;
        }
        // Always true, so any menu item counts as consumed.
        return true;
    }
}
