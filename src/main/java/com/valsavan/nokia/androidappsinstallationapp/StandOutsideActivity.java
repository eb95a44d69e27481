/*
 * Wall-flow screen that shows a hint and a picture and then opens the shared tilt screen with the
 * pole flag cleared. Views come from included layouts through their container ids, and Up behaves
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

/**
 * Wall flow: asks the user to stand outside by the wall, then opens the tilt step.
 */
public class StandOutsideActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stand_outside);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The lookup goes through the hint_stand_outside container so that the shared hint_text id
        // resolves to this screen's view.
        TextView textMessage = (TextView) findViewById(R.id.hint_stand_outside).findViewById(R.id.hint_text);
        textMessage.setText(R.string.stand_outside_message);

        ImageView imageView = (ImageView) findViewById(R.id.image_stand_outside).findViewById(R.id.frame_image);
        imageView.setImageResource(R.drawable.stand_outside);

        Button nextButton = (Button) findViewById(R.id.button_stand_outside).findViewById(R.id.button);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tilt step reads this extra with getExtras(), so it is always given.
                Intent intent = new Intent(getApplicationContext(), TiltOutdoorModemCommonActivity.class);
                // false selects the wall branch of the shared tilt screen; AttachODUToPoleActivity
                // sends true.
                intent.putExtra("poleFlow", false);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Up acts as Back, returning to whichever screen started this one.
                super.onBackPressed();
                break;
        }
        // All items are reported as consumed, not only home.
        return true;
    }
}
