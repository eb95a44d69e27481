/*
 * Keeps one process-wide record of the current installation session: positions, device ids, radio
 * cell values, measured angles and hardware flags. Screens share it through getInstance. Each
 * accessor synchronizes on the single instance and the fields are volatile, so a value set on one
 * thread is seen on another. reset returns everything to an empty state without taking that lock.
 */
package com.valsavan.nokia.androidappsinstallationapp;

import com.google.android.gms.maps.model.LatLng;

public class MapState {
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * lazy-init check.
     */
    private static final MapState INSTANCE = new MapState();

    /**
     * Both positions stay null until set, and reset puts them back to null, so callers must check
     * before using them.
     */
    private LatLng location = null;
    private LatLng baseStationLocation = null;
    private volatile String udid;
    private volatile String qrCode;
    /**
     * pin starts as "" while udid and qrCode start as null. After reset, all three are "".
     */
    private volatile String pin = "";

    /**
     * Ints start at 0 and reset sets them to 0 again, so a 0 read here can mean either "not set
     * yet" or a real zero value.
     */
    private volatile int cellId;
    private volatile int pci;
    private volatile int earfcn;
    private volatile int distanceToBs;
    private volatile int measuredWallAngle;
    private volatile int instructedTiltAngle;

    private volatile boolean antennaTunable;
    private volatile boolean wallMount;
    private volatile boolean nonNokiaOdu;
    private volatile boolean nonNokiaIdu;
    private volatile boolean connected;
    private volatile boolean hasImsi;
    private volatile boolean dialogShown;

    /**
     * Private so that INSTANCE is the only object of this class.
     */
    private MapState() {
    }

    public static MapState getInstance() {
        return INSTANCE;
    }

    public synchronized String getUdid() {
        return udid;
    }

    public synchronized void setUdid(String udid) {this.udid = udid;}

    public synchronized String getQrCode() {return qrCode;}

    public synchronized void setQrCode(String qrCode) {this.qrCode = qrCode;}

    public synchronized String getPin() {return pin;}

    public synchronized void setPin(String pin) {this.pin = pin;}


    public synchronized int getCellId() {
        return cellId;
    }

    public synchronized void setCellId(int cellId) {this.cellId = cellId;}

    public synchronized void setPci(int pci) {
        this.pci = pci;
    }

    public synchronized void setEarfcn(int earfcn) {
        this.earfcn = earfcn;
    }

    public synchronized int getDistanceToBs() {
        return distanceToBs;
    }

    public synchronized void setDistanceToBs(int distanceToBs) {
        this.distanceToBs = distanceToBs;
    }

    public synchronized void setMeasuredWallAngle(int measuredWallAngle) {
        this.measuredWallAngle = measuredWallAngle;
    }

    public synchronized int getInstructedTiltAngle() {
        return instructedTiltAngle;
    }

    public synchronized void setInstructedTiltAngle(int instructedTiltAngle) {
        this.instructedTiltAngle = instructedTiltAngle;
    }

    public synchronized boolean isAntennaTunable() {
        return antennaTunable;
    }

    public synchronized void setAntennaTunable(boolean antennaTunable) {
        this.antennaTunable = antennaTunable;
    }

    public synchronized boolean isWallMount() {
        return wallMount;
    }

    public synchronized void setWallMount(boolean wallMount) {
        this.wallMount = wallMount;
    }

    public synchronized boolean isNonNokiaOdu() { return nonNokiaOdu; }

    public synchronized void setNonNokiaOdu(boolean nonNokiaOdu) {
        this.nonNokiaOdu = nonNokiaOdu;
    }

    public synchronized boolean isNonNokiaIdu() { return nonNokiaIdu; }

    public synchronized void setNonNokiaIdu(boolean nonNokiaIdu) {
        this.nonNokiaIdu = nonNokiaIdu;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public synchronized boolean hasImsi() {
        return hasImsi;
    }

    public synchronized void setHasImsi(boolean hasImsi) {
        this.hasImsi = hasImsi;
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

    public synchronized void setBaseStationLocation(LatLng baseStationLocation) { this.baseStationLocation = baseStationLocation; }

    public synchronized LatLng getBaseStationLocation() { return baseStationLocation; }

    /**
     * Clears in place rather than replacing the instance, so any code already holding
     * getInstance() sees the cleared values: positions go to null, strings to "", numbers to 0 and
     * flags to false.
     */
    public void reset() {
        location = null;
        baseStationLocation = null;
        udid = "";
        qrCode = "";
        pin = "";

        cellId = 0;
        pci = 0;
        earfcn = 0;
        distanceToBs = 0;
        measuredWallAngle = 0;
        instructedTiltAngle = 0;

        antennaTunable = false;
        wallMount = false;
        nonNokiaOdu = false;
        nonNokiaIdu = false;
        connected = false;
        hasImsi = false;
        dialogShown = false;
    }

}
