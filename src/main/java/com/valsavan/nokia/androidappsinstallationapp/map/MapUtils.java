/*
 * Angle helpers for headings and bearings, plus two builders that show the compass calibration and
 * magnetic interference dialogs and return them so the caller can keep and dismiss them.
 */
package com.valsavan.nokia.androidappsinstallationapp.map;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.valsavan.nokia.androidappsinstallationapp.R;

public class MapUtils {

    /**
     * Shifts by at most one full turn, so inputs between -540 and 540 end up in [-180, 180]: 190
     * gives -170, -200 gives 160, and 180 and -180 stay as they are.
     */
    public static float normalizeAngle(float angle) {
        if (angle > 180) {
            angle -= 360;
        } else if (angle < -180) {
            angle += 360;
        }
        return angle;
    }

    /**
     * Initial bearing from one point to another, in degrees.
     */
    public static float computeBearing(LatLng fromLoc, LatLng toLoc) {
        double Lat1 = Math.toRadians(fromLoc.latitude);
        double Lon1 = Math.toRadians(fromLoc.longitude);
        double Lat2 = Math.toRadians(toLoc.latitude);
        double Lon2 = Math.toRadians(toLoc.longitude);
        double DeltaLon = Lon2 - Lon1;
        double Y = Math.sin(DeltaLon) * Math.cos(Lat2);
        double X = Math.cos(Lat1) * Math.sin(Lat2) - Math.sin(Lat1) * Math.cos(Lat2) * Math.cos(DeltaLon);
        // Great-circle initial bearing on a sphere, in degrees clockwise from north between -180
        // and 180; from (0,0) to (0,1), Y is positive and X is 0, so the result is 90, due east.
        double angle = Math.atan2(Y, X);

        return (float) Math.toDegrees(angle);
    }

    static AlertDialog showMagneticInterferenceDialog(Context context) {
        // The context is cast to Activity, so callers must pass an activity; the view is inflated
        // with no parent because the dialog hosts it.
        LayoutInflater inflater =  ((Activity) context).getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_magnetic_interference, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setView(view)
                .setTitle(R.string.high_magnetic_interference_title)
                .setIcon(R.drawable.icon_magnet)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = alertDialogBuilder.create();

        dialog.show();
        return dialog;
    }

    static AlertDialog showCalibrationDialog(Context context) {
        LayoutInflater inflater =  ((Activity) context).getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_calibration_needed, null);
        // Unlike the magnetic dialog, this one uses the app's dialog style and has no icon; both
        // can be cancelled and close on OK.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                context, R.style.AppCompatAlertDialogStyle);
        alertDialogBuilder.setView(view)
                .setTitle(R.string.calibration_needed_title)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
        return dialog;
    }
}
