/*
 * Checks that SystemStateActivity shows the device state written through TestEnv as "key: value"
 * lines and that Up closes it. The text arrives asynchronously, so the test polls the view while
 * draining the main looper.
 */
package com.valsavan.nokia.androidappsinstallationapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SystemStateActivityTest {

    @Test
    public void listsTheDevicesFullState() throws InterruptedException {
        // The link.* lines are written but are absent from the expected text, while retCode: 0
        // appears without being written; the expected lines are in alphabetical key order.
        TestEnv.device("link.idu:up", "link.odu:up", "system.stateSummary:200 - Ready",
                "device.udid:U3NK00012345", "cell.RSRPdBm:-89");
        // FinalTestsActivity's system-state menu item starts it this way
        SystemStateActivity activity = Robolectric.buildActivity(SystemStateActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SystemStateActivity.class)).setup().get();
        TextView text = (TextView) activity.findViewById(R.id.system_state_text);
        // Waits up to about five seconds (500 rounds of 10 ms), idling the main looper each round
        // so results posted from another thread reach the TextView; the loop stops as soon as any
        // text appears.
        for (int i = 0; i < 500 && text.length() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("cell.RSRPdBm: -89\ndevice.udid: U3NK00012345\nretCode: 0\n"
                + "system.stateSummary: 200 - Ready\n", text.getText().toString());
        // android.R.id.home is the action bar's Up item.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
