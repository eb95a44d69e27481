/*
 * Instruction screen for unpacking the kit. Its button chooses the next step from the shared
 * MapState: the SIM insertion screen when no IMSI is known yet, or else the nearest-tower search.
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

public class OpenPackageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_package);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView textMessage = (TextView) findViewById(R.id.hint_open_package).findViewById(R.id.hint_text);
        textMessage.setText(R.string.open_package_message);

        ImageView imageView = (ImageView) findViewById(R.id.image_open_package).findViewById(R.id.frame_image);
        imageView.setImageResource(R.drawable.unpack);

        Button nextButton = (Button) findViewById(R.id.button_open_package).findViewById(R.id.button);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If an IMSI is already stored, for example from an earlier pass through the flow,
                // the SIM step is skipped.
                if (!MapState.getInstance().hasImsi()) {
                    // Open next activity
                    startActivity(new Intent(getApplicationContext(), InsertSimActivity.class));
                } else {
                    startActivity(new Intent(getApplicationContext(), FindNearestTowerActivity.class));
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // The up arrow behaves like the back button, returning to the previous screen.
                super.onBackPressed();
                break;
        }
        // Every menu item counts as consumed, even ones other than home.
        return true;
    }
}
