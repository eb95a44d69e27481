package com.valsavan.nokia.androidappsinstallationapp.xdu;

import android.content.Context;
import android.system.OsConstants;
import android.util.Base64;

import com.valsavan.nokia.androidappsinstallationapp.MapState;
import com.valsavan.nokia.androidappsinstallationapp.R;
import com.valsavan.nokia.androidappsinstallationapp.util.AppLog;

import java.util.HashMap;

/**
 * Singleton class encapsulating all XDU related tasks.
 */
public class XduManager {

    private static final String SUBSYSTEM = "LTTH-I-XduComm";

    /**
     * Created when the class loads; every caller shares this one instance and its pending APN, PIN
     * and config package.
     */
    private static final XduManager instance = new XduManager();

    private XduData xduData = null;

    /**
     * Setters write these from other threads, and each refresh reads them. volatile makes each new
     * value visible to the refreshing thread.
     */
    private volatile int mode = 0;
    private volatile String pendingApnConfig = "";
    private volatile String pendingDeviceConfig = "";

    /**
     * Read and written only through the synchronized accessors below.
     */
    private byte[] configPackage = null;

    private volatile boolean refreshSuccessful = false;

    private volatile boolean connectedToXdu = false;
    /**
     * When set, the next refreshXduState does not publish its result. That refresh and resetFlags
     * both clear it.
     */
    private volatile boolean skipNextUpdate = false;

    private XDUapi xduApi = new XDUapi();

    /**
     * code is a message code of its own, not a cpeState value; getErrorForCode maps one to the
     * other.
     */
    public class StateMessage {
        public String text = "";
        public int code = 0;

        public StateMessage() {
            this.text = "";
            this.code = 0;
        }

        public StateMessage(String text, int code) {
            this.text = text;
            this.code = code;
        }
    }

    /**
     * The default data has cpeState -1, so getErrorForData reports "not connected" until the first
     * refresh publishes.
     */
    private XduManager() {
    	xduData = createDefaultXduData();
    }

    public static XduManager getInstance() {
        return instance;
    }

