/*
 * Java wrapper over a native library for talking to the idu and odu units and for answering udid
 * lookups. Text commands go to the native request functions. Their replies come back as
 * newline-separated "key:value" text, which parseResponse turns into a map; retCode is one of its
 * keys. Loop requests carry a ticket number, which stopReqLoop uses to end them. The remaining
 * methods pass their arguments straight through to a native function and return its value.
 */
package com.valsavan.nokia.androidappsinstallationapp.xdu;

import com.valsavan.nokia.androidappsinstallationapp.util.AppLog;

import java.util.HashMap;

public class XDUapi {

    static {
        // The library loads once, when the class is first initialised. If it cannot be found,
        // class loading fails with an UnsatisfiedLinkError.
        System.loadLibrary("xdu");
    }

    /*
     * native interface functions
     */
    private native int iduPing();

    private native int oduPingDirect();

    private native String oduReqGeneric(String command);

    /**
     * The ticket number identifies the looped request, so that oduReqLoopStop can end it later.
     */
    private native String oduReqLoop(String command, int ticketNumber);

    private native void oduReqLoopStop(int ticketNumber);

    private native String udidGetSerial(String udid);

    private native int udidGetOduDeviceType(String udid);

    private native int udidGetDeviceType(String udid, String serialNumber);

    private native boolean udidSupportsFrequency(String udid, float frequency);

    private native int udidOduGetAntennaTuningAngle(String udid);

    private native int udidOduGetAntennaTuningAngleWithTilt(String udid);

    private native int udidGetMaxDistanceForTunableInMeters(String udid);

    private native int supportsWallMount(String udid);

    private native int oduReqWithData(String cmd, byte[] data);

    /*
     * API functions
     */
    public int setTempApn(String arg) {
        AppLog.info("LTTH-I-XduApi", "in xduApiOduSetTempApn");
        // The argument is appended after one space to form the command text. The reply's retCode
        // is returned, or -1 when that code is missing or not an integer.
        return getRetCode(runGenericCommand("setTempAPN " + arg));
    }

    public int setTempSimPin(String arg) {
        AppLog.info("LTTH-I-XduApi", "in xduApiOduSetTempSimPin");
        return getRetCode(runGenericCommand("setTempSIMPIN " + arg));
    }

    public XduResponse getFastState() {
        AppLog.info("LTTH-I-XduApi", "in xduApiOduGetStateFast");
        HashMap<String, String> map = runGenericCommand("getStateFast");
        AppLog.info("LTTH-I-XduApi", "xduApiOduGetStateFast map " + map.toString());
        // parseResponse returns a map in every case, so the toString call in the log line above
        // and this wrapping never see null.
        return new XduResponse(map);
    }

    public XduResponse getState() {
        AppLog.info("LTTH-I-XduApi", "in xduApiOduGetState");
        HashMap<String, String> map = runGenericCommand("getState");
        AppLog.info("LTTH-I-XduApi", "xduApiOduGetState map " + map.toString());
        return new XduResponse(map);
    }

    public HashMap<String, String> getFullState() {
        AppLog.info("LTTH-I-XduApi", "in xduApiOduGetStateFull");
        // Sends the same getState command as getState but returns the raw parsed map instead of
        // wrapping it.
        HashMap<String, String> map = runGenericCommand("getState");
        AppLog.info("LTTH-I-XduApi", "xduApiOduGetStateFull map " + map.toString());
        return map;
    }

    public HashMap<String, String> getSignalStateWithParam(int ticketNumber, int param) {
        AppLog.info("LTTH-I-XduApi", "in xduApiOduGetSignalState with parameter " + param);
        // The parameter is added to the command after a space, e.g. param 2 sends "getSignalState
        // 2".
        HashMap<String, String> map = runLoopCommand("getSignalState " + param, ticketNumber);
        AppLog.info("LTTH-I-XduApi", "xduApiOduGetSignalState map " + map.toString());
        return map;
    }

    /**
     * Pass the same ticket number that was given to the loop request you want to end.
     */
    public void stopReqLoop(int ticketNumber) {
        AppLog.info("LTTH-I-XduApi", "in xduApiOduReqLoopStop with parameter " + ticketNumber);
        oduReqLoopStop(ticketNumber);
    }

    public HashMap<String, String> getSignalState(int ticketNumber) {
        AppLog.info("LTTH-I-XduApi", "in xduApiOduGetSignalState");
        HashMap<String, String> map = runLoopCommand("getSignalState", ticketNumber);
        AppLog.info("LTTH-I-XduApi", "xduApiOduGetSignalState map " + map.toString());
        return map;
    }

    public int pingIdu() {
        return iduPing();
    }

    public int pingOduDirect() {
        return oduPingDirect();
    }

    private HashMap<String, String> runGenericCommand(String command) {
        return parseResponse(oduReqGeneric(command));
    }

    private HashMap<String, String> runLoopCommand(String command, int ticketNumber) {
        return parseResponse(oduReqLoop(command, ticketNumber));
    }

    // Parses "key:value" lines; a null response yields retCode -1
    private HashMap<String, String> parseResponse(String string) {
        HashMap<String, String> map = new HashMap<String, String>();

        if (string == null) {
            map.put("retCode", "-1");
            return map;
        }

        // Example: "retCode:0\nname:a:b" gives retCode mapped to "0" and name to "a:b", because
        // only the key plus its first colon is stripped.
        String lines[] = string.split("\n");
        for (String s : lines) {
            String subsplit[] = s.split(":");
            // A line with no colon, or one that ends right after its key, such as "busy" or
            // "busy:", maps the key to an empty string. String.split drops trailing empty pieces.
            if (subsplit.length == 1) {
                map.put(subsplit[0], "");
            } else {
                map.put(subsplit[0], s.replace(subsplit[0] + ":", ""));
            }
        }
        return map;
    }

    public String getUdidSerial(String udid) {
        AppLog.info("LTTH-I-XduApi", "in callUdidGetSerial with arg " + udid);
        return udidGetSerial(udid);
    }

    public int getOduDeviceType(String udid) {
        return udidGetOduDeviceType(udid);
    }

    public int getDeviceType(String udid, String serialNumber) {
        return udidGetDeviceType(udid, serialNumber);
    }

    public boolean hasWallMountSupport(String udid) {
        // Any nonzero native result counts as support.
        return (supportsWallMount(udid) != 0);
    }

    public boolean supportsFrequency(String udid, float frequency) {
        return udidSupportsFrequency(udid, frequency);
    }

    public int getAntennaTuningAngle(String udid) {
        return udidOduGetAntennaTuningAngle(udid);
    }

    public int getAntennaTuningAngleWithTilt(String udid) {
        return udidOduGetAntennaTuningAngleWithTilt(udid);
    }

    public int getMaxTunableDistance(String udid) {
        return udidGetMaxDistanceForTunableInMeters(udid);
    }

    public int sendOduRequestWithData(String cmd, byte[] data) {
        AppLog.debug("LTTH-I-XduApi", "in callOduReqWithData with cmd " + cmd);
        return oduReqWithData(cmd, data);
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well, so a missing value returns
     * false here.
     */
    private boolean isInteger(String str) {
        try {
            Integer.parseInt(str);
            return true;
        } catch( NumberFormatException e ) {
            return false;
        }
    }

    private int getRetCode(HashMap<String, String> map) {
        // A retCode that is absent or not an integer, such as "ok", turns into -1, the same code
        // used for a null native reply.
        return isInteger(map.get("retCode"))?Integer.parseInt(map.get("retCode")): -1;
    }
}
