package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Google Play services (maps), whose renderer can't run here: it keeps the camera,
 * the map type and the my-location flag, and draws nothing. A camera move takes effect at once.
 */
public final class GoogleMap {

    public static final int MAP_TYPE_HYBRID = 4;

    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private int mapType;
    private boolean myLocationEnabled;
    private final UiSettings uiSettings = new UiSettings();

    GoogleMap() {
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    /**
     * Here durationMs is ignored and onFinish runs before this returns, whereas Maps calls it
     * later, when the animation ends.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        camera = update.move.apply(camera);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void clear() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
    }
}