    /**
     * Contacts the XDU for its updated data.
     * @param resultAccumulator result which will contain the response data
     * @return if the XDU state was read successfully
     */
    public boolean readXduData(XduData resultAccumulator) {

        // Preset to -1 so a failed read leaves -1 rather than an earlier value. A successful
        // applyTo overwrites both.
        resultAccumulator.pci = -1;
        resultAccumulator.freqId = -1;

        // Read once so that the request choice and oduMeasurementsValid agree even if setMode runs
        // meanwhile.
        int currentMode = mode;
        XduResponse stateResponse = null;
        // Mode 0 sends one fast-state request. Any other mode sends the full state request and
        // retries it once on a nonzero return code.
        if (currentMode == 0) {
            stateResponse = xduApi.getFastState();
        } else {
            stateResponse = xduApi.getState();
            if (stateResponse.getRetCode() != 0) {
                stateResponse = xduApi.getState();
            }
        }

        if (stateResponse.getRetCode() == 0) {
            resultAccumulator.iduFound = 1;
            // True only when mode is above 0.
            resultAccumulator.oduMeasurementsValid = currentMode > 0; // FAST mode doesn't get meas

            stateResponse.applyTo(resultAccumulator);

            // An empty or missing udid gives an empty serial without calling the API.
            resultAccumulator.serial = getUdidSerial(stateResponse.getUdid());

            // Check if there are pending configuration commands and send them to the ODU.
            String apn = pendingApnConfig;
            // Each pending value is sent once, at the first successful read after it was set.
            if (apn != null && !apn.equals("")) {
                applyPendingApn(apn);
                pendingApnConfig = null;
            }

            String sim = pendingDeviceConfig;
            if (sim != null && !sim.equals("")) {
                applyPendingSimPin(sim);
                pendingDeviceConfig = null;
            }

            // Check if there is a config package available
            byte[] configPackageCopy = getConfigPackage();

            // The reference is read once through the synchronized getter, so a concurrent
            // setConfigPackage cannot swap the package between the status check and the send.
            if (configPackageCopy != null) {
                AppLog.debug(SUBSYSTEM, "Config data found");

                // Config has been found, check if it has already been applied by the ODU
                int statusCode = stateResponse.getConfigApplyStatus();
                AppLog.debug(SUBSYSTEM, "Config Apply Status = " + statusCode);

                // Status 1 discards the package, a negative status keeps it, and 0 sends it; any
                // other positive status leaves it untouched. A response without a numeric
                // configApplyStatus reads as 0 and so triggers a send.
                if (statusCode == 1) {
                    // Config has been applied successfully by the ODU, discard config
                    AppLog.debug(SUBSYSTEM, "Config already applied. Discarding config package");
                    setConfigPackage(null);

                } else if (statusCode < 0) {
                    // Error when checking if config has been applied, do nothing
                    AppLog.error(SUBSYSTEM, "Config apply status error: " + statusCode);

                } else if (statusCode == 0) {
                    // Config has not been applied yet, the ODU can receive a config package

                    AppLog.debug(SUBSYSTEM, "ODU is ready to receive config package");

                    // ODU is ready to receive a new configuration file so send it to it
                    int setConfigStatusCode = sendConfigBytes(Base64.encode(configPackageCopy, Base64.DEFAULT));

                    // The package went out Base64-encoded with DEFAULT flags, which wraps lines: 3
                    // bytes become 4 characters plus a line break. On a nonzero code the package
                    // is kept and sent again at the next read that reports status 0.
                    if (setConfigStatusCode == 0) {
                        // Config transferred correctly
                        AppLog.debug(SUBSYSTEM, "Configuration file transferred successfully to ODU");
                        setConfigPackage(null);
                    } else {
                        // Transferring of config package to ODU failed
                        AppLog.error(SUBSYSTEM, "Error setting the config Data to ODU: " + setConfigStatusCode);
                    }
                }

            }

            // Got back valid response, so connection was successful
            return true;

        } else {
            // Cleared here as well as at the end of refreshXduState, so isRefreshSuccessful turns
            // false as soon as a state read fails.
            refreshSuccessful = false;

            // The direct ping separates a refused port from no reply. ECONNREFUSED sets oduState
            // 0, which getNotReadyStateMessage reports as still starting up.
            int presult = xduApi.pingOduDirect();
            if (presult == OsConstants.ECONNREFUSED) {
                resultAccumulator.oduState = 0;
            }

            // Any failed ping drops the connection flag, so the next refresh goes through the
            // reconnect pings.
            if (presult != 0) {
                connectedToXdu = false;
            }

            // Got no valid response =>  communication failed
            return false;
        }
    }

