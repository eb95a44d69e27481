/*
 * Shows a hint and a picture about checking the ODU, then opens FinalTestsActivity when the button
 * is pressed. It follows the same layout pattern as the other instruction screens: views are
 * fetched through their included containers, and Up behaves like Back.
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
 * Instruction for checking the ODU's lights, leading on to FinalTestsActivity.
 */
public class CheckODUActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_odu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // hint_text lives inside the hint_check_odu include; searching the container first avoids
        // matching another include's view with the same id.
        TextView textMessage = (TextView) findViewById(R.id.hint_check_odu).findViewById(R.id.hint_text);
        textMessage.setText(R.string.check_odu_message);

        ImageView imageView = (ImageView) findViewById(R.id.image_check_odu).findViewById(R.id.frame_image);
        imageView.setImageResource(R.drawable.check_odu);

        Button nextButton = (Button) findViewById(R.id.button_check_odu).findViewById(R.id.button);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No extras are passed; the next screen gets a plain intent.
                startActivity(new Intent(getApplicationContext(), FinalTestsActivity.class));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // onBackPressed returns to the screen below this one in the back stack.
                super.onBackPressed();
                break;
        }
        // true is returned even for unhandled items, so no item falls through to the default
        // handling.
        return true;
    }
}
