/*
 * Turns accelerometer and magnetometer readings into a compass heading and passes it to subclasses
 * through onOrientationUpdated, together with a wall angle offset by that heading. Sensor events
 * are ignored until the base class has a location. updateGeomagneticField supplies the declination
 * that corrects magnetic to true north, and the field strength that readings are compared with. A
 * reading far from that strength raises the magnetic alert, and low magnetometer accuracy raises
 * the calibration alert, which takes precedence. Listeners are registered in onResume and removed
 * in onPause.
 */
package com.valsavan.nokia.androidappsinstallationapp.map;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.valsavan.nokia.androidappsinstallationapp.util.AppLog;

public abstract class CompassMapActivity extends BaseMapActivity
        implements SensorEventListener {

    private SensorManager sensorManager;
    private String logTag = "LTTH-I-MapActComp";
    private Context context = this;
    /**
     * Both are in degrees; the declination stays 0 until updateGeomagneticField runs, so headings
     * are magnetic until then.
     */
    private float wallAngle, trueNorthDeclination = 0.0f;
    private boolean cameraFollow = true;
    /**
     * Expected field in microtesla; while it is still 0, any reading whose norm exceeds 18 counts
     * as interference.
     */
    private float magneticFieldStrength = 0.0f;
    private float smoothedSin = 0.0f;
    private float smoothedCos = 0.0f;
    private boolean calibrationNeeded = false;
    private boolean magneticInterference = false;
    /**
     * Static, so these buffers are shared by every instance of this class rather than owned by one
     * activity.
     */
    private static final float[] accelerometerValues = new float[3]; // G values (x, y, z)
    private static final float[] magnetometerValues = new float[3]; // microT values (x, y, z)
    private static final float[] rotationMatrix = new float[9];
    private static final float[] orientationAngles = new float[3];

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Get updates from the accelerometer and magnetometer.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI, SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_UI, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    protected void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
    }

    protected void rotateCamera(float orientation) {
        if (cameraFollow) {
            // The bearing is the negated orientation, and the camera animates over 50 ms; with
            // follow off the camera stays where it is.
            CameraPosition pos = CameraPosition.builder(getMap().getCameraPosition()).bearing(-orientation).build();
            getMap().animateCamera(CameraUpdateFactory.newCameraPosition(pos), 50, null);
        }
    }

    // Implements SensorEventListener
    // Get readings from accelerometer and magnetometer.
    public void onSensorChanged(SensorEvent event) {
        AppLog.verbose(logTag, "Sensor with type = " + event.sensor + " and reading accuracy  " + event.accuracy);
        // Readings are dropped until the base class has received a location, so neither array is
        // filled before then.
        if (getLastLocation() == null) {
            return;
        }
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, accelerometerValues, 0, accelerometerValues.length);
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, magnetometerValues, 0, magnetometerValues.length);
            //norm of magnetic field strength vector
            double magVectorNorm = Math.sqrt(event.values[0] * event.values[0] + event.values[1] * event.values[1] +
                    event.values[2] * event.values[2]);
            AppLog.verbose(logTag, "Magnetic field reading value " + magVectorNorm);
            AppLog.verbose(logTag, "Magnetic field reading accuracy " + event.accuracy);

            // Flags interference when the norm lies more than 18 µT from the expected strength,
            // e.g. expected 48 with a reading of 70, but not while calibration is flagged.
            if ((magVectorNorm > magneticFieldStrength + 18.0f) || (magVectorNorm < magneticFieldStrength - 18.0f)) {
                if (!magneticInterference && !calibrationNeeded) {
                    AppLog.debug(logTag, "High Magnetic Interference detected. About to show magnet on screen");
                    setMagneticAlertVisible(true);
                    magneticInterference = true;
                }
            } else if ((magVectorNorm <= magneticFieldStrength + 18.0f) && (magVectorNorm >= magneticFieldStrength - 18.0f) ){
                // Clears the magnet alert once the norm is back inside the 18 µT band.
                if ( magneticInterference) {
                    AppLog.debug(logTag, "High Magnetic Interference was resolved. About to hide magnet on screen");
                    setMagneticAlertVisible(false);
                    magneticInterference = false;
                }
            }

        } else {
            return;
        }

        // Rotation matrix based on current readings from accelerometer and
        // magnetometer.
        updateOrientation();
    }

    private void updateOrientation() {
        if (getLastLocation() == null) {
            return;
        }

        // getRotationMatrix returns false when it cannot build a matrix, for example while the
        // accelerometer array is still all zero, and then no heading is reported.
        if (!SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerValues, magnetometerValues)) {
            return;
        }

        // Express the updated rotation matrix as three orientation angles.
        SensorManager.getOrientation(rotationMatrix, orientationAngles);
        // The azimuth in radians is negated before smoothing, and the declination is subtracted
        // from the smoothed degrees: smoothed 10° with declination 3° gives 7°, and a wall angle
        // of 170 then gives 177.
        float magneticNorth = smoothAzimuth(-orientationAngles[0]);
        float azimuthF = magneticNorth - trueNorthDeclination;
        AppLog.verbose(logTag, "magnetic north = " + magneticNorth);
        AppLog.verbose(logTag, "true north = " + azimuthF);
        AppLog.verbose(logTag, "sTrueNorthDeclination = " + trueNorthDeclination);
        float _wallAngleF = wallAngle + azimuthF;
        AppLog.verbose(logTag, "_wallAngleF before normalize = " + _wallAngleF);

        // normalizeAngle maps e.g. 190 to -170; the heading is then rounded to whole degrees,
        // while the wall angle keeps its fraction.
        _wallAngleF = MapUtils.normalizeAngle(_wallAngleF);
        float _azimuthInDegress = MapUtils.normalizeAngle(azimuthF);
        _azimuthInDegress = Math.round(_azimuthInDegress);
        AppLog.verbose(logTag,"_wallAngleF after normalize = " + _wallAngleF);

        onOrientationUpdated(_wallAngleF, _azimuthInDegress);

    }

    private float smoothAzimuth(float azimuth_rad) {
        AppLog.verbose(logTag, "azimuth_rad1 " + azimuth_rad);
        // Each reading weighs 30% and the previous state 70%. Filtering sine and cosine instead of
        // the angle avoids the jump at ±180: averaging 179° and -179° directly gives 0°, while
        // their sines and cosines average to a direction of 180°.
        final float smoothingFactor = 0.30f;

        // Low-pass filter on the sine and cosine of the angle
        smoothedSin = (float) ((1.0f - smoothingFactor) * smoothedSin + smoothingFactor * Math.sin(azimuth_rad));
        smoothedCos = (float) ((1.0f - smoothingFactor) * smoothedCos + smoothingFactor * Math.cos(azimuth_rad));

        // atan2 depends only on the ratio of the two values, so the first reading, starting from 0
        // and 0, comes out unchanged; the result is in degrees between -180 and 180.
        float smoothedRad = (float) Math.atan2((double) smoothedSin, (double) smoothedCos);
        AppLog.verbose(logTag, "azimuth_rad2 " + azimuth_rad);


        float degrees = (float) (Math.toDegrees((double) smoothedRad));
        return degrees;
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        AppLog.debug(logTag, "Sensor type " + sensor.getType() + " had accuracy change to " + accuracy);

        // Sensor maintains maximum accuracy unless needs calibration
        if (sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD) {
            return;
        }

        // The two flags are always opposites and capture the state before this event, so each
        // branch fires only on a change: accuracy below MEDIUM while calibrated shows the alert,
        // and MEDIUM or above while flagged hides it.
        boolean wasCalibrated = !calibrationNeeded;
        boolean wasCalibrationNeeded = calibrationNeeded;

        if (accuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM && wasCalibrated) {
            AppLog.debug(logTag, "Compass needs calibration. About to show calibration alert dialog");
            // The calibration alert takes over from the magnet alert, so only one of them is
            // visible.
            if (magneticInterference) {
                AppLog.debug(logTag, "Dismissing Magnetic interference dialog because compass needs calibration");
                setMagneticAlertVisible(false);
                magneticInterference = false;
            }
            setCalibrationAlertHidden(false);
            calibrationNeeded = true;
        } else if (accuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM && wasCalibrationNeeded) {
            AppLog.debug(logTag, "Compass calibrated. Dismissing calibration alert dialog");
            setCalibrationAlertHidden(true);
            calibrationNeeded = false;
        }
    }

    protected void setCameraFollow(boolean follow) {
        cameraFollow = follow;
    }

    protected void setWallAngle(float _wallAngle) {
        wallAngle = _wallAngle;
    }

    protected void updateGeomagneticField(Location location) {
        if (location == null) {
            return;
        }

        // Uses the current time and the location's altitude in meters; getFieldStrength is in
        // nanotesla, so dividing by 1000 gives microtesla to match the magnetometer, e.g. 48000
        // becomes 48.
        GeomagneticField field = new GeomagneticField((float) location.getLatitude(),
                (float) location.getLongitude(),
                (float) location.getAltitude(),
                System.currentTimeMillis());
        trueNorthDeclination = field.getDeclination();
        magneticFieldStrength = field.getFieldStrength()/1000.0f;
        AppLog.info(logTag, "Geofield declination = " + trueNorthDeclination);
        AppLog.info(logTag, "Geofield strength " + magneticFieldStrength);
    }

    protected void showCalibrationDialog() {
        // Stores the dialog in the base class's shared field, so the GPS and no-internet alerts
        // hold back while it shows.
        dialog = MapUtils.showCalibrationDialog(context);
    }

    protected void showMagneticDialog() {
        dialog = MapUtils.showMagneticInterferenceDialog(context);
    }


    protected abstract void onOrientationUpdated(float orientation, float directionDegrees);

    protected abstract void setCalibrationAlertHidden(boolean hidden);

    protected abstract void setMagneticAlertVisible(boolean magenticAlertVisible);
}