    /**
     * Refreshes the XDU state (if possible).
     * @param wifiConnected wifi is connected to the XDU
     * @param wifiIsTheActiveConnection wifi is the active connection
     * @return if refreshing the XDU state was successful
     */
    public boolean refreshXduState(boolean wifiConnected, boolean wifiIsTheActiveConnection) {

        AppLog.info(SUBSYSTEM, "In refresh xdu state with connected to wifi = " + wifiConnected +
                " and wifiIsTheActiveConnection = " + wifiIsTheActiveConnection);

        // cpeState starts as 3 without wifi, 5 when wifi is not the active connection, and -1
        // otherwise.
        XduData accumulator = createXduData(wifiConnected, wifiIsTheActiveConnection);

        // Without usable wifi no ping is tried. The flags are reset so that the next refresh
        // starts with the reconnect pings, and the data is still published so the reason can be
        // shown.
        if (accumulator.cpeState == 3
                || accumulator.cpeState == 5) {
            // no wifi, or wifi is not the active connection
            resetFlags();
            refreshSuccessful = false;
            setXduData(accumulator);
            return false;
        }

        boolean connectionJustEstablished = false;

        // Reconnect order: ping the IDU, retry it once, then ping the ODU directly if the IDU
        // stays silent.
        if (!connectedToXdu) {
            AppLog.info(SUBSYSTEM, "Not connected to xdu branch");
            // we have no Conn to XDU

            // let's try to reconnect, pinging the Idu first
            int idu_presult = xduApi.pingIdu();

            // Checked after each blocking ping. An interrupted refresh returns without publishing
            // data or changing refreshSuccessful.
            if (Thread.currentThread().isInterrupted()) {
                return false;
            }

            if (idu_presult != 0) {
                idu_presult = xduApi.pingIdu();
            }

            if (Thread.currentThread().isInterrupted()) {
                return false;
            }

            if (idu_presult == 0) {
                // got OK from Idu
                accumulator.iduFound = 1;
                connectionJustEstablished = true;
                connectedToXdu = true;
            } else {
                // No IDU found, try the ODU directly
                int presult = xduApi.pingOduDirect();

                if (Thread.currentThread().isInterrupted()) {
                    return false;
                }

                // Unlike an IDU reply, a direct ODU reply does not set connectedToXdu, so the next
                // refresh pings again before reading.
                if (presult == 0) {
                    // Success!
                    accumulator.iduFound = 1;
                    connectionJustEstablished = true;
                } else {
                    // not connected to correct XDU yet
                    if (presult == OsConstants.ECONNREFUSED || idu_presult == OsConstants.ECONNREFUSED) {
                        // a port refused the connection
                        accumulator.cpeState = 2;
                        // cpeState ends as 2 only when both pings were refused. One refusal, or
                        // none, gives cpeState 1 with iduFound -1.
                        if ((idu_presult == OsConstants.ECONNREFUSED) && (presult == OsConstants.ECONNREFUSED)) {
                            accumulator.iduFound = 1;
                        } else {
                            // only one of the ports refused our connection
                            accumulator.iduFound = -1;
                            accumulator.cpeState = 1;
                        }
                    } else {
                        accumulator.cpeState = 1;
                        accumulator.iduFound = -1;
                    }
                }
            }
        }

        //
		// If we have an established connection, get the state.
		//
        if (Thread.currentThread().isInterrupted()) {
            AppLog.debug(SUBSYSTEM, "Thread was interrupted");
            return false;
        }

        boolean success = true;
        // Without a connection the accumulator keeps the cpeState set above, and the refresh
        // counts as failed.
        if (connectedToXdu || connectionJustEstablished) {
            AppLog.info(SUBSYSTEM, "Connected to xdu or reconnected");
            success = readXduData(accumulator);
            if (success) {
                // A negative config apply status gives cpeState 4, and any other successful read
                // gives cpeState 0. On a failed read cpeState keeps its earlier value, which is -1
                // after a fresh reconnect.
                if (accumulator.oduConfigStatus < 0) {
                    accumulator.cpeState = 4;
                } else {
                    accumulator.cpeState = 0;
                }
            }
        } else {
            success = false;
        }

        // Publishing is skipped exactly once, and refreshSuccessful is still updated.
        if (skipNextUpdate) {
            skipNextUpdate = false;
        } else {
            // set if connection failed
            AppLog.debug(SUBSYSTEM, "xdu data: " + accumulator.toString());
            setXduData(accumulator);
        }
        refreshSuccessful = success;
        return success;
    }

    /**
     * Parses a state summary string to a number. The state summary string starts with
     * a number followed by a dash followed by more text.
     * @param stateSummary the state summary string
     * @return number extracted from that string
     */
    public static int parseLeadingInt(String stateSummary) {
        // -1 is returned for null, empty or non-numeric input.
        int result = -1; // overwrite with any state code received from xdu

        if (stateSummary != null && !stateSummary.equals("")) {
            // Splits on dashes, keeps the first part and drops all whitespace. "200 - OK" gives
            // "200 " and then 200, and "1 2-x" gives 12. A leading minus leaves an empty first
            // part, so "-5-x" gives -1.
            String[] parts = stateSummary.split("-");
            String numeric = parts[0].replaceAll("\\s+","");
            try {
                result = Integer.parseInt(numeric);
            } catch (NumberFormatException ignored) {
                // Valid answers contain integer values, ignore this exception as
                // it means a non valid reply was received
            }
        }
        return result;
    }

