package com.valsavan.nokia.androidappsinstallationapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valsavan.nokia.androidappsinstallationapp.util.AppLog;
import com.valsavan.nokia.androidappsinstallationapp.xdu.XduManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AdjustActivity extends AppCompatActivity {
    private static final String TAG = "LTTH-I-Adjust";
    // Signal bar dimensions - used to scale rotation value.
    private static final float SIGNAL_BAR_WIDTH = 97;
    private static final float SIGNAL_BAR_ROTATION = 200;
    // Scale between signal bar and rotation of needle - rotated around mid point.
    private static final float SIGNAL_TO_ROTATION_SCALE = SIGNAL_BAR_ROTATION / SIGNAL_BAR_WIDTH;
    // Poll delay for the thread running periodically.
    private static final int POLL_DELAY_IN_SEC = 0;
    ///////////////////////////////////////////////////////////////////
    // Instance variables
    private final Context context = AdjustActivity.this;
    private XduManager xduManager;
    private ControllerApi controllerApi;
    private MapState mapState;
    private ImageView needle;
    private ImageView needleMax;
    private TextView footerText;
    private int signalHandle;
    private boolean getStateEnabled;  //controls whether thread polling for signal data is enabled
    private boolean signalConnected;   //indicates whether signal is stablished
    private Handler uiHandler;
    private int redColor;
    private int grayColor;
    private float peakAngle;  //peak 'signal', which the needle will try to reach - value between 0 and 200.
    private int rsrp;
    private long cellId;
    private long ltthCellId;
    private ScheduledThreadPoolExecutor executor = null;
    private ScheduledFuture<?> pollFuture = null;
    private String noLteText = ""; // no LTE connection text for footer
    private String wrongCellText = ""; // wrong cell text for footer
    private String assumedText = ""; // assumed to be LTTHC text for footer

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adjust);

        // Show a back button
        // Enabling Up navigation
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Keep screen on
        getWindow().addFlags(android.view.WindowManager.
                LayoutParams.FLAG_KEEP_SCREEN_ON);

        redColor = ContextCompat.getColor(this, R.color.colorRed);
        grayColor = ContextCompat.getColor(this, R.color.nokia_gray_1);

        final View hintAdjust = findViewById(R.id.hint_adjust);
        final TextView hintText = (TextView) hintAdjust.findViewById(R.id.hint_text);
        hintText.setText(R.string.hint_adjust);

        final View adjustFooter = findViewById(R.id.footer_adjust);
        footerText = (TextView) adjustFooter;
        footerText.setText("");
        footerText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        footerText.setTextDirection(View.TEXT_DIRECTION_LTR);

        final View adjustFrame = findViewById(R.id.frameAdjust);
        needle = (ImageView) adjustFrame.findViewById(R.id.adjust_needle);
        needleMax = (ImageView) adjustFrame.findViewById(R.id.adjust_needle_max);

        final View adjustButton = findViewById(R.id.button_adjust);
        final Button mainButton = (Button) adjustButton.findViewById(R.id.button);
        mainButton.setText(R.string.done);
        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The task is cleared and this screen finished, so Back cannot return here from
                // WelcomeActivity.
                controllerApi.setInstallDone(context, true);
                controllerApi.setUnfinishedQrCode(context, null);
                mapState.reset();
                Intent intent = new Intent(AdjustActivity.this.context, WelcomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });

        xduManager = XduManager.getInstance();
        controllerApi = ControllerApi.getInstance(this);
        mapState = MapState.getInstance();

        noLteText = getResources().getString(R.string.no_lte_connection);
        wrongCellText = getResources().getString(R.string.wrong_cell);
        assumedText = getResources().getString(R.string.assumed);

        //setup UI handler that updates the display with the polled signal data
        uiHandler = new UiHandler(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like Back. Every item is reported as handled.
            super.onBackPressed();
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // -1 marks no open handle; stopSignalState leaves it the same way. A chain still running
        // from before the pause keeps its handle.
        if (pollFuture == null)
            signalHandle = -1;
        //Reset rotation to start.
        needleMax.setVisibility(View.INVISIBLE);
        peakAngle = 0;

        footerText.setText("");
        // The first update overwrites this starting position.
        rotateNeedle(needle, -60);
        rotateNeedle(needleMax, -60);

        // start the polling
        getStateEnabled = true;
        // A new chain starts only when pollFuture is null. If the activity resumes before the old
        // chain has ended, that chain keeps running because the flag is set again.
        startPolling();
    }

    @Override
    protected void onPause() {
        // Nothing is cancelled here: the running chain sees the cleared flag, releases the handle
        // and sets pollFuture to null.
        super.onPause();
        // stop the polling
        getStateEnabled = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A poll still scheduled runs, sees the cleared flag and releases the handle; then the
        // thread ends.
        if (executor != null)
            executor.shutdown();
    }

    /**
     * Rotate needle around the middle point, +-100 signal units.
     */
    private void rotateNeedle(ImageView needle, float degrees) {
        needle.setRotation(degrees);
    }

    /**
     * Runs on the UI thread through UiHandler, after each poll.
     */
    private void updateSignalDisplay() {
        //display signal strength text
        if (rsrp > 0) {
            //postfix with RSSI value (RSRP should be displayed in dBm, dBm = RSRP - 139)
            String text = getString(R.string.adjust_activity_footer_text, String.valueOf(rsrp), String.valueOf(rsrp - 139));
            footerText.setText(text);
            footerText.setTextDirection(View.TEXT_DIRECTION_LTR);
            // cellId is 0 when the last poll returned no id, since each poll resets it.
            if (cellId == 0) {
                footerText.setText(getString(R.string.adjust_activity_footer_text_no_signal, text, noLteText));
                footerText.setTextColor(redColor);
            } else if (cellId != ltthCellId) {
                footerText.setText(getString(R.string.adjust_activity_footer_text_wrong_cell, text, wrongCellText, String.valueOf(cellId), assumedText, String.valueOf(ltthCellId)));
                footerText.setTextColor(redColor);
            } else {
                footerText.setTextColor(grayColor);
            }
        } else {
            // rsrp is 0 when there was no reading, the reading failed to parse, or it was clamped
            // from a negative value.
            footerText.setText(noLteText);
            footerText.setTextColor(redColor);
            footerText.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        }
        AppLog.debug(TAG, "RSRP= " + rsrp);
        //Convert from signal unit to rotation.
        //Signal is nominally between 0 and 97 AU see SIGNAL_BAR_WIDTH
        //Map nominal range to rotation range -> scale factor
        //Scale and override with over-range value if need be.
        float rsrpValue = rsrp;  //keep the original

        if (rsrpValue < 0)
            rsrpValue = 0;
        else if (rsrpValue > SIGNAL_BAR_WIDTH)
            rsrpValue = SIGNAL_BAR_WIDTH;
        // For example, rsrp 48 gives 48 × 2.062 ≈ 98.97, so the needle sits at about -1.
        rsrpValue = rsrpValue * SIGNAL_TO_ROTATION_SCALE;

        //Update peak
        if (rsrpValue > peakAngle) peakAngle = rsrpValue;

        //Rotate from 0 to 200 but rotation is -100 to 100.
        rotateNeedle(needle, rsrpValue - 100);

        //same for the peak indicator
        if (peakAngle > 0) {
            // Hidden until a nonzero reading arrives. The peak only grows and resets only in
            // onResume.
            needleMax.setVisibility(View.VISIBLE);
            rotateNeedle(needleMax, peakAngle - 100);
        } else {
            needleMax.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs on the executor thread. Readings are zeroed first, so a failed query is shown as no
     * signal. The second argument is 0 until a query succeeds, then null.
     */
    private void pollSignalState() {
        if (!getStateEnabled) {
            AppLog.info(TAG, "stateGetterEnabled disabled while in get state. Stopping signal");
            stopSignalState();
            return;
        }
        rsrp = 0;
        cellId = 0;
        ltthCellId = 0;

        HashMap<String, String> response;
        int retCode;
        if (!signalConnected) {
            response = xduManager.getSignalState(signalHandle, 0);
        } else {
            response = xduManager.getSignalState(signalHandle, null);
        }

        // A missing or non-numeric value throws here. SignalPoller catches it and still sends the
        // UI message, so polling continues.
        retCode = Integer.parseInt(response.get("retCode"));
        // The handle is taken from every response, even when retCode is nonzero.
        signalHandle = Integer.parseInt(response.get("handlerRetVal"));
        AppLog.debug(TAG, "getSignalState retcode = " + retCode);
        AppLog.debug(TAG, "handle value = " + signalHandle);
        if (retCode == 0) {
            // Signal state was retrieved successfully
            signalConnected = true;
            if (response.containsKey("cell.RSRP")) {
                String rsrpStr = response.get("cell.RSRP");
                try {
                    rsrp = Integer.parseInt(rsrpStr);
                } catch (NumberFormatException e) {
                    AppLog.error(TAG, "Error parsing cell.RSRP: " + e);
                    rsrp = 0;
                }
            }
            //parse cell id
            if (response.containsKey("cell.Id")) {
                String cellIdStr = response.get("cell.Id");
                try {
                    // Ids outside the int range fail to parse and become 0.
                    cellId = Integer.parseInt(cellIdStr);
                } catch (NumberFormatException e) {
                    AppLog.error(TAG, "Error parsing cell.Id: " + e);
                    cellId = 0;
                }
            }
            //parse LTTHC cell id
            if (response.containsKey("LTTHC.cellId")) {
                String ltthIdStr = response.get("LTTHC.cellId");
                try {
                    ltthCellId = Integer.parseInt(ltthIdStr);
                } catch (NumberFormatException e) {
                    AppLog.error(TAG, "Error parsing LTTHC.cellId: " + e);
                    ltthCellId = 0;
                }
            }
        }

        //Clamp RSRP to the displayable range
        if (rsrp < 0) rsrp = 0;
        else if (rsrp > 97) rsrp = 97;
    }

    /**
     * Releases the current handle and clears signalConnected, so the next poll starts again with
     * the 0 argument. If the handle cannot be parsed, the previous handle is released instead.
     */
    private void stopSignalState() {
        AppLog.info(TAG, "Stopping signal state and closing sockets.");

        int retVal;
        HashMap<String, String> response = xduManager.getSignalState(signalHandle, 0);

        //retrieve the handler ID here as well
        try {
            retVal = Integer.parseInt(response.get("handlerRetVal"));
            signalHandle = retVal;
        } catch (NumberFormatException e) {
            AppLog.error(TAG, "Error parsing retVal of getSignalState: " + e);
        }
        if (signalHandle != -1)
            xduManager.stopSignalLoop(signalHandle);  //clear resources
        signalHandle = -1;
        signalConnected = false;
    }


    private void startPolling() {
        AppLog.info(TAG, "Restarting getStateRunnable periodic thread");

        if (executor == null) {
            executor = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(1);
        }
        if (pollFuture == null) {
            pollFuture = executor.schedule(new SignalPoller(),
                    POLL_DELAY_IN_SEC, TimeUnit.SECONDS);
        }
    }

    private void reschedulePoll() {
        //reschedule if the variable says so only
        if (getStateEnabled && executor != null) {
            pollFuture = executor.schedule(new SignalPoller(),
                    POLL_DELAY_IN_SEC, TimeUnit.SECONDS);
        } else {
            AppLog.info(TAG, "Not re-scheduling getStateRunnable. Stopping periodic execution.");
            pollFuture = null;
            stopSignalState();
        }
    }

    /**
     * Any exception is logged and the UI message is still sent, so every round updates the display
     * and decides whether to reschedule.
     */
    private class SignalPoller implements Runnable {


        @Override
        public void run() {
            AppLog.debug(TAG, "Getting state");
            try {
                pollSignalState();
                if (Thread.currentThread().isInterrupted()) {
                    AppLog.info(TAG, "Thread interrupted. Will not resume");
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                AppLog.error(TAG, "Exception occurred while trying to get state: " + e);
            }
            uiHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Created in onCreate, so messages run on the main thread. The weak reference keeps pending
     * messages from holding a destroyed activity; a dropped message ends the polling chain.
     */
    private static class UiHandler extends Handler {
        private final WeakReference<AdjustActivity> activityRef;

        UiHandler(AdjustActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final AdjustActivity homeRef = activityRef.get();
            if (homeRef == null) {
                // homeRef is null if the activity no longer exists
                //so stop thread execution here safely
                AppLog.info(TAG, "Activity is null. Dropping the message");
                return;
            }
            // Still alive, let's dispatch
            homeRef.updateSignalDisplay();
            //schedule next poll
            homeRef.reschedulePoll();
        }
    }

}
