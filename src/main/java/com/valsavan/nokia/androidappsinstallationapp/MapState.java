package com.valsavan.nokia.androidappsinstallationapp;

import com.google.android.gms.maps.model.LatLng;

/**
 * Process-wide singleton, created eagerly. The constructor is private, so getInstance is the only
 * way to reach it.
 */
public class MapState {
    private static final MapState INSTANCE = new MapState();

    /**
     * These two fields are not volatile. The accessors only touch them while holding the instance
     * lock.
     */
    private LatLng location = null;
    private LatLng cameraTarget = null;
    /**
     * Volatile so that writes from reset, which takes no lock, are seen by other threads. The
     * accessors also lock.
     */
    private volatile String facilityId;
    private volatile String facilityName;
    /**
     * statusMessage starts as "" while facilityId and facilityName start as null. After reset, all
     * three are "".
     */
    private volatile String statusMessage = "";

    /**
     * Numeric fields default to 0 and reset puts them back to 0. The setters check no range.
     */
    private volatile int zoomLevel;
    private volatile int tilt;
    private volatile int bearing;
    private volatile int maxZoom;
    private volatile int minZoom;
    private volatile int padding;

    private volatile boolean compassEnabled;
    private volatile boolean sensorsEnabled;
    private volatile boolean mapReady;
    private volatile boolean locationReady;
    private volatile boolean connected;
    private volatile boolean debugMode;
    private volatile boolean dialogShown;

    private MapState() {
    }

    public static MapState getInstance() {
        return INSTANCE;
    }

    public synchronized String getFacilityId() {
        return facilityId;
    }

    public synchronized void setFacilityId(String facilityId) {this.facilityId = facilityId;}

    public synchronized String getFacilityName() {return facilityName;}

    public synchronized void setFacilityName(String facilityName) {this.facilityName = facilityName;}

    public synchronized String getStatusMessage() {return statusMessage;}

    public synchronized void setStatusMessage(String statusMessage) {this.statusMessage = statusMessage;}


    public synchronized int getZoomLevel() {
        return zoomLevel;
    }

    public synchronized void setZoomLevel(int zoomLevel) {this.zoomLevel = zoomLevel;}

    public synchronized void setTilt(int tilt) {
        this.tilt = tilt;
    }

    public synchronized void setBearing(int bearing) {
        this.bearing = bearing;
    }

    public synchronized int getMaxZoom() {
        return maxZoom;
    }

    public synchronized void setMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
    }

    public synchronized void setMinZoom(int minZoom) {
        this.minZoom = minZoom;
    }

    public synchronized int getPadding() {
        return padding;
    }

    public synchronized void setPadding(int padding) {
        this.padding = padding;
    }

    public synchronized boolean isCompassEnabled() {
        return compassEnabled;
    }

    public synchronized void setCompassEnabled(boolean compassEnabled) {
        this.compassEnabled = compassEnabled;
    }

    public synchronized boolean isSensorsEnabled() {
        return sensorsEnabled;
    }

    public synchronized void setSensorsEnabled(boolean sensorsEnabled) {
        this.sensorsEnabled = sensorsEnabled;
    }

    public synchronized boolean isMapReady() { return mapReady; }

    public synchronized void setMapReady(boolean mapReady) {
        this.mapReady = mapReady;
    }

    public synchronized boolean isLocationReady() { return locationReady; }

    public synchronized void setLocationReady(boolean locationReady) {
        this.locationReady = locationReady;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public synchronized boolean isDebugMode() {
        return debugMode;
    }

    public synchronized void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public synchronized boolean isDialogShown() {
        return dialogShown;
    }

    public synchronized void setDialogShown(boolean dialogShown) {
        this.dialogShown = dialogShown;
    }

    public synchronized void setLocation(LatLng location) {
        this.location = location;
    }

    public synchronized LatLng getLocation() { return location; }

    public synchronized void setCameraTarget(LatLng cameraTarget) { this.cameraTarget = cameraTarget; }

    public synchronized LatLng getCameraTarget() { return cameraTarget; }

    /**
     * Restores every field to its default. Unlike the accessors it takes no lock, so a setter
     * running at the same time can interleave with it.
     */
    public void reset() {
        location = null;
        cameraTarget = null;
        facilityId = "";
        facilityName = "";
        statusMessage = "";

        zoomLevel = 0;
        tilt = 0;
        bearing = 0;
        maxZoom = 0;
        minZoom = 0;
        padding = 0;

        compassEnabled = false;
        sensorsEnabled = false;
        mapReady = false;
        locationReady = false;
        connected = false;
        debugMode = false;
        dialogShown = false;
    }

}