    /**
     * Sends a call to the XDU requesting the signal state of a running signal loop.
     * @param ticketNumber handle of the signal loop
     * @param param parameter of the request, may be null
     */
    public HashMap<String, String> getSignalState(int ticketNumber, Integer param) {
        // A null parameter selects the call without a parameter.
        if (param == null) {
            return xduApi.getSignalState(ticketNumber);
        } else {
            return xduApi.getSignalStateWithParam(ticketNumber, param);
        }
    }

    /**
     * Stops the signal loop and releases its handle.
     * @param ticketNumber handle of the signal loop
     */
    public void stopSignalLoop(int ticketNumber) {
        xduApi.stopReqLoop(ticketNumber);
    }

    /**
     * Gives the serial number of the ODU with the given udid.
     * @param udid udid of the ODU
     * @return serial number
     */
    public String getUdidSerial(String udid) {
        String result = "";
        // A null or empty udid returns "" without calling the API.
        if (udid != null && !udid.equals("")) {
        	result = xduApi.getUdidSerial(udid);
        }
        return result;
    }

    /**
     * Passes the udid to the XDU API.
     * @param udid udid of the ODU
     * @return if the udid is a valid bare udid
     */
    public boolean isValidUdid(String udid) {
        // True only when getDeviceType returns 0 and getOduDeviceType does not return -1 for the
        // same udid.
        return xduApi.getDeviceType(udid, "") == 0
                && xduApi.getOduDeviceType(udid) != -1;
    }

    /**
     * Passes the udid to the XDU API.
     * @param udid udid of the ODU
     * @return refined integer value for that property
     */
    public int getDeviceType(String udid) {
        return xduApi.getDeviceType(udid, "");
    }

    /**
     * Passes the udid to the XDU API.
     * @param udid udid of the ODU
     * @return parsed numeric value
     */
    public int getOduDeviceType(String udid) {
        return xduApi.getOduDeviceType(udid);
    }

    /**
     * Passes the udid to the XDU API.
     * @param udid udid of the ODU
     * @return if the value can be used for refinement
     */
    public boolean hasWallMountSupport(String udid) {
        return xduApi.hasWallMountSupport(udid);
    }

    /**
     * Passes the udid to the XDU API.
     * @param udid udid of the ODU
     * @param frequency frequency value to be supported
     * @return result of the XDU API call
     */
    public boolean supportsFrequency(String udid, float frequency) {
        return xduApi.supportsFrequency(udid, frequency);
    }

    /**
     * Passes the udid to the XDU API.
     * @param udid udid of the ODU
     * @return parsed numeric value
     */
    public int getAntennaTuningAngle(String udid) {
        return xduApi.getAntennaTuningAngle(udid);
    }

    /**
     * Passes the udid to the XDU API.
     * @param udid udid of the ODU
     * @return numeric value for that property
     */
    public int getAntennaTuningAngleWithTilt(String udid) {
        return xduApi.getAntennaTuningAngleWithTilt(udid);
    }

    /**
     * Passes the udid to the XDU API.
     * @param udid udid of the ODU
     * @return refined integer value for that property
     */
    public int getMaxTunableDistance(String udid) {
        return xduApi.getMaxTunableDistance(udid);
    }

    /**
     * Sends a call to the XDU requesting to set the APN.
     * @param apnValue APN to be set
     */
    private void applyPendingApn(String apnValue) {
        xduApi.setTempApn(apnValue);
    }

    /**
     * Sends a call to the XDU requesting to set the PIN.
     * @param simPin PIN to be set
     */
    private void applyPendingSimPin(String simPin) {
        xduApi.setTempSimPin(simPin);
    }

    /**
     * Sends a call to the XDU requesting to set the configuration.
     * @param configData configuration bytes
     */
    private int sendConfigBytes(byte[] configData) {
        return xduApi.sendOduRequestWithData("setConfig", configData);
    }

