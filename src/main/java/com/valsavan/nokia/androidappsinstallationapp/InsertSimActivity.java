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
 * Instruction screen for inserting the SIM, leading on to FindNearestTowerActivity.
 */
public class InsertSimActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insert_sim);

        // set this as the up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView hint = (TextView) findViewById(R.id.hint_insert_sim).findViewById(R.id.hint_text);
        hint.setText(R.string.insert_sim_message);

        ImageView image = (ImageView) findViewById(R.id.image_insert_sim).findViewById(R.id.frame_image);
        // The picture follows the isNonNokiaOdu flag of the shared MapState: insert_sim_nn when it
        // is set, insert_sim otherwise.
        if (MapState.getInstance().isNonNokiaOdu()) {
            image.setImageResource(R.drawable.insert_sim_nn);
        } else {
            image.setImageResource(R.drawable.insert_sim);
        }

        Button continueButton = (Button) findViewById(R.id.button_insert_sim).findViewById(R.id.button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Go to Find Nearest Tower activity
                startActivity(new Intent(getApplicationContext(), FindNearestTowerActivity.class));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Respond to the action bar's Up/Home button
        if (id == android.R.id.home) {
            super.onBackPressed();
        }

        // Returns true for every item, so the selection counts as handled even when it is not
        // Home.
        return true;
    }
}
