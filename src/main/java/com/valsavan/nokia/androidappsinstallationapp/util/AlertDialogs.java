/*
 * Builds and shows modal alert dialogs: general notes or errors, plus prompts about disabled GPS
 * or cellular data. A single static field tracks the dialog on screen; the GPS and cellular
 * prompts check it to avoid stacking, and every button handler clears it. Alert text is put
 * together by buildAlertMessage, which can add a support line, the serial for the current udid and
 * a button that opens the phone dialer with the support number.
 */
package com.valsavan.nokia.androidappsinstallationapp.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.valsavan.nokia.androidappsinstallationapp.ControllerApi;
import com.valsavan.nokia.androidappsinstallationapp.MapState;
import com.valsavan.nokia.androidappsinstallationapp.R;
import com.valsavan.nokia.androidappsinstallationapp.xdu.XduManager;

public class AlertDialogs {
    /**
     * The dialog most recently shown by this class, or null once one of its buttons has dismissed
     * it. It is static, so all callers and contexts share it.
     */
    private static AlertDialog currentDialog;
    /**
     * The result of buildAlertMessage: the final text, and whether the call-support button should
     * be offered.
     */
    public static class AlertMessage
    {
        private String message = "";
        boolean showCallSupport = false;

        AlertMessage(String message, boolean showSupportAction)
        {
            this.message = message;
            this.showCallSupport = showSupportAction;
        }
        public String getMessage()
        {
            return message;
        }
    }

    public interface AlertCallback {
        void onAcknowledged();
    }
    /**
     * Receives the button choice from the GPS and cellular prompts; each prompt calls exactly one
     * method per click.
     */
    public interface NetworkAlertListener {
        void onSettingsRequested();
        void onCellularSettingsRequested();
        void onGpsConfirmed();
        void onCellularConfirmed();
    }
    public enum AlertType {
        NOTE,
        ERROR
    }
    /**
     * Unlike the network prompts, it does not check for a dialog already showing; it replaces
     * currentDialog with the new one. The dialog cannot be cancelled, so it closes only through
     * its buttons.
     */
    public static AlertDialog showAlert(final Context context, AlertType type,
                                   String message, boolean showCallSupport, final AlertCallback callback)
    {
        AlertMessage alertMessage = buildAlertMessage(context, message, showCallSupport);
        String formattedMessage = alertMessage.getMessage();
        boolean showSupportAction = alertMessage.showCallSupport;

        int titleResource = (type == AlertType.ERROR) ? R.string.alert_type_error : R.string.alert_type_note;
        final AlertDialog.Builder builder = new AlertDialog.Builder(context).
                setTitle(titleResource).setCancelable(false)
                .setMessage(formattedMessage).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Clearing the shared field lets the next network prompt appear instead of
                        // returning this closed dialog.
                        currentDialog = null;
                        if (callback != null)
                            callback.onAcknowledged();
                    }
                });
        // Set only when support was requested, a service number exists and the device reports
        // telephony.
        if (showSupportAction) {
            builder.setNeutralButton(R.string.call_customer_support, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    currentDialog = null;

                    // ACTION_DIAL opens the dialer with the support number filled in; the user
                    // still has to place the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + ControllerApi.getInstance(context).getServiceTel()));

                    context.startActivity(intent);
                }
            });
        }
        // Stored before showing so that the network prompts can see that a dialog is up.
        currentDialog = builder.create();
        currentDialog.show();
        return currentDialog;
    }

    /**
     * Appends the support line, then a serial line only when both the udid and its serial
     * are non-empty. For example, "Link lost" with serial "S1" becomes "Link lost\n" + support
     * text + "\n" + serial label + " S1".
     */
    public static AlertMessage buildAlertMessage(Context context, String message, boolean showSnAndSupport)
    {
        String serviceTel = ControllerApi.getInstance(context).getServiceTel();

        String udid = MapState.getInstance().getUdid();
        String oduSerialNumber = null;
        // The serial is looked up only when MapState holds a non-empty udid; otherwise it stays
        // null and no serial line is added.
        if (udid != null && !udid.equals("")) {
            oduSerialNumber = XduManager.getInstance().getUdidSerial(udid);
        }

        String formattedMessage = message;
        if (showSnAndSupport)
            formattedMessage += "\n" + context.getResources().getString(R.string.contact_customer_support);
        if (showSnAndSupport && oduSerialNumber != null && oduSerialNumber.length() > 0)
            formattedMessage += "\n" + context.getResources().getString(R.string.odu_serial_number) + " " + oduSerialNumber;
        // The call action needs a support number and a device that can place calls
        boolean showSupportAction = showSnAndSupport && serviceTel != null && serviceTel.length() > 0;
        // Devices without the telephony feature cannot dial, so the call action is dropped even
        // when a number exists.
        if (showSupportAction && !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
            showSupportAction = false;

        return new AlertMessage(formattedMessage, showSupportAction);
    }

    public static AlertDialog showGpsDisabledAlert(final Context context, final NetworkAlertListener listener)
    {
        // If any tracked dialog is still showing, it is returned as is and no second prompt is
        // built, so the listener gets no callback from this call.
        if (currentDialog != null && currentDialog.isShowing())
            return currentDialog;
        
        currentDialog = new AlertDialog.Builder(context).setCancelable(false).setMessage(R.string.gps_not_enabled_alert_message)
            .setNeutralButton(R.string.settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    currentDialog = null;
                    // The field is cleared before the listener runs, so the listener may open
                    // another dialog at once.
                    listener.onSettingsRequested();
                }
            })
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    currentDialog = null;
                    listener.onGpsConfirmed();
                }
            }).create();
        currentDialog.show();
        return currentDialog;
    }



    public static AlertDialog showCellularDisabledAlert(final Context context, final NetworkAlertListener listener)
    {
        // The same guard as the GPS prompt: an alert already on screen blocks this one.
        if (currentDialog != null && currentDialog.isShowing())
            return currentDialog;
        currentDialog = new AlertDialog.Builder(context).setCancelable(false).setMessage(R.string.connect_to_cellular_network)
                .setNeutralButton(R.string.settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        currentDialog = null;
                        listener.onCellularSettingsRequested();
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        currentDialog = null;
                        listener.onCellularConfirmed();
                    }
                }).create();
        currentDialog.show();
        return currentDialog;
    }
}
