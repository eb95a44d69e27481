/*
 * Instruction screen assembled from three included layouts, a hint, a picture and a button, each
 * reached through its container view. The button opens the shared tilt screen with the pole flag
 * set; Up in the action bar behaves like Back.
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
 * Pole flow: shows how to attach the ODU to the pole, then opens the tilt step.
 */
public class AttachODUToPoleActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attach_odu_to_pole);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The included layouts reuse the inner ids hint_text, frame_image and button, so each one
        // is looked up inside its container to pick the right instance.
        TextView textMessage = (TextView) findViewById(R.id.hint_attach_odu_to_pole).findViewById(R.id.hint_text);
        textMessage.setText(R.string.attach_odu_to_pole_message);

        ImageView imageView = (ImageView) findViewById(R.id.image_attach_odu_to_pole).findViewById(R.id.frame_image);
        imageView.setImageResource(R.drawable.attach_odu_to_pole);

        Button nextButton = (Button) findViewById(R.id.button_attach_odu_to_pole).findViewById(R.id.button);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tilt step reads this extra with getExtras(), so it is always given.
                Intent intent = new Intent(getApplicationContext(), TiltOutdoorModemCommonActivity.class);
                // true selects the pole branch; StandOutsideActivity sends false to the same
                // screen.
                intent.putExtra("poleFlow", true);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Up acts like Back, returning to whichever screen started this one rather than to
                // a fixed parent.
                super.onBackPressed();
                break;
        }
        // Every menu item is reported as handled, including items other than home.
        return true;
    }
}
