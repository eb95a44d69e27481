/*
 * Shows every key/value pair from XduManager.getInstance().getAllValues() in one TextView, sorted
 * by key, one "key: value" line each. A task started in onCreate reads the values off the main
 * thread, and onPostExecute sets the text only if the activity still exists.
 */
package com.valsavan.nokia.androidappsinstallationapp;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import com.valsavan.nokia.androidappsinstallationapp.xdu.XduManager;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.TreeMap;

/**
 * Shows the modem's full state, one key/value line each, opened from FinalTestsActivity's menu.
 */
public class SystemStateActivity extends AppCompatActivity {

    /**
     * This stays at whatever the layout gives it until the task finishes.
     */
    private TextView stateText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_state);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        stateText = (TextView) findViewById(R.id.system_state_text);

        // The device is queried off the main thread
        new ReadStateTask(this).execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Up acts as Back and leaves the background read running; its result is dropped if
                // the activity is gone.
                super.onBackPressed();
                break;
        }
        return true;
    }

    /**
     * Static, holding a weak reference, so the background work does not keep the activity alive.
     */
    private static class ReadStateTask extends AsyncTask<Void, Void, String> {

        /**
         * get() returns null once the activity has been collected.
         */
        private WeakReference<SystemStateActivity> activityRef;

        ReadStateTask(SystemStateActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(Void... params) {
            StringBuilder lines = new StringBuilder();
            // Copying into a TreeMap sorts the lines by the keys' natural String order. For
            // example, {b=2, a=1} becomes "a: 1\nb: 2\n", and an empty map gives an empty string.
            for (Map.Entry<String, String> entry : new TreeMap<>(XduManager.getInstance().getAllValues()).entrySet()) {
                lines.append(entry.getKey()).append(": ").append(entry.getValue()).append('\n');
            }
            // Every line ends with '\n', including the last one.
            return lines.toString();
        }

        @Override
        protected void onPostExecute(String lines) {
            SystemStateActivity activity = activityRef.get();
            if (activity != null) {
                // The nested class may read the outer class's private field directly.
                activity.stateText.setText(lines);
            }
        }
    }
}
