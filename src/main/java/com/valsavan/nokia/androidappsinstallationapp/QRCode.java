package com.valsavan.nokia.androidappsinstallationapp;

import com.valsavan.nokia.androidappsinstallationapp.util.AppLog;
import com.valsavan.nokia.androidappsinstallationapp.xdu.XduManager;

/**
 * Parsed contents of a scanned QR code.
 */
public class QRCode {

    private XduManager xduManager;

    private String udid;

    private String imsi;

    private String settingsId;

    private boolean nonNokiaIDU;

    private boolean nonNokiaODU;

    private boolean tunableAntenna;

    private boolean hasWallMount;

    /**
     * A value that XduManager accepts on its own is treated as a bare udid. The format string
     * inserts two backslashes, so splitting gives ["FMSO0001", "", inCode]: an empty imsi and the
     * udid in the third part.
     */
    public QRCode(String inCode) {
        xduManager = XduManager.getInstance();
        resetFields();
        if (xduManager.isValidUdid(inCode)) {
            AppLog.info("LTTH-I-QRCode", "Only udid qr Code");

            parseCode(String.format("%s\\\\%s", "FMSO0001", inCode));
        } else {
            AppLog.info("LTTH-I-QRCode", "Full qr Code");

            parseCode(inCode);
        }
        AppLog.debug("LTTH-I-QRCode", "QR Code: " + this.toString());
    }

    @Override
    public String toString() {
        return "QRCode{" +
                "xdu=" + xduManager +
                ", udid='" + udid + '\'' +
                ", imsi='" + imsi + '\'' +
                ", settingsId='" + settingsId + '\'' +
                ", nonNokiaIDU=" + nonNokiaIDU +
                ", nonNokiaODU=" + nonNokiaODU +
                ", tunableAntenna=" + tunableAntenna +
                ", hasWallMount=" + hasWallMount +
                '}';
    }

    /**
     * These defaults stay in place when parsing rejects the code, so the getters return empty
     * strings and false, never null.
     */
    private void resetFields() {
        udid = "";
        imsi = "";
        settingsId = "";
        nonNokiaIDU = false;
        nonNokiaODU = false;
        tunableAntenna = false;
        hasWallMount = false;
    }

    /**
     * Returns the settings ID associated with this QR.
     */
    public String getSettingsId() {
        return settingsId;
    }

    /**
     * Returns true if this QR represents FMSO settings.
     */
    public boolean hasFmsoSettings() {
        if (settingsId == null) {
            return false;
        }
        return settingsId.equals("FMSO0001");
    }

    /**
     * Accepts only three or more parts whose third part gives getDeviceType 0 and a status code
     * other than -1. Anything else leaves every field at its default.
     */
    private boolean isValidParts(String[] parts) {
        if (parts == null) return false;
        if (parts.length < 3) return false;
        String udid = parts[2]; //we suppose the udid is in the third part
        if(xduManager.getDeviceType(udid) != 0) return false;
        int statusCode = xduManager.getOduDeviceType(udid);
        if(statusCode == -1) return false;
        return true;
    }

    private void applyParts(String[] parts) {
        if (parts == null) return;
        settingsId = parts[0];
        imsi = parts[1];
        udid = parts[2];

        int statusCode = xduManager.getOduDeviceType(udid);

        // The fourth part is optional, and only the exact text NO-IDU sets the flag. Any parts
        // after it are ignored.
        if (parts.length >= 4 && parts[3].equals("NO-IDU")) {
            nonNokiaIDU = true;
        }
        // Status codes 3 and 5 are the only ones that leave nonNokiaODU false. Code 3 also marks a
        // tunable antenna and looks up the wall mount.
        if (statusCode != 3 && statusCode != 5) {
            nonNokiaODU = true;
        }
        if (statusCode == 3) {
            tunableAntenna = true;
            hasWallMount = xduManager.hasWallMountSupport(udid);
        }
        // An empty first part, as in a code that starts with a backslash, falls back to FMSO0001.
        if (settingsId == null || settingsId.equals("")) {
            settingsId = "FMSO0001";
        }
    }

    private void parseCode(String inCode) {
        //backslash is a special character inside a regex expr
        String[] parts = inCode.split("\\\\");
        if (!isValidParts(parts)) return;

        applyParts(parts);
    }

    public String getUdid() {
        return udid;
    }

    public boolean isNonNokiaIDU() {
        return nonNokiaIDU;
    }

    public boolean isNonNokiaODU() {
        return nonNokiaODU;
    }

    public boolean isTunableAntenna() {
        return tunableAntenna;
    }

    public boolean hasWallMount() {
        return hasWallMount;
    }

    public boolean hasImsi() {
        // A one-character imsi counts as absent.
        return imsi != null && imsi.length() > 1;
    }

    public boolean hasUdid() {
        return udid != null && !udid.equals("");
    }
}
