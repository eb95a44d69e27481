/*
 * Runs the final installation check screen, showing three steps (home router, outdoor unit
 * detected, outdoor unit signal) as a spinner or result icon, plus a serial, a summary text, a
 * Finish/Adjust button and a store badge. While the screen is resumed, two loops run: a
 * main-thread Handler re-posts GetStateRunnable every second, which reads XduManager data and
 * redraws the screen, and a one-thread scheduled executor runs StateRefresher, whose messages to
 * ActivityHandler schedule its next run. onStart sets the XduManager mode to 1 and resets the
 * steps, and onPause sets it to 0 and stops both loops. The button, label and badge become visible
 * only after a refresh has seen an outdoor unit response and either the dialog-shown flag or the
 * stored install-done flag is true.
 */
package com.valsavan.nokia.androidappsinstallationapp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valsavan.nokia.androidappsinstallationapp.util.AppLog;
import com.valsavan.nokia.androidappsinstallationapp.xdu.XduData;
import com.valsavan.nokia.androidappsinstallationapp.xdu.XduManager;
import com.valsavan.nokia.androidappsinstallationapp.xdu.StateRefresher;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FinalTestsActivity extends AppCompatActivity {

	private static final String TAG = "LTTH-I-FinalTests";

	/**
	 * Same object as this; it is passed to the ControllerApi setters that persist the install
	 * state.
	 */
	private final Context appContext = this;

	private TextView serialText;
	private TextView setupDoneLabel;
	private TextView summaryText;

	private FrameLayout fDetection;
	private FrameLayout fPairing;
	private FrameLayout fTesting;

	private TextView detectionView;
	private TextView pairingView;
	private TextView testingView;

	private ProgressBar detectionProgress;
	private ProgressBar pairingProgress;
	private ProgressBar testingProgress;

	private ImageView detectionImage;
	private ImageView pairingImage;
	private ImageView testingImage;

	private ImageView playImage;

	private Button	actionButton;
	private MenuItem systemStateButton = null;
	private MenuItem adjustButton	   = null;

	private MapState settings = null;
	private XduManager xduManager = null;
	private ControllerApi  setupManager = null;
	private AlertDialog dialog = null;

	private ScheduledThreadPoolExecutor stateExecutor = null;
	private ScheduledFuture<?> futureStateTask = null;

	private GetStateRunnable getStateRunnable = null;

	private Handler pollHandler = null;

	private Handler stateUpdateHandler = null;

	/**
	 * Loaded once in onCreate from ControllerApi.isInstallDone(); when true, updateButtons shows
	 * the controls even if the adjust dialog flag was never set.
	 */
	private boolean testsCompleted = false;
	/**
	 * Set true only by refreshState when the outdoor unit responds; onStart clears it before any
	 * refresh runs, and updateButtons hides every control while it is false.
	 */
	private boolean initialized	   = true;

	private AsyncTask pairAsync = null;

	/**
	 * Runs on the main thread through pollHandler because refreshState changes views directly.
	 */
	private class GetStateRunnable implements Runnable {
		@Override
		public void run() {
			try {
				refreshState();
				if (Thread.currentThread().isInterrupted()) {
					AppLog.debug(TAG, "Thread interrupted. Will not resume");
				}
			} catch (Exception e) {
				AppLog.error(TAG, "GetStateRunnable Exception: " + e);
			}
			// Re-posting after the catch keeps polling going even when a refresh throws; only
			// cancelPoll removing the pending post ends the loop.
			pollHandler.postDelayed(this, 1000L);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_final_tests);

		// add back arrow to toolbar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		serialText 				= (TextView) findViewById(R.id.outdoorModemSerialValue);
		setupDoneLabel 			= (TextView) findViewById(R.id.labelSetupDone);
		summaryText		= (TextView) findViewById(R.id.testingSummary);

		fDetection = (FrameLayout) findViewById(R.id.frame1);
		fPairing = (FrameLayout) findViewById(R.id.frame2);
		fTesting = (FrameLayout) findViewById(R.id.frame3);

		detectionView = (TextView) fDetection.findViewById(R.id.textView);
		pairingView = (TextView) fPairing.findViewById(R.id.textView);
		testingView = (TextView) fTesting.findViewById(R.id.textView);

		detectionProgress = (ProgressBar) fDetection.findViewById(R.id.progressBar);
		pairingProgress = (ProgressBar) fPairing.findViewById(R.id.progressBar);
		testingProgress = (ProgressBar) fTesting.findViewById(R.id.progressBar);

		detectionImage = (ImageView) fDetection.findViewById(R.id.imageView);
		pairingImage = (ImageView) fPairing.findViewById(R.id.imageView);
		testingImage = (ImageView) fTesting.findViewById(R.id.imageView);
		playImage = (ImageView) findViewById(R.id.google_play_badge);

		detectionView.setText(R.string.idu_detected_powered_on);
		pairingView.setText(R.string.odu_detected_powered_on);
		testingView.setText(R.string.odu_has_optimal_signal);

		// The button lives inside the included layout with id button_finish, so it is looked up
		// within that view.
		actionButton	= (Button)findViewById(R.id.button_finish).findViewById(R.id.button);
		actionButton.setText(R.string.finish);
		actionButton.setOnClickListener(new FinishClickListener());

		playImage.setOnClickListener(new MarketClickListener());

		settings = MapState.getInstance();
		xduManager = XduManager.getInstance();
		setupManager			= ControllerApi.getInstance(this);

		stateUpdateHandler = new ActivityHandler(this);

		// Read here only, so a change to the stored install flag is seen on the next onCreate.
		testsCompleted 		= setupManager.isInstallDone();

		// The scanned QR code is kept as the unfinished QR code until Finish clears it.
		setupManager.setUnfinishedQrCode(appContext, settings.getQrCode());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 900 and 1000 are matched again in onOptionsItemSelected; the adjust item starts
		// hidden and disabled, and refreshState keeps it that way.
		adjustButton = menu.add(Menu.NONE, 900, Menu.NONE,
				R.string.adjust);
		MenuItemCompat.setShowAsAction(adjustButton, MenuItem.SHOW_AS_ACTION_IF_ROOM);
		adjustButton.setEnabled(false);
		adjustButton.setVisible(false);
		systemStateButton = menu.add(Menu.NONE, 1000, Menu.NONE,
				R.string.system_state_menu_item);
		MenuItemCompat.setShowAsAction(systemStateButton,
				MenuItem.SHOW_AS_ACTION_IF_ROOM);
		systemStateButton.setEnabled(true);
		systemStateButton.setVisible(true);
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The button label follows the same test FinishClickListener uses: a non-tunable antenna
		// gets Adjust and opens AdjustActivity, while a tunable one gets Finish and ends the
		// install.
		if (testsCompleted) {
			setupDoneLabel
					.setText(R.string.go_to_playstore);

			if (!settings.isAntennaTunable())
				actionButton.setText(R.string.adjust);
			else
				actionButton.setText(R.string.finish);

		} else {
			if (!settings.isAntennaTunable()) {
				setupDoneLabel.setText(R.string.press_adjust_or_go_to_playstore);
				actionButton.setText(R.string.adjust);
			} else {
				setupDoneLabel.setText(R.string.press_finish_or_go_to_playstore);
				actionButton.setText(R.string.finish);
			}
		}

		// Kept hidden until a refresh confirms the outdoor unit and updateButtons shows it.
		actionButton.setEnabled(false);
		actionButton.setVisibility(View.INVISIBLE);

		// Mode 1 makes ActivityHandler schedule the next StateRefresher run after 1 s instead of 5
		// s; onPause sets it back to 0.
		xduManager.setMode(1);
		setAllStepsTesting();

		setupDoneLabel.setVisibility(View.INVISIBLE);
		playImage.setVisibility(View.INVISIBLE);

		// With initialized false, this updateButtons call hides every control until the first poll
		// sees the outdoor unit.
		initialized = false;
		updateButtons();
	}

	@Override
	protected void onPause() {
		super.onPause();
		xduManager.setMode(0);
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();

		if (pairAsync != null) {
			pairAsync.cancel(true);
			pairAsync = null;
		}

		// Stop schedule tasks from running
		cancelPoll();
		stopRefresh();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The button is hidden again on every resume because a refresh has not yet run since the
		// screen came back.
		actionButton.setEnabled(false);
		actionButton.setVisibility(View.INVISIBLE);

		if (!NetworkUtils.isWifiConnected(this)) {
			showWifiDialog();
		}

		// Both loops are started here and stopped in onPause, so they only run while the screen is
		// in the foreground.
		schedulePoll();
		startRefresh(); // delegated to a secondary thread

		// A dialog that onPause dismissed is shown again; the dialog's buttons set the field to
		// null, so one that the user closed does not come back.
		if (dialog != null && !dialog.isShowing())
			dialog.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		if (item.getItemId() == systemStateButton.getItemId()) {
			startActivity(new Intent(this, SystemStateActivity.class));
			return true;
		}

		if (item.getItemId() == adjustButton.getItemId()) {
			startActivity(new Intent(this, AdjustActivity.class));
			return true;
		}

		if (item.getItemId() == android.R.id.home) {
			// back button pressed, just finish this activity and
			// return to the one that was before
			super.onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The first switch picks the row's icon and spinner, and the second sets them: TESTING shows
	 * only the spinner, while ERROR, OK and WARN hide the spinner and show the matching icon.
	 */
	private void setStepState(TestStep step, TestState state) {
		ImageView icon = null;
		ProgressBar bar = null;
		switch (step) {
			case HOME_ROUTER:
				icon = this.detectionImage;
				bar  = this.detectionProgress;
				break;
			case ODU_DETECTED:
				icon = this.pairingImage;
				bar  = this.pairingProgress;
				break;
			case ODU_SIGNAL:
				icon = this.testingImage;
				bar  = this.testingProgress;
				break;
			default:
				return;
		}

		switch (state) {
			case TEST_STATE_TESTING:
				bar.setVisibility(View.VISIBLE);
				icon.setVisibility(View.GONE);
				break;
			case TEST_STATE_ERROR:
				bar.setVisibility(View.GONE);
				icon.setImageResource(R.drawable.icn_err);
				icon.setVisibility(View.VISIBLE);
				break;
			case TEST_STATE_OK:
				bar.setVisibility(View.GONE);
				icon.setImageResource(R.drawable.icn_ok);
				icon.setVisibility(View.VISIBLE);
				break;
			case TEST_STATE_WARN:
				bar.setVisibility(View.GONE);
				icon.setImageResource(R.drawable.icn_warn);
				icon.setVisibility(View.VISIBLE);
				break;
			default:
				return;
		}
	}

	private void setAllStepsTesting() {
		setStepState(TestStep.HOME_ROUTER, TestState.TEST_STATE_TESTING);
		setStepState(TestStep.ODU_DETECTED, TestState.TEST_STATE_TESTING);
		setStepState(TestStep.ODU_SIGNAL, TestState.TEST_STATE_TESTING);
	}

	private void setAllSteps(TestState state) {
		setStepState(TestStep.HOME_ROUTER, state);
		setStepState(TestStep.ODU_DETECTED, state);
		setStepState(TestStep.ODU_SIGNAL, state);
	}

	/**
	 * Null or an empty udid gives null without calling XduManager; otherwise the serial comes from
	 * XduManager.getUdidSerial.
	 */
	private String resolveSerial(String udid) {
		if (udid == null || udid.equals("")) {
			return null;
		} else {
			return xduManager.getUdidSerial(udid);
		}
	}

	/**
	 * Only hides (when not initialized) or shows (when activated); it never hides an initialized
	 * screen, so callers hide the controls first, as refreshState does.
	 */
	private void updateButtons() {

		if (!initialized) {
			actionButton.setEnabled(false);
			actionButton.setVisibility(View.GONE);
			setupDoneLabel.setVisibility(View.INVISIBLE);
			playImage.setVisibility(View.INVISIBLE);
			return;
		}

		// Example: initialized is true, the dialog flag is false and the install is not done, so
		// nothing is shown and the controls stay as the caller left them.
		final boolean activateButtons =
				settings.isDialogShown() || testsCompleted;

		if (activateButtons) {
			actionButton.setEnabled(true);
			actionButton.setVisibility(View.VISIBLE);
			setupDoneLabel.setVisibility(View.VISIBLE);
			playImage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides the controls and resets all steps to testing, shows the serial for the stored udid,
	 * then reads one XduData snapshot and sets the router step, the detection step and the signal
	 * step with its summary from that snapshot before calling updateButtons.
	 */
	private void refreshState() {
		AppLog.info(TAG, "In get state");

		initialized = false;
		updateButtons();

		setAllStepsTesting();

		/* ODU & IDU parameters */
		final String serial = resolveSerial(settings.getUdid());
		serialText.setText(serial);

		final XduData xduStatus = xduManager.getXduData();

		actionButton.setEnabled(false);
		actionButton.setVisibility(View.INVISIBLE);
		if (adjustButton != null) {
			adjustButton.setEnabled(false);
			adjustButton.setVisible(false);
		}
		setupDoneLabel.setVisibility(View.INVISIBLE);
		playImage.setVisibility(View.INVISIBLE);

		/* IDU */
		if (xduStatus.iduFound == 1) {
			setStepState(TestStep.HOME_ROUTER, TestState.TEST_STATE_OK);
		} else if (xduStatus.iduFound == -1) {
			setStepState(TestStep.HOME_ROUTER, TestState.TEST_STATE_ERROR);
		}


		/* ODU - Pairing */
		if (!xduManager.isNoResponse(xduStatus.oduState)) {
			initialized = true;
			setStepState(TestStep.ODU_DETECTED, TestState.TEST_STATE_OK);
			serialText.setText(xduStatus.serial);
			// A stored udid is replaced only by a non-empty udid. resolveSerial() reads it on
			// the next refresh.
			if (xduStatus.udid != null && xduStatus.udid.length() > 0)
				settings.setUdid(xduStatus.udid);
		}


		/* ODU - Testing */
		final String oduTesting = xduManager.getNotReadyStateMessage(this, xduStatus).text;
		String value = oduTesting;
		if (oduTesting != null && !oduTesting.equals("")) {
			if (xduManager.isOduError(xduStatus.oduState)) {
				setStepState(TestStep.ODU_SIGNAL, TestState.TEST_STATE_ERROR);
			}
		} else {
			// Order matters here: setAllSteps marks every row OK first, and only then is the
			// signal row changed to a warning.
			if (xduStatus.oduStateWrongCell) {
				value = getResources().getString(
						R.string.successful_tests_wrong_cell);
				setAllSteps(TestState.TEST_STATE_OK);
				setStepState(TestStep.ODU_SIGNAL, TestState.TEST_STATE_WARN);
			} else {
				value = getResources().getString(R.string.successful_tests);
				setAllSteps(TestState.TEST_STATE_OK);
			}

			// allow user to continue even if adjust dialog has not been
			// shown
			settings.setDialogShown(true);
		}

		summaryText.setText(value);

		updateButtons();
	}

	/**
	 * Builds a dialog that cannot be cancelled: Settings opens Wi-Fi settings and falls back to
	 * general settings if that launch throws, and OK checks Wi-Fi again and opens a new dialog if
	 * it is still off.
	 */
	private void showWifiDialog() {
		String text = settings.isNonNokiaIdu()?
				getResources().getString(R.string.show_wifi_msg_non_nokia_idu):
				getResources().getString(R.string.show_wifi_msg_nokia_idu);

		// build a dialog that force user to enable wifi and go back
		dialog = new AlertDialog.Builder(FinalTestsActivity.this)
				.setCancelable(false)
				.setMessage(text)
				.setPositiveButton(
						R.string.settings,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
													int which) {
								// Clearing the field stops onResume from showing this dialog again
								// after returning from settings.
								FinalTestsActivity.this.dialog.dismiss();
								FinalTestsActivity.this.dialog = null;
								try {
									startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
								} catch (Exception e) {
									// if action wifi settings is not available
									// try with general settings
									startActivity(new Intent(Settings.ACTION_SETTINGS));
								}
							}
						})
				.setNeutralButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								FinalTestsActivity.this.dialog.dismiss();
								FinalTestsActivity.this.dialog = null;
								if (!NetworkUtils.isWifiConnected(getApplicationContext()))
									showWifiDialog();
							}
						}).create();

		dialog.show();
	}

	/**
	 * Holds the activity weakly, so queued messages do not keep it alive after it is destroyed.
	 * Every message that reaches this handler schedules one more StateRefresher run: 1 s while the
	 * mode is non-zero, otherwise 5 s.
	 */
	private static class ActivityHandler extends Handler {
		private final WeakReference<FinalTestsActivity> activityRef;

		ActivityHandler(FinalTestsActivity activity) {
			activityRef = new WeakReference<FinalTestsActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			AppLog.debug(TAG, "Received message");
			FinalTestsActivity activity = activityRef.get();
			if (activity == null) {
				AppLog.debug(TAG, "Activity is null. Dropping the message");
				return;
			}
			int refreshIn = XduManager.getInstance().getMode() != 0 ? 1 : 5;
			activity.scheduleRefresh(refreshIn);
		}
	}

	// Start the repetitive calls to
	// refreshState
	private void schedulePoll() {
		// The handler and runnable are created once and reused, so removeCallbacks in cancelPoll
		// removes the same runnable instance that was posted.
		if (pollHandler == null)
			pollHandler = new Handler();

		if (getStateRunnable == null)
			getStateRunnable = new GetStateRunnable();

		// First refreshState runs after one second
		pollHandler.postDelayed(getStateRunnable,
				1000L);
	}

	private void cancelPoll() {
		if (pollHandler != null)
			pollHandler.removeCallbacks(getStateRunnable);
	}

	private void startRefresh() {
		AppLog.debug(TAG, "Restarting resfreshXduState periodic thread");
		// stopRefresh shuts down and nulls the executor, so each resume creates a new one here.
		if (stateExecutor == null) {
			stateExecutor = (ScheduledThreadPoolExecutor) Executors
					.newScheduledThreadPool(1);
		}

		// Only the first run is kept as futureStateTask; later runs from scheduleRefresh are not
		// tracked, so stopping them depends on shutdownNow.
		if (futureStateTask == null) {
			StateRefresher stateTester = new StateRefresher(stateUpdateHandler, this);
			futureStateTask = stateExecutor
					.schedule(stateTester, 0, TimeUnit.SECONDS);
		}
	}

	private void scheduleRefresh(int timeInSec) {
		// After stopRefresh has nulled the executor, a message arriving late does nothing, and the
		// refresh chain stops.
		if (stateExecutor != null) {
			StateRefresher stateTester = new StateRefresher(stateUpdateHandler, this);
			stateExecutor.schedule(stateTester, timeInSec, TimeUnit.SECONDS);
		}
	}

	private void stopRefresh() {
		AppLog.debug(TAG, "Cancelling resfreshXduState periodic thread");
		if (futureStateTask != null) {
			futureStateTask.cancel(true);
			futureStateTask = null;
		}

		if(stateExecutor != null) {
			// shutdownNow discards the runs still queued by scheduleRefresh and interrupts one
			// that is already running.
			stateExecutor.shutdownNow();
			stateExecutor = null;
		}
	}

	private enum TestState {
		TEST_STATE_TESTING,
		TEST_STATE_ERROR,
		TEST_STATE_OK,
		TEST_STATE_WARN;
	}

	/**
	 * The three values map in order to frame1, frame2 and frame3 in setStepState.
	 */
	private enum TestStep {
		HOME_ROUTER,
		ODU_DETECTED,
		ODU_SIGNAL;
	}
	private class FinishClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {

			// If it is not enabled, just launch the
			// new Activity
			if (!settings.isAntennaTunable()) {
				// A tunable antenna saves install-done, clears the unfinished QR code and resets
				// the settings before going back to WelcomeActivity.
				startActivity(new Intent(getApplicationContext(),
						AdjustActivity.class));
			} else {

				// First save the current state
				setupManager.setInstallDone(appContext, true);
				setupManager.setUnfinishedQrCode(appContext, null);

				settings.reset();
				Intent intent = new Intent(getApplicationContext(), WelcomeActivity.class);
				// CLEAR_TOP removes the activities above an existing WelcomeActivity in the task,
				// and the EXIT extra is passed along to it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("EXIT", true);
				startActivity(intent);
			}

		}
	}

	private class MarketClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Opens the companion app's page through a market link, which an installed app store
			// handles.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=com.example.companionapp"));
			// Without an app store nothing handles the link, and the tap does nothing.
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
			}
		}
	}
}
