/*
 * Shows the first wizard screen, asks for location and camera permissions, and polls device state
 * to show a menu shortcut to the final tests. While no permission request is pending, each resume
 * starts a one-thread scheduled executor. Each message WelcomeHandler receives refreshes the menu
 * and schedules another StateRefresher after 1 or 5 seconds; onPause ends that chain by shutting
 * the executor down. Resume also resets the shared MapState, and if ControllerApi holds an
 * unfinished QR code with a udid, it refills the store from that code and asks whether to
 * continue. The begin button opens NeedLocationActivity.
 */
package com.valsavan.nokia.androidappsinstallationapp;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import com.valsavan.nokia.androidappsinstallationapp.util.AppLog;
import com.valsavan.nokia.androidappsinstallationapp.xdu.StateRefresher;
import com.valsavan.nokia.androidappsinstallationapp.xdu.XduData;
import com.valsavan.nokia.androidappsinstallationapp.xdu.XduManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Implementation of the Welcome wizard step
 */
public class WelcomeActivity extends AppCompatActivity {
    private static final String TAG = "LTTH-I-Welcome";

    private XduManager xduBridge;
    private ControllerApi controllerApi;

    /**
     * The activity itself, used as context in dialog listeners and cast back to WelcomeActivity
     * for the permission request.
     */
    private Context appContext = this;

    /**
     * The latest alert shown. Rationale, restore and denial dialogs each replace it; onPause
     * dismisses it and onResume shows it again while permissions are pending.
     */
    private AlertDialog dialog = null;
    /**
     * The state shortcut item. It is null until onCreateOptionsMenu runs, and refreshMenuState
     * does nothing before then.
     */
    private MenuItem menuItem = null;

    /**
     * True while a permission request is outstanding; polling and setup restore wait until it is
     * cleared.
     */
    private boolean permissionsPending = false;
    private Handler handler;

    private MapState setupStore;

    /**
     * The single-thread executor and the future of the first poll; both are null while paused.
     */
    private ScheduledThreadPoolExecutor executor = null;
    private ScheduledFuture<?> periodicFuture = null;

    static {
        // Loads the native library named xdu once, when the class is initialized, before any
        // instance is created.
        System.loadLibrary("xdu");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // override theme
        setTheme(R.style.AppTheme);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);
        getSupportActionBar().setTitle(R.string.welcome_title);

        // finish() does not end onCreate, so the remaining setup still runs and the activity
        // closes afterwards.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        }

        TextView hintView = (TextView) findViewById(R.id.hint_welcome).findViewById(R.id.hint_text);
        hintView.setText(R.string.welcome_message);

        ImageView imageView = (ImageView) findViewById(R.id.image_welcome).findViewById(R.id.frame_image);
        imageView.setImageResource(R.drawable.img_welcome);

