/*
 * Instruction screen for tilting the wall-mounted outdoor modem. It picks one of three images from
 * the instructed tilt angle stored in the shared MapState, then leads to LockODUActivityWall. The
 * angle is read once in onCreate, so the image reflects the value at the time the screen is
 * created.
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

public class TiltOutdoorModemActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tilt_outdoor_modem);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView textMessage = (TextView) findViewById(R.id.hint_tilt_outdoor_modem_wall).findViewById(R.id.hint_text);
        textMessage.setText(R.string.hint_tilt_odu_wall);

        // Only the sign of the instructed tilt angle matters here: 0 shows no tilt, negative the
        // minus image, positive the plus image. For example, -3 shows tilt_odu_minus.
        int instructedTiltAngle = MapState.getInstance().getInstructedTiltAngle();
        ImageView imageView = (ImageView) findViewById(R.id.image_tilt_odu).findViewById(R.id.frame_image);

        if (instructedTiltAngle == 0) {
            imageView.setImageResource(R.drawable.tilt_odu_no_tilt);
        } else if (instructedTiltAngle < 0) {
            imageView.setImageResource(R.drawable.tilt_odu_minus);
        } else {
            imageView.setImageResource(R.drawable.tilt_odu_plus);
        }

        Button nextButton = (Button) findViewById(R.id.button_tilt_outdoor_modem_wall).findViewById(R.id.button);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Always goes to the wall lock step, whatever the tilt angle.
                startActivity(new Intent(getApplicationContext(), LockODUActivityWall.class));
            }
        });
    }

    /**
     * Only the home item triggers navigation, but true is returned for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                super.onBackPressed();
                break;
        }
        return true;
    }
}
