/*
 * Runs the QR scanning screen that starts an outdoor unit install: camera results pass through
 * handleScanResult and are parsed into a QRCode, then controller settings are chosen from the
 * code's settings id, stored keystore credentials, a typed controller id or a typed URL with
 * credentials. Each of these paths calls storeQrSettings, applies the settings to ControllerApi
 * and calls startContactTask, whose ContactControllerTask downloads the configuration package and
 * the base station location off the UI thread. handleContactResponse then acts on the returned
 * code. The scanner is paused while a code is processed and resumed, with scannedCode cleared,
 * whenever a dialog sends the user back to scanning.
 */
package com.valsavan.nokia.androidappsinstallationapp;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.valsavan.nokia.androidappsinstallationapp.util.AlertDialogs;
import com.valsavan.nokia.androidappsinstallationapp.util.AppLog;
import com.valsavan.nokia.androidappsinstallationapp.util.ServerCredentials;
import com.valsavan.nokia.androidappsinstallationapp.xdu.XduManager;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * QR scanner screen activity.
 */
public class ScanQRCodeActivity extends AppCompatActivity {

    /**
     * Log tag shared by every log call in this activity and its nested task, which is static and
     * cannot reach instance fields without the activity.
     */
    private static final String TAG_SCANQRCODE = "LTTH-I-ScanQrCode";

    /**
     * The activity itself, kept as a field so anonymous dialog listeners can pass it where a
     * Context is needed.
     */
    private final Context context = this;
    /**
     * Parsed form of the last accepted scan; storeQrSettings, the contact task (as its single
     * execute parameter) and handleContactResponse all read it.
     */
    private QRCode qrCodeData;
    private DecoratedBarcodeView barcodeView;
    private BeepManager beepManager;
    /**
     * Text of the last accepted code. handleScanResult drops any result equal to it, so the
     * continuously decoding camera does not process one code many times. Setting it to null lets
     * the same code be accepted again.
     */
    private String scannedCode;
    /**
     * PIN sent with the base station location request. It stays empty until the PIN dialog's OK
     * button stores the typed value, and it is not cleared afterwards.
     */
    private String pin;
    /**
     * Controller settings chosen for the current scan. It is only reassigned when a lookup runs,
     * so otherwise it keeps its previous value. storeQrSettings dereferences it.
     */
    private ControllerSettings controllerSettings;
    private LTTHCsettings ltthSettings;
    private MapState oduSettingsStore;
    private XduManager xduService;
    private ControllerApi controllerClient;
    private ProgressDialog progressDialog;
    /**
     * The dialog currently on screen, kept so onPause can dismiss it.
     */
    private AlertDialog dialog = null;
    /**
     * Running contact task, cancelled in onPause.
     */
    private AsyncTask contactTask;

    /**
     * Override default onCreate() to pass the layout and components to the scanner view
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qr_code);
        // Shows the up arrow; onOptionsItemSelected turns a press on it into a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        barcodeView = (DecoratedBarcodeView) findViewById(R.id.barcode_scanner);
        beepManager = new BeepManager(this);
        // The hint is an included layout, so its TextView is looked up inside the included root
        // view.
        View hintTextView = (View) findViewById(R.id.hint_scan_qr_code);
        TextView textView = (TextView) hintTextView.findViewById(R.id.hint_text);
        textView.setText(getResources().getString(R.string.scan_qr_code_message));

        // ControllerApi, XduManager and MapState are fetched through getInstance, so state written
        // to them here is shared with the screens started later.
        controllerClient = ControllerApi.getInstance(this);
        xduService = XduManager.getInstance();
        oduSettingsStore = MapState.getInstance();
        ltthSettings = new LTTHCsettings();
        // Starts as an empty string so that the first decoded text, which is never empty for a
        // real code, differs from it.
        scannedCode = "";
        pin = "";
    }

    /**
     * Handles the action bar home button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Returns true for every item, so no menu item reaches the default handling.
        if (menuItem.getItemId() == android.R.id.home) {
            super.onBackPressed();
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without the camera permission no scanning starts; the dialog shown offers only a button
        // that closes the app.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            showPermissionDialog();
        } else {
            barcodeView.setStatusText(" ");
            // A new callback is registered on each resume; the status text is blanked so the
            // view's default prompt is hidden.
            barcodeView.decodeContinuous(new ScanResultCallback());
            barcodeView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Order matters: the camera stops first so no result arrives while the state is torn down.
        // scannedCode is cleared so the same code is accepted after returning. Cancelling the task
        // makes its onCancelled drop the configuration package.
        barcodeView.pause();
        scannedCode = null;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        if (contactTask != null) {
            contactTask.cancel(true);
            contactTask = null;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Called when pressing a hardware key.
     * @param code The key code.
     * @param event The current event.
     * @return Whether the event was handled.
     */
    @Override
    public boolean onKeyDown(int code, KeyEvent event) {
        // The barcode view gets the key first and the default handling only runs if it returns
        // false.
        return barcodeView.onKeyDown(code, event) || super.onKeyDown(code, event);
    }

