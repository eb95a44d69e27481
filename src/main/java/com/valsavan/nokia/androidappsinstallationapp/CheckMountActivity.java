/*
 * Shows the mount-type choice screen: a hint, a wall picture and a pole picture, each with its own
 * button. The wall button opens StandOutsideActivity and the pole button opens
 * AttachODUToPoleActivity, each pushed on top of this screen. The action bar's Up arrow behaves
 * like Back.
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

public class CheckMountActivity extends AppCompatActivity {

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_mount);

        // Show a back button
        // Enabling Up navigation
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final View hintCheck = findViewById(R.id.hint_check_mount);
        final TextView hintText = (TextView) hintCheck.findViewById(R.id.hint_text);
        hintText.setText(R.string.check_message);

        // The wall and pole blocks reuse the same child ids (frame_image, button), so each child
        // is looked up inside its own container; a plain findViewById for frame_image would not
        // tell them apart.
        final View frameCheckWall = findViewById(R.id.image_check_mount_wall);
        final ImageView imageWall = (ImageView) frameCheckWall.findViewById(R.id.frame_image);
        imageWall.setImageResource(R.drawable.wall_mount);

        final View buttonCheckWall = findViewById(R.id.button_check_mount_wall);
        final Button buttonWall = (Button) buttonCheckWall.findViewById(R.id.button);
        buttonWall.setText(R.string.button_mount_choose_wall);
        buttonWall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This activity is not finished here, so pressing Back on the next screen returns
                // to this choice.
                startActivity(new Intent(getApplicationContext(),
                        StandOutsideActivity.class));
            }
        });

        final View frameCheckPole = findViewById(R.id.image_check_mount_pole);
        final ImageView imagePole = (ImageView) frameCheckPole.findViewById(R.id.frame_image);
        imagePole.setImageResource(R.drawable.pole_mount);

        final View buttonCheckPole = findViewById(R.id.button_check_mount_pole);
        final Button buttonPole = (Button) buttonCheckPole.findViewById(R.id.button);
        buttonPole.setText(R.string.button_mount_choose_pole);
        buttonPole.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(),
                        AttachODUToPoleActivity.class));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // Up goes back to the previous screen instead of a declared parent, and true is
            // returned for every item, so all menu items count as handled.
            super.onBackPressed();
        }
        return true;
    }
}
