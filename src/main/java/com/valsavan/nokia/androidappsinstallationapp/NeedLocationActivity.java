/*
 * Tells the user that location is needed, then opens FindYourLocationActivity after resetting the
 * shared MapState singleton. On each resume it checks connectivity through NetworkUtils. When the
 * device is offline it shows a dialog that the back button cannot dismiss, with buttons for system
 * settings or retry. The lifecycle callbacks and the dialog buttons share the noInternetDialog
 * field, and the dialog is dismissed on pause.
 */
package com.valsavan.nokia.androidappsinstallationapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class NeedLocationActivity extends AppCompatActivity {

    // Holds objects which needs cleaning up
    Button nextButton;
    /**
     * Null until the first offline check fails. After that it holds the latest dialog, so onResume
     * and onPause can test whether one is showing.
     */
    AlertDialog noInternetDialog = null;

    private MapState installationState = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_need_location);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        installationState = MapState.getInstance();

        TextView textMessage = (TextView) findViewById(R.id.hint_need_location).findViewById(R.id.hint_text);
        textMessage.setText(R.string.need_location_message);

        ImageView imageView = (ImageView) findViewById(R.id.image_need_location).findViewById(R.id.frame_image);
        imageView.setImageResource(R.drawable.img_welcome);

        nextButton = (Button) findViewById(R.id.button_need_location).findViewById(R.id.button);
        // Built once and reused for every tap.
        final Intent nextIntent = new Intent(this, FindYourLocationActivity.class);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The shared installation state is reset on each tap, so every pass through this
                // screen starts the location step from a reset state.
                installationState.reset();
                startActivity(nextIntent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                super.onBackPressed();
                break;
        }
        // Returns true for every item, so all menu selections are treated as handled here.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Prevents a second dialog from being stacked over one already on screen.
        if (noInternetDialog != null && noInternetDialog.isShowing()) {
            return;
        }

        // Check network connection and if network not reachable display user dialog informing the status and return.
        //  User should get a chance to see access settings and update connection details before resuming.
        if (!hasInternet()) {
            showNoInternetDialog();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (noInternetDialog != null && noInternetDialog.isShowing()) {
            // Dismissed when the activity leaves the foreground. Returning from system settings
            // triggers onResume, which checks the network again.
            noInternetDialog.dismiss();
        }
    }

    private boolean hasInternet() {
        return NetworkUtils.isNetworkConnected(this);
    }

    private void showNoInternetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        noInternetDialog = builder
                .setCancelable(false)
                .setMessage(R.string.need_location_connect_to_internet)
                .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is closed before Settings opens. The check repeats in
                        // onResume when the user comes back.
                        noInternetDialog.dismiss();

                        Intent intentSettings = new Intent(android.provider.Settings.ACTION_SETTINGS);
                        startActivity(intentSettings);
                    }
                })
                .setNeutralButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry checks right away. If the device is still offline, a new dialog
                        // replaces the old one in the same field.
                        noInternetDialog.dismiss();
                        if (!hasInternet()) {
                            showNoInternetDialog();
                        }
                    }
                })
                .create();

        noInternetDialog.show();
    }
}