    /**
     * Receives every decoded frame. It filters repeats, parses the code and picks controller
     * settings: a settings id match starts contacting the controller at once, otherwise the user
     * is asked for stored credentials or a controller id.
     */
    private class ScanResultCallback implements BarcodeCallback {
        public ScanResultCallback() {
            AppLog.info(TAG_SCANQRCODE, "Barcode callback constructor called");
        }

        @Override
        public void barcodeResult(BarcodeResult result) {
            // Same, null or Data Matrix results stop here; only a new code moves on.
            if (!handleScanResult(result)) {
                return;
            }

            AppLog.debug(TAG_SCANQRCODE, "Valid QR code scanned. Pausing the scanner in order to process the qr code.");
            // Pausing stops further results while this code is processed; the dialogs and the task
            // decide when scanning resumes.
            barcodeView.pause();
            scannedCode = result.getText();
            AppLog.debug(TAG_SCANQRCODE, "Scanned QR Code: " + scannedCode);
            // Vibration is turned off before each beep, so a valid scan only gives a sound.
            beepManager.setVibrateEnabled(false);
            beepManager.playBeepSoundAndVibrate();
            qrCodeData = new QRCode(scannedCode);
            // A code without a UDID is rejected. The scanner stays paused until the dialog's OK
            // button resumes it.
            if (! qrCodeData.hasUdid()) {
                AppLog.debug(TAG_SCANQRCODE, "Scanned QR Code is not valid");
                showWrongQrDialog();
                return;
            }

            // Look for pre-stored settings with the settings id of the QR code.
            if (qrCodeData.getSettingsId() != null && !qrCodeData.getSettingsId().equals("")) {
                AppLog.info(TAG_SCANQRCODE, "Searching for controller settings with Settings ID =  " + qrCodeData.getSettingsId());
                controllerSettings = ltthSettings.findController(qrCodeData.getSettingsId());
            }

            // When no settings were found and the code has no FMSO settings, the code is treated
            // as wrong rather than asking the user for a controller.
            if (controllerSettings == null && !qrCodeData.hasFmsoSettings()) {
                showWrongQrDialog();
                return;
            }
            if (controllerSettings == null) {
                AppLog.debug(TAG_SCANQRCODE, "No settings matched from QR code.");
                // With credentials in the keystore the user is first offered to reuse them;
                // otherwise the controller id dialog opens directly.
                if (ServerCredentials.hasCredentials()) {
                    AppLog.debug(TAG_SCANQRCODE, "Controller details found in Keystore. User will be asked if he wants to use these");
                    showStoredCredentialsDialog();
                } else {
                    AppLog.debug(TAG_SCANQRCODE, "User will be prompted to manually provide the controller ID");
                    showControllerIdDialog();
                }
            } else {
                AppLog.debug(TAG_SCANQRCODE, "Controller settings found. Proceeding");
                // Settings matched: the QR data is stored, the controller config is applied and
                // the contact task starts, which shows its own progress dialog.
                barcodeView.pause();
                storeQrSettings();

                controllerClient.applyControllerConfig(context, controllerSettings);
                startContactTask();
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {

        }
    }

    /**
     * Returns true only when the text is non-null, differs from scannedCode and the format is not
     * Data Matrix. Example: the camera decodes "ABC" twice in a row; the first call stores it in
     * scannedCode via barcodeResult, and the second sees an equal string and returns false.
     */
    private boolean handleScanResult(BarcodeResult result) {

        if (result.getText() == null || result.getText().equals(scannedCode)) {
            // Insufficient information in result or same code scanned.
            AppLog.info(TAG_SCANQRCODE, "Same or null qr code scanned");
            return false;
        }

        // A Data Matrix symbol pauses scanning and shows the wrong code dialog; scannedCode is
        // left unchanged, so only the dialog's OK resets it.
        if (result.getBarcodeFormat().equals(BarcodeFormat.DATA_MATRIX)) {
            AppLog.debug(TAG_SCANQRCODE, "Data matrix scanned");
            barcodeView.pause();
            showWrongQrDialog();
            return false;
        }

        return true;
    }


    /**
     * Non-cancelable, so the only way out is OK, which clears scannedCode and resumes scanning.
     * This allows the same code to be scanned again.
     */
    private void showWrongQrDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.wrong_qr_alert_title);
        builder.setMessage(R.string.wrong_qr_alert_message);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                scannedCode = null;
                dialog.dismiss();
                barcodeView.resume();
            }
        });
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Copies the QR fields into the shared MapState and hands APN and SIM PIN to XduManager. It
     * requires qrCodeData and controllerSettings to be set, since both are read without null
     * checks.
     */
    private void storeQrSettings() {

        AppLog.debug(TAG_SCANQRCODE, "Storing QR code settings");
        oduSettingsStore.setQrCode(scannedCode);
        oduSettingsStore.setUdid(qrCodeData.getUdid());
        oduSettingsStore.setNonNokiaIdu(qrCodeData.isNonNokiaIDU());
        oduSettingsStore.setNonNokiaOdu(qrCodeData.isNonNokiaODU());
        oduSettingsStore.setHasImsi(qrCodeData.hasImsi());
        oduSettingsStore.setAntennaTunable(qrCodeData.isTunableAntenna());
        oduSettingsStore.setWallMount(qrCodeData.hasWallMount());

        // An APN and a SIM PIN are only queued when present and non-empty; otherwise nothing is
        // set for them.
        if (controllerSettings.getAPN() != null && controllerSettings.getAPN().length() > 0)
            xduService.setPendingApnConfig(controllerSettings.getAPN());
        if (controllerSettings.getSIMPIN() != null && controllerSettings.getSIMPIN().length() > 0)
            xduService.setPendingDeviceConfig(controllerSettings.getSIMPIN());
    }

    /**
     * The progress dialog created in onPreExecute doubles as the running flag. If it is still
     * showing, a second start is refused and scannedCode is cleared so the code can be scanned
     * again later.
     */
    private void startContactTask() {

        if (progressDialog != null && progressDialog.isShowing()) {
            AppLog.error(TAG_SCANQRCODE, "Async task for contacting controller is already running");
            scannedCode = null;
            return;
        }

        AppLog.info(TAG_SCANQRCODE, "Async task for contacting controller is about to start");
        // qrCodeData becomes params[0] in doInBackground.
        contactTask = new ContactControllerTask(this).execute(qrCodeData);
    }

    /**
     * Contacts the controller to download the configuration package and to get the base station location.
     */
    private static class ContactControllerTask extends AsyncTask<Object, Void, Object> {
        /**
         * Held weakly so a running task does not keep a finished activity alive; each callback
         * reads it again and stops if it is gone.
         */
        private WeakReference<ScanQRCodeActivity> activityRef;
        private MapState oduSettingsStore;
        private XduManager xduService;
        private ControllerApi controllerClient;

        /**
         * Only the singletons are taken here; controllerClient is copied from the activity in
         * onPreExecute on the UI thread.
         */
        public ContactControllerTask (ScanQRCodeActivity activity) {
            oduSettingsStore = MapState.getInstance();
            xduService = XduManager.getInstance();
            activityRef = new WeakReference<ScanQRCodeActivity>(activity);

        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work. It pauses the scanner and shows a
            // non-cancelable progress dialog that stays up until onPostExecute or onCancelled
            // dismisses it.
            ScanQRCodeActivity activity = activityRef.get();
            controllerClient = activity.controllerClient;

            activity.barcodeView.pause();
            activity.progressDialog = new ProgressDialog(activity);
            activity.progressDialog.setMessage(activity.getResources().getString(R.string.get_bs_location_progress_bar));
            activity.progressDialog.setCancelable(false);
            activity.progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object... params) {

            // Runs on a worker thread and returns null if the activity is already gone, which
            // onPostExecute treats as a failed contact.
            ScanQRCodeActivity activity = activityRef.get();
            if (activity == null)
                return null;

            QRCode qrCodeData;
            try {
                // A missing or wrongly typed parameter ends the task with an error result for code
                // -1.
                qrCodeData = (QRCode) params[0];
            } catch (Exception e) {
                AppLog.error(TAG_SCANQRCODE, "Error parsing QR code parameter");
                return controllerClient.errorResult(-1);
            }

            // The security provider is updated before any network call made below.
            controllerClient.updateSecurityProvider(activity);

            // The configuration package is cleared first, so a failed download leaves no package
            // from an earlier scan behind.
            xduService.setConfigPackage(null);
            ControllerApi.ConfigResult configResult = controllerClient.getConfigForOdu(qrCodeData.getUdid());
            // A non-zero code from the package download stops the task before the location request
            // and returns an error result carrying that code.
            if (configResult.code != 0) {
                AppLog.error(TAG_SCANQRCODE, "Error while trying to download configuration package: " + configResult.code);
                return controllerClient.errorResult(configResult.code);
            }
            AppLog.debug(TAG_SCANQRCODE, "Successfully downloaded the configuration package or there is no configuration package to download. Proceeding");
            xduService.setConfigPackage(configResult.data);

            // Sends the UDID, the PIN typed so far (empty until the PIN dialog is used) and the
            // location stored in MapState; the result code is interpreted by
            // handleContactResponse.
            ControllerApi.LocationResult locationResult = controllerClient.getBsLocation(qrCodeData.getUdid(), activity.pin, oduSettingsStore.getLocation(), null);
            AppLog.debug(TAG_SCANQRCODE, "Get BS Location retval: " + locationResult.code);
            AppLog.debug(TAG_SCANQRCODE, "BS location for odu: " + locationResult.getBaseLat() + " " + locationResult.getBaseLon());

            return locationResult;
        }

        @Override
        protected void onPostExecute(Object result) {

            // Runs on the UI thread with the result of doInBackground, and is skipped if the
            // activity has been collected.
            ScanQRCodeActivity activity = activityRef.get();
            if (activity == null)
                return;
            activity.progressDialog.dismiss();

            ControllerApi.LocationResult bsInfo = (ControllerApi.LocationResult) result;
            // A null result means there is nothing to act on, so the package is dropped and
            // scanning resumes with scannedCode cleared.
            if (bsInfo == null) {
                AppLog.error(TAG_SCANQRCODE, "Retrieved null bsInfo from controller");
                activity.scannedCode = null;
                xduService.setConfigPackage(null);
                activity.barcodeView.resume();
                return;
            }

            activity.handleContactResponse(bsInfo);
        }

        @Override
        protected void onCancelled() {
            ScanQRCodeActivity activity = activityRef.get();
            if (activity == null)
                return;

            xduService.setConfigPackage(null);
            if (activity.progressDialog != null && activity.progressDialog.isShowing())
                activity.progressDialog.dismiss();
            super.onCancelled();
        }
    }

    /**
     * Branches on the controller's result code. Code 0 stores the base station data and opens the
     * package screen, -9 asks for a PIN, -3 marks the install as done and leads to final tests,
     * and any other code shows the controller's error message and returns to scanning.
     */
    private void handleContactResponse(ControllerApi.LocationResult bsInfo) {
        switch (bsInfo.getCode()) {
            case 0:
                // Success
                if (! xduService.supportsFrequency(qrCodeData.getUdid(), bsInfo.getFreq())) {
                    AppLog.error(TAG_SCANQRCODE, "This Outdoor Modem is incompatible with the frequency supported.");
                    xduService.setConfigPackage(null);
                    oduSettingsStore.setUdid(qrCodeData.getUdid());
                    dialog = AlertDialogs.showAlert(context, AlertDialogs.AlertType.ERROR, getResources().getString(R.string.odu_frequency_incompatibility_alert), true, new AlertDialogs.AlertCallback() {
                        @Override
                        public void onAcknowledged() {
                            barcodeView.resume();
                            scannedCode = null;
                        }
                    });
                    scannedCode = null;

                    return;
                }

                // The base station position, PCI, cell id, EARFCN, UDID, PIN and distance are
                // written to MapState. Install done is set false before the next screen opens. The
                // scanner stays paused.
                oduSettingsStore.setBaseStationLocation(new LatLng(bsInfo.getBaseLat(), bsInfo.getBaseLon()));
                oduSettingsStore.setPci(bsInfo.getPci());
                oduSettingsStore.setCellId(bsInfo.getCellId());
                oduSettingsStore.setEarfcn(bsInfo.getEarfcn());
                AppLog.info(TAG_SCANQRCODE, "About to set ODU udid " + qrCodeData.getUdid());
                oduSettingsStore.setUdid(qrCodeData.getUdid());
                oduSettingsStore.setPin(pin);
                oduSettingsStore.setDistanceToBs(bsInfo.getDistance());
                controllerClient.setInstallDone(context, false);
                AppLog.debug(TAG_SCANQRCODE, "Scanning of QR code was successful. Moving on");

                Intent openPackageIntent = new Intent(getApplicationContext(), OpenPackageActivity.class);
                startActivity(openPackageIntent);
                break;
            case -9:
                // Wrong or missing PIN
                AppLog.debug(TAG_SCANQRCODE, "Pin error response from controller");
                // No package is kept after a PIN error. The PIN dialog resumes scanning, so the
                // user scans the code again. Example: the user enters "1234" and rescans;
                // scannedCode is null, so the code is accepted and the task sends "1234".
                xduService.setConfigPackage(null);

                showPinDialog();
                break;
            case -3:
                // ODU already set up
                AppLog.debug(TAG_SCANQRCODE, "ODU already setup");
                // The message text comes from ControllerApi for this code. Install done is set
                // true so the final tests screen, opened on acknowledgement, treats the unit as
                // installed.
                ControllerApi.ErrorMessage errorMessage = controllerClient.getErrorMessage(context, bsInfo.getCode());
                controllerClient.setInstallDone(context, true);
                xduService.setConfigPackage(null);
                // Alert user that the modem is already set up.
                dialog = AlertDialogs.showAlert(context, AlertDialogs.AlertType.ERROR, errorMessage.message, true, new AlertDialogs.AlertCallback() {
                    @Override
                    public void onAcknowledged() {
                        // Go to final tests.
                        startActivity(new Intent(context, FinalTestsActivity.class));
                    }
                });
                break;
            default:
                // Any other code, including the -1 set when the parameter cast fails, shows the
                // controller's message. Acknowledging resumes scanning with scannedCode cleared.
                ControllerApi.ErrorMessage errMsg = controllerClient.getErrorMessage(context, bsInfo.getCode());
                AppLog.error(TAG_SCANQRCODE, "Contact service error alert dialog is raised for error code " + bsInfo.getCode());
                xduService.setConfigPackage(null);

                dialog = AlertDialogs.showAlert(context, AlertDialogs.AlertType.ERROR, errMsg.message, errMsg.error, new AlertDialogs.AlertCallback() {
                    @Override
                    public void onAcknowledged() {
                        barcodeView.resume();
                        scannedCode = null;
                    }
                });
                break;
        }
    }

    /**
     * Alert the user to provide the pin associated with the QR code.
     */
    private void showPinDialog() {
        // Both buttons clear scannedCode and resume scanning; only OK replaces the stored PIN,
        // while cancel keeps the previous value.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_give_pin, null);
        final EditText pinInput = (EditText) view.findViewById(R.id.pin_input);

        builder.setView(view);
        builder.setTitle(R.string.give_pin_alert_dialog_title);
        builder.setMessage(R.string.give_pin_alert_dialog_msg);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                pin = pinInput.getText().toString();
                AppLog.info(TAG_SCANQRCODE, "Pin entered");
                scannedCode = null;
                barcodeView.resume();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                scannedCode = null;
                barcodeView.resume();
                dialog.dismiss();
            }
        });

        dialog = builder.create();
        dialog.show();

    }

    /**
     * Alert the user that new permissions are required in order to start his use in this screen.
     */
    private void showPermissionDialog() {
        // finishAffinity closes this activity and those below it in the same task, so without the
        // camera permission the user leaves the app.
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.permissions_not_granted_title)
                .setMessage(R.string.permissions_not_granted_msg)
                .setIcon(R.drawable.icon_warning)
                .setCancelable(false)
                .setPositiveButton(R.string.permissions_not_granted_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finishAffinity();
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * Alert the user to use the stored controller credentials found on android keystore.
     */
    private void showStoredCredentialsDialog() {
        // Try to use the pre stored controller parameters to setup the modem.
        dialog = new AlertDialog.Builder(this).setTitle(R.string.connect_to_same_controller_alert_title).setMessage(R.string.connect_to_same_controller_alert_msg).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Yes path: the "GiveURL" settings entry is used as a template whose URL and auth,
                // given as "username:password", are replaced with the keystore values before the
                // config is applied and the task starts.
                AppLog.verbose(TAG_SCANQRCODE, "User opted to use pre stored controller credentials");
                dialog.dismiss();
                controllerSettings = ltthSettings.findController("GiveURL");
                storeQrSettings();
                AppLog.debug(TAG_SCANQRCODE, "Stored QR code: " + qrCodeData.toString());
                String controller_url = ServerCredentials.getUrl();
                String credentials = ServerCredentials.getUsername() + ":" + ServerCredentials.getPassword();
                controllerSettings.setUrl(controller_url);
                controllerSettings.setAuth(credentials);
                AppLog.verbose(TAG_SCANQRCODE, "Manual configuration controller settings: " + controllerSettings.toString());
                controllerClient.applyControllerConfig(context, controllerSettings);
                startContactTask();
            }
        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // No path: the user falls through to typing a controller id.
                dialog.dismiss();
                AppLog.verbose(TAG_SCANQRCODE, "User opted not to use pre stored controller credentials");
                showControllerIdDialog();
            }
        }).create();
        dialog.show();
    }


    /**
     * Alert the user to manually provide the controller id of the contoller that he wishes to connect to.
     */
    private void showControllerIdDialog() {
        // Offers three choices: OK looks up the typed controller id, cancel returns to scanning,
        // and the neutral button switches to manual URL and credentials entry.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_provide_controller_id, null);
        final EditText controllerIdInput = (EditText) view.findViewById(R.id.controller_id);

        builder.setView(view);
        builder.setTitle(R.string.provide_controller_id_dialog_title);
        builder.setMessage(R.string.provide_controller_id_dialog_msg);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // OK is only enabled while the text passes isValidSettingsId, so the id here is
                // non-empty. A failed lookup leaves controllerSettings null and leads to the error
                // alert.
                String controller_id = (controllerIdInput.getText().toString());
                if (!controller_id.equals("")) {
                    AppLog.info(TAG_SCANQRCODE, "Searching for controller settings with Settings ID =  " + controller_id);
                    controllerSettings = ltthSettings.findController(controller_id);
                }
                if (controllerSettings != null) {
                    // Same steps as a matched settings id in barcodeResult: store the QR data,
                    // apply the config and start contacting the controller.
                    barcodeView.pause();
                    storeQrSettings();

                    controllerClient.applyControllerConfig(context, controllerSettings);

                    dialog.dismiss();
                    startContactTask();
                } else {
                    scannedCode = null;
                    dialog.dismiss();
                    // The click parameter named dialog hides the field, so the field is reached
                    // through the outer instance to keep the alert dismissable in onPause.
                    ScanQRCodeActivity.this.dialog = AlertDialogs.showAlert(context, AlertDialogs.AlertType.ERROR, context.getResources().getString(R.string.provide_controller_id_dialog_error), false, new AlertDialogs.AlertCallback() {
                        @Override
                        public void onAcknowledged() {
                            barcodeView.resume();
                            scannedCode = null;
                        }
                    });
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                barcodeView.resume();
                scannedCode = null;
            }
        });

        // Manual entry takes the "GiveURL" entry, stores the QR data and applies that config, then
        // opens the URL dialog to fill in its address and credentials.
        builder.setNeutralButton(R.string.provide_controller_id_dialog_manual_entry_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                AppLog.debug(TAG_SCANQRCODE, "Manual controller settings dialog (GiveURL) will pop up");
                controllerSettings = ltthSettings.findController("GiveURL");
                AppLog.debug(TAG_SCANQRCODE, "Manual configuration controller settings: " + controllerSettings.toString());
                storeQrSettings();
                AppLog.debug(TAG_SCANQRCODE, "Stored QR code: " + qrCodeData.toString());

                controllerClient.applyControllerConfig(context, controllerSettings);
                showSetUrlDialog();
            }
        });

        // Typed spaces and newlines are dropped; ControllerIdWatcher then enables OK only for a
        // valid id.
        controllerIdInput.setFilters(new InputFilter[]{new WhitespaceFilter()});
        dialog = builder.create();
        controllerIdInput.addTextChangedListener(new ControllerIdWatcher(dialog));
        // The field starts empty, so OK is disabled once the dialog is shown, when its buttons can
        // be reached. Focus and the soft keyboard are then given to the id field.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setEnabled(false);
                EditText editText = (EditText) alertDialog.findViewById(R.id.controller_id);
                if (editText != null) {
                    editText.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
        dialog.show();
    }

    /**
     * Re-evaluates the typed id after every change and enables OK only while isValidSettingsId
     * accepts it.
     */
    private class ControllerIdWatcher implements TextWatcher {
        private AlertDialog dialog;

        ControllerIdWatcher(AlertDialog infoDialog) {
            dialog = infoDialog;
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (isValidSettingsId(s.toString())) {
                Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setEnabled(true);
            } else {
                Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setEnabled(false);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }

    /**
     * Valid ids have 1 to 32 characters and contain no space or newline. Example: "ctrl1" passes,
     * "ctrl 1" fails on the space, and a 33-character id fails on length.
     */
    private boolean isValidSettingsId(String controllerId) {

        if (controllerId.length() == 0)
            return false;
        if (controllerId.length() > 32)
            return false;
        if (controllerId.contains(" "))
            return false;
        return ! controllerId.contains("\n");
    }

    /**
     * Rejects an inserted chunk only when the whole chunk is a substring of " \n", such as a
     * single space or newline. An empty source also matches, and returning "" leaves a deletion as
     * it is. Pasted "a b" is not a substring, so it is kept, and isValidSettingsId then keeps OK
     * disabled.
     */
    private class WhitespaceFilter implements InputFilter {
        String set = " \n";
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (source != null && set.contains("" + source))
                return "";
            return null;
        }
    }

    /**
     * Let the user manually add the url and his credentials that will be used in order to contact the controller.
     */
    private void showSetUrlDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_set_url, null);
        final EditText controllerUrl = (EditText) view.findViewById(R.id.url_input);
        final EditText controllerUsername = (EditText) view.findViewById(R.id.auth_input_username);
        final EditText controllerPwd = (EditText) view.findViewById(R.id.auth_input_password);
        controllerUrl.setText("https://");
        controllerUrl.setSelection(controllerUrl.getText().length());
        builder.setView(view);
        builder.setTitle(R.string.set_url_alert_dialog_title);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Stores the QR data again, puts the URL and "username:password" auth on
                // controllerSettings, passes the separate parts to applyControllerAddress, and
                // then starts the contact task.
                scannedCode = null;
                dialog.dismiss();
                storeQrSettings();
                String controller_url = controllerUrl.getText().toString();
                String settingsUsername = controllerUsername.getText().toString();
                String settingsPwd = controllerPwd.getText().toString();
                controllerSettings.setUrl(controller_url);
                String credentials = settingsUsername + ":" + settingsPwd;
                controllerSettings.setAuth(credentials);
                controllerClient.applyControllerAddress(controller_url, settingsUsername, settingsPwd);

                startContactTask();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                scannedCode = null;
                barcodeView.resume();
            }
        });

        // The URL accepts only printable non-space ASCII; username and password accept digits,
        // letters, '@', '!', '_', '.' and the characters from '@' to 'Z'.
        controllerUrl.setFilters(new InputFilter[]{new PrintableCharFilter()});
        // One filter instance is shared by both fields; it keeps no state between calls.
        AlphanumericFilter alphanumericFilter = new AlphanumericFilter();
        controllerUsername.setFilters(new InputFilter[]{alphanumericFilter});
        controllerPwd.setFilters(new InputFilter[]{alphanumericFilter});

        dialog = builder.create();
        // Each field gets its own watcher that reads all three fields, so a change to any of them
        // re-evaluates the OK button.
        controllerUrl.addTextChangedListener(new CredentialsWatcher(dialog, controllerUrl, controllerUsername, controllerPwd));
        controllerUsername.addTextChangedListener(new CredentialsWatcher(dialog, controllerUrl, controllerUsername, controllerPwd));
        controllerPwd.addTextChangedListener(new CredentialsWatcher(dialog, controllerUrl, controllerUsername, controllerPwd));
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setEnabled(false);
            }
        });
        dialog.show();
    }

    private class CredentialsWatcher implements TextWatcher {
        private AlertDialog dialog;
        private EditText urlField;
        private EditText usernameField;
        private EditText passwordField;

        CredentialsWatcher(AlertDialog infoDialog, EditText urlView, EditText usernameView, EditText passWordView) {
            dialog = infoDialog;
            urlField = urlView;
            usernameField = usernameView;
            passwordField = passWordView;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // An empty edited field disables OK at once without checking the other two.
            if (s.toString().length() < 1) {
                Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setEnabled(false);
                return;
            }
            int url_len = urlField.getText().toString().length();
            int username_len = usernameField.getText().toString().length();
            int pwd_len = passwordField.getText().toString().length();
            if (url_len > 0 && username_len >= 1 && username_len <= 128 && pwd_len >= 8 && pwd_len <= 64) {
                Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setEnabled(true);
            } else {
                Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setEnabled(false);
            }
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Accepts only character codes 33 to 126, so space (32), newline (10), other control
     * characters and non-ASCII text are rejected.
     */
    private boolean isPrintableChar(char c) {
        if (c < 32 || c > 126 || c == ' ' || c == '\n') {
            return false;
        } else {
            return true;
        }
    }

    /**
     * '@' to 'Z' covers '@' (64) and the capitals, so '@' is accepted while '-' or a space is
     * rejected.
     */
    private boolean isAlphanumericChar(char c) {
        if ((c >= '0' && c <= '9') || (c >= '@' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '!' || c == '_' || c == '.')
            return true;
        return false;
    }

    private class PrintableCharFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // One bad character rejects the whole inserted chunk by returning ""; returning null
            // keeps the input unchanged. Example: pasting "ab c" inserts nothing.
            for (int i = start; i < end; i++) {
                if (! isPrintableChar(source.charAt(i))) {
                    return "";
                }
            }
            return null;
        }
    }

    private class AlphanumericFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Same all-or-nothing rule as PrintableCharFilter, using isAlphanumericChar; pasting
            // "pass-word" inserts nothing because of '-'.
            for (int i = start; i < end; i++) {
                if (! isAlphanumericChar(source.charAt(i))) {
                    return "";
                }
            }
            return null;
        }
    }
}
