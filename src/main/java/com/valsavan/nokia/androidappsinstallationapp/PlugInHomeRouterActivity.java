/*
 * Instruction screen for plugging in the home router. Its button branches on the shared MapState.
 * If either isNonNokiaIdu or isNonNokiaOdu is set, it skips the outdoor-unit check and goes to
 * FinalTestsActivity; otherwise it opens CheckODUActivity.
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

public class PlugInHomeRouterActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plug_in_home_router);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView textMessage = (TextView) findViewById(R.id.hint_plug_in_home_router).findViewById(R.id.hint_text);
        textMessage.setText(R.string.hint_plugin_home_router);

        ImageView imageView = (ImageView) findViewById(R.id.image_plug_in_home_router).findViewById(R.id.frame_image);
        imageView.setImageResource(R.drawable.plug_in_home_router);

        Button nextButton = (Button) findViewById(R.id.button_plug_in_home_router).findViewById(R.id.button);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Either flag is enough: with only the indoor flag true and the outdoor flag
                // false, the user still goes straight to the final tests.
                if (MapState.getInstance().isNonNokiaIdu() || MapState.getInstance().isNonNokiaOdu()) {
                    startActivity(new Intent(getApplicationContext(), FinalTestsActivity.class));
                } else {
                    startActivity(new Intent(getApplicationContext(), CheckODUActivity.class));
                }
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
        // Returns true for all items, so the menu event never reaches other handlers.
        return true;
    }
}