    /**
     * Default initializer for xdu data.
     * @return stub container
     */
    private XduData createDefaultXduData() {
    	// Fields not set here keep the Java defaults 0, false or null.
    	XduData result = new XduData();
        result.oduState = -1;
        result.cpeState = -1;
    	return result;
    }

    /**
     * Default initializer for xdu data.
     * @return default container
     */
    private XduData createXduData(boolean wifiConnected, boolean wifiIsTheActiveConnection) {
        XduData result = new XduData();
        result.oduState = -1;
        // wifiConnected is checked first, so false always yields 3 whatever the second flag says.
        if (!wifiConnected) {
            AppLog.debug(SUBSYSTEM, "In no wifi case of create XDU data");
            result.cpeState = 3;
        } else if (wifiConnected && !wifiIsTheActiveConnection) {
            AppLog.debug(SUBSYSTEM, "In wifi not the active connection case of create XDU data");
            result.cpeState = 5;
        } else {
            // Stays -1 until the ping and read steps in refreshXduState set a final value.
            result.cpeState = -1;
        }
    	return result;
    }

    /**
     * Resets intermediate state flags
     */
    private void resetFlags() {
        // Dropping connectedToXdu forces the reconnect pings on the next refresh.
        connectedToXdu = false;
        skipNextUpdate = false;
    }

    /**
     * Converts a CPE state code into a state message.
     * @param ctx application context
     * @param code CPE state code
     * @return container with error message
     */
    public StateMessage getErrorForCode(Context ctx, int code) {
        StateMessage result = new StateMessage();
        // Maps a cpeState to a message code. cpeState 0 gives code 10 with empty text, the same as
        // the OK result of getNotReadyStateMessage. Unlisted values get code 3 and the generic
        // text.
        switch (code) {
            case -1: // CPE not connected
                result.code = 4;
                result.text = ctx.getResources().getString(R.string.err_state_cpe_not_connected);
                break;
            case 1: // no FastMile device
                result.code = 1;
                result.text = ctx.getResources().getString(R.string.err_state_no_fastmile_device);
                break;
            case 3: // no wifi
                result.code = 2;
                // The no-wifi text variant depends on MapState.isNonNokiaIdu().
                if (MapState.getInstance().isNonNokiaIdu()) {
                    result.text = ctx.getResources().getString(R.string.err_state_no_wifi_non_nokia_idu);
                } else {
                    result.text = ctx.getResources().getString(R.string.err_state_no_wifi_nokia_idu);
                }
                break;
            case 5: // wifi is not the active connection
                result.code = 11;
                result.text = ctx.getResources().getString(R.string.err_state_wifi_not_the_active_connection);
                break;
            case 2: // still starting up
                result.code = 3;
                result.text = ctx.getResources().getString(R.string.err_state_still_starting_up);
                break;
            case 4: // config rejected
                result.code = 5;
                result.text = ctx.getResources().getString(R.string.err_state_rejected_config);
                break;
            case 0: // OK
                result.code = 10;
                result.text = "";
                break;
            default:
                result.code = 3;
                result.text = ctx.getResources().getString(R.string.err_state_generic);
                break;
        }
        return result;
    }

    /**
     * Converts an xdu data set to a set of detailed state messages.
     * @param ctx application context
     * @param data xdu data
     * @return container with error message
     */
    public StateMessage getErrorForData(Context ctx, XduData data) {
        // A null data set is reported like cpeState -1.
        return data == null ? getErrorForCode(ctx, -1) : getErrorForCode(ctx, data.cpeState);
    }

