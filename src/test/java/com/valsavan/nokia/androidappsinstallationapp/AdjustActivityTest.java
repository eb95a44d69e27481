/*
 * Drives AdjustActivity against device state written with TestEnv.device, which its signal loop
 * reads in the background. The test waits for each footer text, then checks the needle and peak
 * rotations, the wrong-cell warning and the no-LTE message. It then checks that the button marks
 * the install done, clears the unfinished code and returns to Welcome with the task cleared.
 * Finally it checks that pausing the screen empties the link.loops entry in the device file.
 */
package com.valsavan.nokia.androidappsinstallationapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class AdjustActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the whole file named by the XDU_DEVICE environment variable as UTF-8; the loop's
     * link.loops entry is checked in this text.
     */
    private static String deviceText() throws Exception {
        return new String(Files.readAllBytes(Paths.get(System.getenv("XDU_DEVICE"))), StandardCharsets.UTF_8);
    }

    /** Lets the signal loop run until the footer shows the text. */
    private static void awaitFooter(TextView footer, String text) throws InterruptedException {
        // This allows up to 500 rounds of a 10 ms real sleep plus a main-looper idle, about five
        // seconds. The sleep gives the background loop time to read the device, and the idle runs
        // the UI updates it posted. If the text never appears, the final assertEquals fails and
        // shows the last text seen.
        for (int i = 0; i < 500 && !footer.getText().toString().equals(text); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(text, footer.getText().toString());
    }

    private static float angle(int rsrp) {
        // Maps RSRP linearly onto the needle's rotation: 0 gives -100 degrees and 97 gives +100.
        // For example, 50 gives 50 × 200/97 − 100 ≈ 3.09.
        return rsrp * (200f / 97f) - 100;
    }

    @Test
    public void needleFollowsTheSignalLoop() throws Exception {
        TestEnv.device("link.idu:up", "link.odu:up", "cell.RSRP:50", "cell.Id:1234", "LTTHC.cellId:1234");
        ActivityController<AdjustActivity> controller = Robolectric.buildActivity(AdjustActivity.class).setup();
        AdjustActivity activity = controller.get();
        TextView footer = (TextView) activity.findViewById(R.id.footer_adjust);
        View needle = activity.findViewById(R.id.adjust_needle);
        View peak = activity.findViewById(R.id.adjust_needle_max);

        // The expected footers show dBm as the RSRP value minus 139: 50 gives -89 and 30 gives
        // -109.
        awaitFooter(footer, "Signal 50 (RSRP -89 dBm)");
        assertEquals(angle(50), needle.getRotation(), 0.01);
        assertEquals(View.VISIBLE, peak.getVisibility());
        // (?s) lets .* cross newlines, so this only requires a line link.loops: with digits
        // somewhere in the file while the loop runs.
        assertTrue(deviceText().matches("(?s).*link\\.loops:\\d+\n.*"));

        TestEnv.device("link.idu:up", "link.odu:up", "cell.RSRP:30", "cell.Id:999", "LTTHC.cellId:1234");
        awaitFooter(footer, "Signal 30 (RSRP -109 dBm)\nWrong cell: 999, expected: 1234");
        assertEquals(angle(30), needle.getRotation(), 0.01);
        // The peak needle keeps the best angle seen, 50, after the signal falls to 30.
        assertEquals(angle(50), peak.getRotation(), 0.01);

        // With RSRP 0 and no cell entries, the footer switches to the no-LTE string resource.
        TestEnv.device("link.idu:up", "link.odu:up", "cell.RSRP:0");
        awaitFooter(footer, app.getString(R.string.no_lte_connection));

        // FinalTestsActivity keeps the scanned code as unfinished until the install is done
        ControllerApi.getInstance(app).setUnfinishedQrCode(app, "U3NK00012345");
        // The clickable view is the inner R.id.button inside the included button_adjust layout,
        // not the frame itself.
        activity.findViewById(R.id.button_adjust).findViewById(R.id.button).performClick();
        Intent welcome = shadowOf(activity).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        // Masking keeps only the CLEAR_TASK bit, so other flags on the intent do not affect the
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, welcome.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertTrue(ControllerApi.getInstance(app).isInstallDone());
        assertNull(ControllerApi.getInstance(app).getUnfinishedQrCode());
        assertTrue(activity.isFinishing());

        // Leaving the screen closes the loop
        controller.pause();
        // The same bounded poll as awaitFooter, but it waits for the loop to write an empty
        // link.loops entry after pause.
        for (int i = 0; i < 500 && !deviceText().contains("link.loops:\n"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(deviceText().contains("link.loops:\n"));
    }
}
