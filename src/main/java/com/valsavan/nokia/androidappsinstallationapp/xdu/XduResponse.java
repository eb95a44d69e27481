/*
 * Turns the key/value map returned by an XDU request into typed fields, then copies those fields
 * onto an XduData. The constructor reads each known key once. An absent key becomes "" for text
 * and -1 for numbers, except configApplyStatus, which becomes 0. XduManager checks getRetCode and
 * getConfigApplyStatus, then calls applyTo, which also passes the service telephone number to
 * ControllerApi.
 */
package com.valsavan.nokia.androidappsinstallationapp.xdu;


import com.valsavan.nokia.androidappsinstallationapp.ControllerApi;

import java.util.HashMap;

/**
 * Parses an XDU response map, using default values for missing numeric values.
 */
public class XduResponse {

    /**
     * The constructor overwrites every initializer below, so the defaults that take effect are the
     * ones chosen there.
     */
    private int retCode = 0;
    private String systemStateSummary = "";
    private String swVersion = "";
    private String baseSwVersion = "";
    private String udid = "";
    private String variantVersionName = "";
    private String serviceTel = "";
    private int badSignal = 0;
    private int ltthcFreq = 0;
    private int ltthcFreqId = 0;
    private int ltthcFreqIndex = 0;
    private int ltthcPci = 0;
    private int cellFreqId = 0;
    private int cellPci = 0;
    private int antennaHAngle = 0;
    private int antennaVAngle = 0;
    private int antennaMode = 0;
    private int cellId = 0;
    private int ltthcCellId = 0;
    private int rsrp = 0;
    private String rsrpDbm = "";
    private String apn = "";
    private String ip = "";
    private String oduType = "";
    private String tr069Status = "";
    private int configApplyStatus = 0;

    public XduResponse(HashMap<String, String> parameters) {
        // A missing or non-integer retCode gives -1. XduManager treats only 0 as a successful
        // request.
        retCode = isNumeric(getMapValue(parameters, "retCode"))
                ? Integer.parseInt(getMapValue(parameters, "retCode")) : -1;
        systemStateSummary = getMapValue(parameters, "system.stateSummary");
        udid = getMapValue(parameters, "device.udid");
        variantVersionName = getMapValue(parameters, "config.variantVersionName");
        serviceTel = getMapValue(parameters, "config.serviceTel");
        swVersion = getMapValue(parameters, "device.swVersion");
        baseSwVersion = getMapValue(parameters, "device.baseSWVersion");
        // Each numeric key is parsed twice, once by isNumeric and once here. "-85" parses to -85,
        // while "12.5" or "" fails and becomes -1, so a real value of -1 looks the same as a
        // missing one.
        badSignal = isNumeric(getMapValue(parameters, "cell.badSignal")) ? Integer.parseInt(getMapValue(parameters, "cell.badSignal")) : -1;
        ltthcFreq = isNumeric(getMapValue(parameters, "LTTHC.cellFreq")) ? Integer.parseInt(getMapValue(parameters, "LTTHC.cellFreq")) : -1;
        ltthcFreqId = isNumeric(getMapValue(parameters, "LTTHC.cellFreqId")) ? Integer.parseInt(getMapValue(parameters, "LTTHC.cellFreqId")) : -1;
        ltthcFreqIndex = isNumeric(getMapValue(parameters, "LTTHC.cellFreqIx")) ? Integer.parseInt(getMapValue(parameters, "LTTHC.cellFreqIx")) : -1;
        ltthcPci = isNumeric(getMapValue(parameters, "LTTHC.cellPci")) ? Integer.parseInt(getMapValue(parameters, "LTTHC.cellPci")) : -1;
        cellFreqId = isNumeric(getMapValue(parameters, "cell.FreqId")) ? Integer.parseInt(getMapValue(parameters, "cell.FreqId")) : -1;
        cellPci = isNumeric(getMapValue(parameters, "cell.PCI")) ? Integer.parseInt(getMapValue(parameters, "cell.PCI")) : -1;
        antennaHAngle = isNumeric(getMapValue(parameters, "antenna.hAngle")) ? Integer.parseInt(getMapValue(parameters, "antenna.hAngle")) : -1;
        antennaVAngle = isNumeric(getMapValue(parameters, "antenna.vAngle")) ? Integer.parseInt(getMapValue(parameters, "antenna.vAngle")) : -1;
        antennaMode = isNumeric(getMapValue(parameters, "antenna.Mode")) ? Integer.parseInt(getMapValue(parameters, "antenna.Mode")) : -1;
        // The id is parsed as an int, so a value outside the int range fails isNumeric and becomes
        // -1.
        cellId = isNumeric(getMapValue(parameters, "cell.Id")) ? Integer.parseInt(getMapValue(parameters, "cell.Id")) : -1;
        ltthcCellId = isNumeric(getMapValue(parameters, "LTTHC.cellId")) ? Integer.parseInt(getMapValue(parameters, "LTTHC.cellId")) : -1;
        rsrp = isNumeric(getMapValue(parameters, "cell.RSRP")) ? Integer.parseInt(getMapValue(parameters, "cell.RSRP")) : -1;
        rsrpDbm = getMapValue(parameters, "cell.RSRPdBm");
        apn = getMapValue(parameters, "config.apn");
        ip = getMapValue(parameters, "device.ip");
        oduType = getMapValue(parameters, "device.type");
        tr069Status = getMapValue(parameters, "device.tr069status");
        // A missing status defaults to 0, not -1. XduManager reads 0 as "not applied yet", so it
        // then sends any pending config package.
        configApplyStatus = isNumeric(getMapValue(parameters, "system.configApplyStatus")) ? Integer.parseInt(getMapValue(parameters, "system.configApplyStatus")) : 0;
    }

