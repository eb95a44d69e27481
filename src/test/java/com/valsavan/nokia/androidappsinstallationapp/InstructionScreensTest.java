/*
 * Robolectric tests for instruction screens whose next screen or picture depends on flags in the
 * MapState singleton. The flags are reset before each test so that one test's settings never leak
 * into another. The helpers next and image read where a button leads and which drawable a frame
 * shows.
 */
package com.valsavan.nokia.androidappsinstallationapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstructionScreensTest {

    private final MapState state = MapState.getInstance();

    @Before
    public void resetState() {
        // Singleton state outlives each test, so without this reset a flag set earlier would
        // change the route chosen here.
        state.reset();
    }

    /** Clicks the button of the include buttonId and returns the class name of the screen it starts. */
    private static String next(Activity activity, int buttonId) {
        // Each button sits inside an included layout, so its include id is looked up first and
        // then the shared button id inside it.
        activity.findViewById(buttonId).findViewById(R.id.button).performClick();
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static int image(Activity activity, int imageId) {
        ImageView image = (ImageView) activity.findViewById(imageId).findViewById(R.id.frame_image);
        // getCreatedFromResId gives the resource id the drawable was loaded from, which can be
        // compared with R.drawable constants.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void findQrCodeOpensScan() {
        FindQRCodeActivity activity = Robolectric.buildActivity(FindQRCodeActivity.class).setup().get();
        assertEquals(ScanQRCodeActivity.class.getName(), next(activity, R.id.button_find_qrcode));
    }

    @Test
    public void openPackageSkipsInsertSimWhenTheCodeHasAnImsi() {
        // With default flags, Open package leads to the SIM step.
        assertEquals(InsertSimActivity.class.getName(), next(
                Robolectric.buildActivity(OpenPackageActivity.class).setup().get(), R.id.button_open_package));
        // WelcomeActivity sets hasImsi when the QR code carries an imsi
        state.setHasImsi(true);
        assertEquals(FindNearestTowerActivity.class.getName(), next(
                Robolectric.buildActivity(OpenPackageActivity.class).setup().get(), R.id.button_open_package));
    }

    @Test
    public void insertSimPictureFollowsNonNokiaOdu() {
        InsertSimActivity activity = Robolectric.buildActivity(InsertSimActivity.class).setup().get();
        assertEquals(R.drawable.insert_sim, image(activity, R.id.image_insert_sim));
        assertEquals(FindNearestTowerActivity.class.getName(), next(activity, R.id.button_insert_sim));
        // WelcomeActivity stores the QR code's non-Nokia ODU flag with setNonNokiaOdu
        state.setNonNokiaOdu(true);
        activity = Robolectric.buildActivity(InsertSimActivity.class).setup().get();
        assertEquals(R.drawable.insert_sim_nn, image(activity, R.id.image_insert_sim));
    }

    @Test
    public void tiltOnWallPictureFollowsSignOfStoredRotation() {
        // Each pair is a stored angle and the expected picture: 0 gives no tilt, a negative value
        // such as -3 gives minus, and a positive value such as 4 gives plus.
        int[][] cases = {{0, R.drawable.tilt_odu_no_tilt}, {-3, R.drawable.tilt_odu_minus}, {4, R.drawable.tilt_odu_plus}};
        for (int[] c : cases) {
            state.setInstructedTiltAngle(c[0]);
            // A new activity is built for each case because the picture is chosen at creation.
            TiltOutdoorModemActivity activity = Robolectric.buildActivity(TiltOutdoorModemActivity.class).setup().get();
            assertEquals(c[1], image(activity, R.id.image_tilt_odu));
        }
    }

    @Test
    public void plugInHomeRouterSkipsOduCheckForOtherMakersUnits() {
        assertEquals(CheckODUActivity.class.getName(), next(Robolectric.buildActivity(PlugInHomeRouterActivity.class)
                .setup().get(), R.id.button_plug_in_home_router));
        // non-Nokia IDU (setNonNokiaIdu), as WelcomeActivity stores it; WizardFlowTest runs the
        // non-Nokia ODU (setNonNokiaOdu) case
        state.setNonNokiaIdu(true);
        // With the IDU flag set, the route skips CheckODUActivity and goes straight to the final
        // tests.
        assertEquals(FinalTestsActivity.class.getName(), next(Robolectric.buildActivity(PlugInHomeRouterActivity.class)
                .setup().get(), R.id.button_plug_in_home_router));
    }
}