    /**
     * Converts an ODU state to a string
     * @param ctx application context
     * @param code ODU status code
     * @return string representation
     */
    public String getAntennaStateText(Context ctx, int code) {
        // Unlisted codes fall back to the generic antenna text.
        switch (code) {
            case 118:
                return ctx.getResources().getString(R.string.antenna_state_waiting_ltthc_measurement);
            case 116:
                return ctx.getResources().getString(R.string.antenna_state_waiting_lte_to_assigned_cell);
            case 110:
                return ctx.getResources().getString(R.string.antenna_state_adjusting);
            case 117:
                return ctx.getResources().getString(R.string.antenna_state_setup_done);
            case 111:
                return ctx.getResources().getString(R.string.antenna_state_waiting_lte);
            case 113:
                return ctx.getResources().getString(R.string.antenna_state_setting_direction);
            case 114:
                return ctx.getResources().getString(R.string.antenna_state_setting_direction_in_error);
            case 115:
                return ctx.getResources().getString(R.string.antenna_state_waiting_lte_in_error);
            case 112:
                return ctx.getResources().getString(R.string.antenna_state_getting_assigned_cell);
            case 119:
                return ctx.getResources().getString(R.string.antenna_state_waiting_sw_update);
            case 120:
                return ctx.getResources().getString(R.string.antenna_state_waiting_sw_update_activation);
            case 121:
                return ctx.getResources().getString(R.string.antenna_state_resetting_to_factory_settings);
            case 100:
                // Starting up
                return ctx.getResources().getString(R.string.antenna_state_starting_up);
            default:
                return ctx.getResources().getString(R.string.antenna_state_generic);
        }
    }


    /**
     * Resolves a xdu data set into a set of detailed state messages.
     * @param ctx application context
     * @param data xdu data
     * @return container with error message
     */
    public StateMessage getNotReadyStateMessage(Context ctx, XduData data) {
        // data must not be null here, unlike in getErrorForData. Any cpeState other than 0 returns
        // the connection message before oduState is looked at.
        if (data.cpeState != 0) {
            // The Antenna state is not ready because the connection was not OK
            return getErrorForData(ctx, data);
        }
        int oduState = data.oduState;
        // Order matters: 200 is checked first, then 0 and below, then the listed codes. The
        // default branch only sees what is left.
        if (isOk(oduState)) {
            return new StateMessage("", 10);
        }
        if (isNoResponse(oduState)) {
            // oduState 0 gets the still-starting-up message. Negative values, such as -1 from an
            // unparseable summary, get the not-connected message.
            if (oduState == 0) {
                return getErrorForCode(ctx, 2);
            } else {
                return getErrorForCode(ctx, -1);
            }
        }
        AppLog.info(SUBSYSTEM, "Before switch of getNotReadyStateTxt with odu state " + oduState);
        switch (oduState) {

            // 121 is caught here, so it gets the resetting message with code 9 instead of the
            // antenna text for 121.
            case 121:
                return new StateMessage(ctx.getResources().getString(R.string.odu_not_ready_resetting), 9);

            case 311:
            case 352:
                return new StateMessage(ctx.getResources().getString(R.string.odu_not_ready_no_lte_connection), 6);

            case 312:
                return new StateMessage(ctx.getResources().getString(R.string.odu_not_ready_wrong_cell), 3);

            case 320:
                return new StateMessage(ctx.getResources().getString(R.string.odu_not_ready_controller_error), 3);

            case 321:
                return new StateMessage(ctx.getResources().getString(R.string.odu_not_ready_not_registered), 5);

            case 322:
                return new StateMessage(ctx.getResources().getString(R.string.odu_not_ready_could_not_connect_to_controller),
                        6);

            case 323:
                return new StateMessage(ctx.getResources().getString(R.string.odu_not_ready_bad_lte_signal), 6);

            case 330:
            case 363:
                return new StateMessage(ctx.getResources().getString(R.string.odu_not_ready_sim_error), 7);

            case 331:
            case 361:
                return new StateMessage(ctx.getResources().getString(R.string.odu_not_ready_no_sim), 7);

            case 332:
            case 362:
                return new StateMessage(ctx.getResources().getString(R.string.odu_not_ready_invalid_pin), 8);

            case 333:
                return new StateMessage(ctx.getResources().getString(R.string.odu_not_ready_waiting_sim), 3);

            case 340:
            case 341:
                return new StateMessage(ctx.getResources().getString(R.string.odu_not_ready_startup_failed), 3);

            case 351:
                return new StateMessage(ctx.getResources().getString(R.string.odu_not_ready_could_not_connect_to_bs), 6);

            case 364:
                return new StateMessage(ctx.getResources().getString(R.string.odu_not_ready_config_error), 3);

            default:
                // 100 to 199 show the antenna state text with code 9; 150, for example, gives the
                // generic antenna text. Anything else, such as 250, gets the generic not-ready
                // text with the number appended and code 3.
                if (isPreparingState(oduState)) {
                    return new StateMessage(getAntennaStateText(ctx, oduState), 9);
                }
                return new StateMessage(ctx.getResources().getString(R.string.odu_not_ready_generic) + " " + oduState,
                        3);
        }
    }