    public String getUdid() {
        return udid;
    }

    /**
     * Convenience method to test if a {@link String} is a numeric value.
     * @param str input string
     * @return boolean indicating if str can be parsed to a number, or not.
     */
    private boolean isNumeric(String str) {
        // Integer.parseInt throws NumberFormatException for null and for "", so both report false.
        try {
            Integer.parseInt(str);
        } catch(NumberFormatException e) {
            return false;
        }
        return true;
    }

    public int getRetCode() {
        return retCode;
    }

    public int getConfigApplyStatus() {
        return configApplyStatus;
    }

    /**
     * Private helper method which get a value for a key from a {@link HashMap}. Returns
     * the empty String if the requested key does not exist in the {@link HashMap}
     * @param hashMap map to read from
     * @param key key to look up
     * @return the value from the map, the empty String if the key does not exist
     */
    private String getMapValue(HashMap<String, String> hashMap, String key) {
        // A key that is present with a null value returns null, not "".
        if (hashMap.containsKey(key)) {
            return hashMap.get(key);
        } else {
            return "";
        }
    }

    /**
     * A null accumulator is ignored. Otherwise every XduData field is overwritten except cpeState,
     * iduFound, oduMeasurementsValid and serial, which XduManager sets.
     */
    public void applyTo(XduData accumulator) {
        if (accumulator == null) {
            return;
        }
        // For example, "200 - ok" is split at "-", trimmed to "200" and gives 200; an empty
        // summary gives -1.
        accumulator.oduState = XduManager.parseLeadingInt(systemStateSummary);
        accumulator.udid = udid;
        accumulator.badSignal = badSignal;
        accumulator.antennaFrequency = ltthcFreq;
        // LTTHC values fill the configured and antenna fields, while cell values fill the current
        // freqId, pci and cellId.
        accumulator.antennaFrequencyChannel = ltthcFreqIndex;
        accumulator.configuredFreqId = ltthcFreqId;
        accumulator.configuredPci = ltthcPci;
        accumulator.freqId = cellFreqId;
        accumulator.pci = cellPci;
        accumulator.antennaHAngle = antennaHAngle;
        accumulator.antennaVAngle = antennaVAngle;
        // Any positive mode, such as 1 or 2, means narrow beam; 0 and the -1 default do not.
        accumulator.antennaNarrowBeamMode = antennaMode > 0;
        accumulator.cellId = cellId;
        accumulator.configuredCellId = ltthcCellId;

        // We are in the wrong cell if the current cell differs from the configured one
        if (accumulator.cellId != accumulator.configuredCellId) {
            // Both ids default to -1, so a reply missing both still reports the right cell. A
            // reply with only one of them reports the wrong cell.
            accumulator.oduStateWrongCell = true;
        } else {
            accumulator.oduStateWrongCell = false;
        }

        accumulator.rsrp = rsrp;
        accumulator.rsrpDbm = rsrpDbm;
        accumulator.oduVariant = variantVersionName;
        accumulator.apn = apn;
        accumulator.ip = ip;
        accumulator.oduType = oduType;
        accumulator.oduVersion = swVersion;
        accumulator.oduBaseVersion = baseSwVersion;
        // Only the empty string is replaced, so a missing device.baseSWVersion shows as "N/A".
        if (accumulator.oduBaseVersion.equals("")) {
            accumulator.oduBaseVersion = "N/A";
        }
        // Pass the Service Tel. num. received from the Xdu on
        ControllerApi.getInstance(null).setServiceTel(null, serviceTel);
        accumulator.oduTr069status = tr069Status;
        // XduManager reads this field after readXduData returns, to choose cpeState 4 or 0.
        accumulator.oduConfigStatus = configApplyStatus;
    }
}