        Button buttonBegin = (Button) findViewById(R.id.button_welcome).findViewById(R.id.button);
        buttonBegin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), NeedLocationActivity.class));
            }
        });

        this.xduBridge = XduManager.getInstance();
        this.setupStore = MapState.getInstance();
        this.controllerApi = ControllerApi.getInstance(this);
        this.handler = new WelcomeHandler(this);

        // True when a request was made; onRequestPermissionsResult clears it once every permission
        // is granted.
        this.permissionsPending = checkPermissions();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Adding custom item to menu bar
        this.menuItem = menu.add(Menu.NONE, 1000, Menu.NONE, "");

        this.menuItem.setIcon(R.drawable.system_state);

        MenuItemCompat.setShowAsAction(this.menuItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

        // Hiding the menu item until we receive the system state
        this.menuItem.setEnabled(false);
        this.menuItem.setVisible(false);

        // Applies the current refresh state at once, since polling may already have succeeded
        // before the menu existed.
        refreshMenuState();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == menuItem.getItemId()) {
            // Clears the config package and recomputes antenna tunability from the current device
            // udid before opening the final tests.
            xduBridge.setConfigPackage(null);
            XduData currentData = xduBridge.getXduData();
            setupStore.setAntennaTunable(xduBridge.isTunableAntenna(currentData.udid));
            AppLog.info(TAG, "Cleared configuration data");
            AppLog.info(TAG, "Setting antennaTunable variable to: " + setupStore.isAntennaTunable());
            Intent intent = new Intent(getApplicationContext(), FinalTestsActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // While permissions are pending, only the saved dialog is shown again; polling and restore
        // are skipped.
        if (permissionsPending) {
            if (this.dialog != null) {
                if (!this.dialog.isShowing()) {
                    this.dialog.show();
                }
            }
        } else {
            startPeriodicPoll();
            restorePendingSetup();
            refreshMenuState();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }

        // Stops the polling chain so no StateRefresher runs while the activity is paused.
        stopPeriodicPoll();
    }

    private void restorePendingSetup() {

        // The store is cleared on every resume. It is refilled only from a stored, non-empty QR
        // code that has a udid; otherwise it stays empty.
        setupStore.reset();

        String pendingQrCode = controllerApi.getUnfinishedQrCode();

        if (pendingQrCode != null && !pendingQrCode.equals("")) {
            QRCode qrCode = new QRCode(pendingQrCode);

            if (qrCode.hasUdid()) {
                String message = "Proceeding with previous unfinished QR code: " + pendingQrCode;
                AppLog.debug(TAG, message);

                this.setupStore.setQrCode(pendingQrCode);
                this.setupStore.setUdid(qrCode.getUdid());

                // Flags parsed from the code are copied into the store before the user is asked,
                // so choosing yes continues with them.
                this.setupStore.setNonNokiaIdu(qrCode.isNonNokiaIDU());
                this.setupStore.setNonNokiaOdu(qrCode.isNonNokiaODU());
                this.setupStore.setHasImsi(qrCode.hasImsi());
                this.setupStore.setAntennaTunable(qrCode.isTunableAntenna());

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setMessage(R.string.unfinished_previous_setup)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(getApplicationContext(), FinalTestsActivity.class));
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clears the stored code so it is not offered again, and the
                                // values set above, so a new setup starts empty.
                                controllerApi.setUnfinishedQrCode(appContext, null);
                                setupStore.reset();
                            }
                        }).create();

                dialog.show();
            }
        }
    }

    private void refreshMenuState() {

        if (this.menuItem == null) {
            return;
        }

        // A successful refresh shows and enables the item and records install done in
        // ControllerApi; otherwise the item stays hidden and disabled.
        if (this.xduBridge.isRefreshSuccessful()) {

            this.menuItem.setEnabled(true);
            this.menuItem.setVisible(true);

            this.controllerApi.setInstallDone(this.appContext, true);

        } else {

            this.menuItem.setEnabled(false);
            this.menuItem.setVisible(false);
        }
    }

    private boolean checkPermissions() {
        final List<String> permissions = new ArrayList<>();
        // Both checks always run, so every missing permission goes into one request. Each check
        // returns whether a rationale should be shown.
        boolean isShowLocationRationale = addMissingPermission(permissions,
                Manifest.permission.ACCESS_FINE_LOCATION);
        boolean isShowCameraRationale = addMissingPermission(permissions,
                Manifest.permission.CAMERA);

        // If either permission needs a rationale, an explanation dialog comes first and its OK
        // button makes the request; otherwise the request is made directly. Both paths use code
        // 132, which onRequestPermissionsResult matches.
        if (permissions.size() > 0) {

            if (isShowLocationRationale || isShowCameraRationale) {

                AppLog.debug(TAG, "Permission request rationale is necessary");

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle(R.string.permissions_rationale_title)
                        .setMessage(R.string.permissions_rationale_msg)
                        .setIcon(R.drawable.icon_info)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                                // Cleared so that onResume does not show this answered dialog
                                // again.
                                WelcomeActivity.this.dialog = null;

                                ActivityCompat.requestPermissions((WelcomeActivity) appContext,
                                        permissions.toArray(new String[permissions.size()]),
                                        132);
                            }
                        })
                        .create();
                dialog.show();
            } else {
                AppLog.debug(TAG, "Requesting missing permissions");

                ActivityCompat.requestPermissions(this,
                        permissions.toArray(new String[permissions.size()]),
                        132);

            }

            return true;
        }

        return false;
    }

    /**
     * Adds the permission only when it is not granted. Returns true only in that case and when the
     * platform says a rationale should be shown; a granted permission returns false.
     */
    private boolean addMissingPermission(List<String> permissions, String permissionType) {

        if (ActivityCompat.checkSelfPermission(this, permissionType)
                != PackageManager.PERMISSION_GRANTED) {

            permissions.add(permissionType);

            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissionType)) {

                return false;
            } else {

                return true;
            }

        }
        return false;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        if (requestCode == 132) {
            // An interrupted request returns empty arrays and counts as denied.
            boolean denied = grantResults.length == 0;

            // A single non-granted result is enough to count as denial.
            for (int result : grantResults) {

                if (result != PackageManager.PERMISSION_GRANTED) {
                    denied = true;
                    break;
                }
            }
            if (denied) {

                AppLog.debug(TAG, "Permissions not granted. Will have to close the app");
                // There is no retry path: the dialog's only button calls finishAffinity, which
                // closes this activity and those under it in the task.
                showPermissionsDeniedDialog();
            } else {

                AppLog.debug(TAG, "All permissions granted. Will are good to go");
                // Clears the flag onResume checks before it starts polling and restore.
                permissionsPending = false;
            }
        } else {

            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showPermissionsDeniedDialog() {
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.permissions_not_granted_title)
                .setMessage(R.string.permissions_not_granted_msg)
                .setIcon(R.drawable.icon_warning)
                .setCancelable(false)
                .setPositiveButton(R.string.permissions_not_granted_button, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finishAffinity();
                    }
                }).create();

        dialog.show();
    }

    private void startPeriodicPoll() {
        AppLog.info(TAG, "Restarting periodic thread");
        // Reuses the executor and the first scheduled poll if they already exist, so a repeated
        // call does not start a second chain.
        if (this.executor == null) {
            this.executor = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(1);
        }

        if (this.periodicFuture == null) {
            // The first refresher runs immediately; later ones come from schedulePoll through the
            // handler.
            this.periodicFuture = executor.schedule(
                    new StateRefresher(this.handler, WelcomeActivity.this), 0, TimeUnit.SECONDS);
        }
    }

    private void stopPeriodicPoll() {
        AppLog.info(TAG, "Cancelling periodic thread");
        if (this.periodicFuture != null) {
            // cancel(true) covers only the first poll; shutdownNow also drops refreshers queued by
            // schedulePoll and interrupts one that is running.
            this.periodicFuture.cancel(true);
            this.periodicFuture = null;
        }

        if (this.executor != null) {
            this.executor.shutdownNow();
            // Setting it to null turns schedulePoll into a no-op, so a late message cannot restart
            // polling, and lets startPeriodicPoll build a new executor.
            this.executor = null;
        }
    }

    private void schedulePoll(int seconds) {
        if (this.executor != null) {
            this.executor.schedule(
                    new StateRefresher(this.handler, WelcomeActivity.this), seconds,
                    TimeUnit.SECONDS);
        }
    }



    /**
     * Static and holding the activity only weakly, so pending messages do not keep it alive. A
     * message that arrives after the activity is collected is dropped.
     */
    private static class WelcomeHandler extends Handler {

        private final WeakReference<WelcomeActivity> activityRef;

        WelcomeHandler(WelcomeActivity activity) {

            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            AppLog.debug(TAG, "Received message");

            WelcomeActivity activity = activityRef.get();
            if (activity == null) {

                AppLog.debug(TAG, "Activity is null. Dropping the message");
                return;
            }

            // poll faster while the device reports an active mode
            int delay = XduManager.getInstance().getMode() != 0 ? 1 : 5;

            // The menu is refreshed and the next poll comes after 1 second when XduManager reports
            // a nonzero mode, and after 5 seconds otherwise.
            activity.refreshMenuState();
            activity.schedulePoll(delay);
        }
    }

}