    /**
     * Requests the full state from the XDU.
     * @return mapped contents
     */
    public HashMap<String, String> getAllValues() {
		return xduApi.getFullState();
    }

    public int getMode() {
        return mode;
    }

    /**
     * Defines the communication mode with the XDU; 0 uses the fast state request.
     * @param mode communication mode
     */
    public void setMode(int mode) {
        // Read once at the start of each readXduData, so a change takes effect from the next read.
        this.mode = mode;
    }

    /**
     * Sets an APN to the XDU at the next connection refresh.
     * @param pendingApnConfig APN to be set
     */
    public void setPendingApnConfig(String pendingApnConfig) {
        // A non-empty value is sent at the next successful read; null or "" cancels it.
        this.pendingApnConfig = pendingApnConfig;
    }

    /**
     * Sets a PIN to the XDU at the next connection refresh.
     * @param pendingDeviceConfig PIN to be set
     */
    public void setPendingDeviceConfig(String pendingDeviceConfig) {
        this.pendingDeviceConfig = pendingDeviceConfig;
    }

    /**
     * Sets a configuration to the XDU at the next connection refresh.
     * @param configPackage configuration bytes
     */
    public synchronized void setConfigPackage(byte[] configPackage) {
        // readXduData sets it back to null once the ODU reports the config applied or accepts the
        // transfer.
        this.configPackage = configPackage;
    }

    private synchronized byte[] getConfigPackage() {
        return configPackage;
    }

    /**
     * Returns a flag if the last connection refresh was successful.
     * @return refresh completion status
     */
    public boolean isRefreshSuccessful() {
        return refreshSuccessful;
    }

    /**
     * Each refresh fills a new object before publishing it here, so readers get a complete data
     * set.
     */
    public synchronized XduData getXduData() {
        return xduData;
    }

    public synchronized void setXduData(XduData xduData) {
        this.xduData = xduData;
    }

    /**
     * Convenience method for {@link #getOduDeviceType(String)} == 3.
     * @param udid udid of the ODU
     * @return {@code true} if the ODU device type is 3 (tunable antenna), {@code false} otherwise
     */
    public boolean isTunableAntenna(String udid) {
        boolean result = false;
        // A null udid returns false without calling the API.
        if (udid == null) {
            return false;
        }
        if (getOduDeviceType(udid) == 3) {
            result = true;
        }
        return result;
    }

    /**
     * State code indicates no major operational error.
     * @param stateCode discriminator
     * @return flag
     */
    public boolean isOk(int stateCode) {
        return stateCode == 200;
    }

    /**
     * State code indicates that the ODU is in preparation.
     * @param stateCode discriminator
     * @return flag
     */
    public boolean isPreparingState(int stateCode) {
        // Covers 100 to 199. 200 is isOk, and 300 and above is isOduError.
        return stateCode >= 100 && stateCode < 200;
    }

    /**
     * State code indicates an ODU error.
     * @param stateCode discriminator
     * @return flag
     */
    public boolean isOduError(int stateCode) {
        return stateCode >= 300;
    }

    /**
     * State code indicates no response from the ODU.
     * @param stateCode discriminator
     * @return flag
     */
    public boolean isNoResponse(int stateCode) {
        // Covers 0 and every negative code, including the -1 used for an unparseable state.
        return stateCode <= 0;
    }



}
