/*
 * Robolectric tests of the XduManager singleton against a simulated device. TestEnv.device sets
 * the device's key:value lines, refreshXduState reads them, and the test reads the XDU_DEVICE file
 * and its .config sibling to see what the manager wrote. Because the singleton keeps mode, pending
 * settings and package between tests, each test starts disconnected with all of them cleared. The
 * tests cover cpeState as the pings fail or succeed, what mode 0 leaves out, one-time delivery of
 * pending settings, the config apply status, and the codes and texts of the error and not-ready
 * messages.
 */
package com.valsavan.nokia.androidappsinstallationapp.xdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.valsavan.nokia.androidappsinstallationapp.R;
import com.valsavan.nokia.androidappsinstallationapp.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class XduManagerTest {

    private final XduManager xdu = XduManager.getInstance();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * If XDU_DEVICE is unset, getenv returns null and new File throws a NullPointerException, so
     * the whole class fails to construct.
     */
    private final File device = new File(System.getenv("XDU_DEVICE"));
    /**
     * A sent config package lands here as Base64 text; tests check whether this file exists to
     * tell if a package went out.
     */
    private final File config = new File(device.getPath() + ".config");

    @Before
    public void disconnect() {
        // No Wi-Fi drops the connection, so each refresh below starts with the pings
        xdu.refreshXduState(false, false);
        // Singleton state survives across tests, so it is reset here; deleting the .config file
        // keeps an earlier test's package from counting.
        xdu.setMode(0);
        xdu.setPendingApnConfig(null);
        xdu.setPendingDeviceConfig(null);
        xdu.setConfigPackage(null);
        config.delete();
    }

    /**
     * Sets the device lines, runs a refresh with both flags true, and returns the resulting
     * snapshot.
     */
    private XduData refresh(String... lines) {
        TestEnv.device(lines);
        xdu.refreshXduState(true, true);
        return xdu.getXduData();
    }

    private String deviceText() throws Exception {
        return new String(Files.readAllBytes(device.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void cpeStateFollowsThePings() {
        // With Wi-Fi but the second flag false, the fresh state reports cpeState 5.
        xdu.refreshXduState(true, false);
        assertEquals(5, xdu.getXduData().cpeState);
        // Both links down, or the IDU refused with the ODU down, give cpeState 1 and iduFound -1.
        // Only when both are refused do cpeState 2 and iduFound 1 appear, with the
        // still-starting-up text.
        XduData data = refresh("link.idu:down", "link.odu:down");
        assertEquals(1, data.cpeState);
        assertEquals(-1, data.iduFound);
        data = refresh("link.idu:refused", "link.odu:down");
        assertEquals(1, data.cpeState);
        assertEquals(-1, data.iduFound);
        data = refresh("link.idu:refused", "link.odu:refused");
        assertEquals(2, data.cpeState);
        assertEquals(1, data.iduFound);
        assertEquals(context.getString(R.string.err_state_still_starting_up),
                xdu.getNotReadyStateMessage(context, data).text);

        // The IDU answers but the ODU port is refused: the ODU is still starting up
        data = refresh("link.idu:up", "link.odu:refused");
        // A refused ODU port fails the refresh even though the IDU answers, and oduState stays 0.
        assertFalse(xdu.isRefreshSuccessful());
        assertEquals(0, data.oduState);
        assertEquals(1, data.iduFound);

        // Reached directly, without the IDU
        data = refresh("link.idu:down", "link.odu:up", "system.stateSummary:200 - Ready");
        // Reaching the ODU alone is enough: the refresh succeeds with cpeState 0, and oduState 200
        // comes from the leading number of "200 - Ready". A ready state gives an empty not-ready
        // text.
        assertTrue(xdu.isRefreshSuccessful());
        assertEquals(0, data.cpeState);
        assertEquals(200, data.oduState);
        assertEquals("", xdu.getNotReadyStateMessage(context, data).text);
    }

    @Test
    public void fastModeCarriesNoMeasurements() {
        String[] device = {"link.idu:up", "link.odu:up", "system.stateSummary:116 - Waiting",
                "device.udid:U5NK00067890", "cell.Id:1234", "cell.RSRP:40", "LTTHC.cellId:1234"};
        XduData data = refresh(device);
        // In mode 0 the cell readings are left out: measurements are invalid, cellId is -1 and the
        // base version is N/A. The serial is still taken from device.udid minus its first two
        // characters.
        assertFalse(data.oduMeasurementsValid);
        assertEquals(-1, data.cellId);
        assertEquals("N/A", data.oduBaseVersion);
        assertEquals("NK00067890", data.serial);

        // Mode 1 keeps the readings; here cell.Id and LTTHC.cellId are both 1234 and
        // oduStateWrongCell comes out false.
        xdu.setMode(1);
        data = refresh(device);
        assertTrue(data.oduMeasurementsValid);
        assertEquals(1234, data.cellId);
        assertFalse(data.oduStateWrongCell);
        assertEquals(116, data.oduState);
    }

    @Test
    public void pendingConfigReachesTheDevice() throws Exception {
        byte[] pack = "config package".getBytes(StandardCharsets.UTF_8);
        xdu.setPendingApnConfig("apn.test");
        xdu.setPendingDeviceConfig("4321");
        xdu.setConfigPackage(pack);
        // One successful read with configApplyStatus 0 sends everything pending: APN and SIM PIN
        // go as lines into the device file, the status is set to 1, and the package goes into the
        // .config file, encoded with Base64.DEFAULT flags.
        refresh("link.idu:up", "link.odu:up", "system.stateSummary:200", "system.configApplyStatus:0");

        assertTrue(deviceText().contains("config.apn:apn.test\n"));
        assertTrue(deviceText().contains("config.simPin:4321\n"));
        assertTrue(deviceText().contains("system.configApplyStatus:1\n"));
        assertEquals(new String(Base64.encode(pack, Base64.DEFAULT), StandardCharsets.UTF_8),
                new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));

        // Sent once: the next successful read does not send them again
        refresh("link.idu:up", "link.odu:up", "system.stateSummary:200");
        assertFalse(deviceText().contains("config.apn:") || deviceText().contains("config.simPin:"));
    }

    @Test
    public void configApplyStatusDecidesAboutThePackage() {
        // A negative status keeps the package and reports the config rejected
        xdu.setConfigPackage(new byte[] {1, 2, 3});
        // Status -2 gives cpeState 4 and the rejected-config error, and the package is kept
        // unsent. The next read with status 0 sends it, which config.delete() returning true
        // confirms.
        assertEquals(4, refresh("link.idu:up", "link.odu:up", "system.configApplyStatus:-2").cpeState);
        assertEquals(context.getString(R.string.err_state_rejected_config),
                xdu.getErrorForData(context, xdu.getXduData()).text);
        assertFalse(config.exists());
        assertEquals(0, refresh("link.idu:up", "link.odu:up", "system.configApplyStatus:0").cpeState);
        assertTrue(config.delete());

        // Status 1: already applied, the package is dropped without sending
        xdu.setConfigPackage(new byte[] {1, 2, 3});
        // Status 1 drops the package, so the following status 0 read has nothing to send and no
        // .config file appears.
        refresh("link.idu:up", "link.odu:up", "system.configApplyStatus:1");
        refresh("link.idu:up", "link.odu:up", "system.configApplyStatus:0");
        assertFalse(config.exists());
    }

    @Test
    public void messageCodes() {
        // Pairs of cpeState and expected error code: 7 shares code 3 with state 2 and, as checked
        // below, gets the generic text.
        int[][] cpeStates = {{-1, 4}, {0, 10}, {1, 1}, {2, 3}, {3, 2}, {4, 5}, {5, 11}, {7, 3}};
        for (int[] c : cpeStates) {
            assertEquals("cpeState " + c[0], c[1], xdu.getErrorForCode(context, c[0]).code);
        }
        assertEquals(context.getString(R.string.err_state_generic), xdu.getErrorForCode(context, 7).text);

        XduData data = new XduData();
        // Each row holds oduState, expected code and expected text. 116 and 150 share code 9 but
        // differ in text, while 0 and -1 give the starting-up and not-connected messages.
        Object[][] oduStates = {
                {121, 9, R.string.odu_not_ready_resetting},
                {321, 5, R.string.odu_not_ready_not_registered},
                {116, 9, R.string.antenna_state_waiting_lte_to_assigned_cell},
                {150, 9, R.string.antenna_state_generic},
                {0, 3, R.string.err_state_still_starting_up},
                {-1, 4, R.string.err_state_cpe_not_connected}};
        for (Object[] s : oduStates) {
            data.oduState = (Integer) s[0];
            XduManager.StateMessage message = xdu.getNotReadyStateMessage(context, data);
            assertEquals("oduState " + s[0], s[1], message.code);
            assertEquals(context.getString((Integer) s[2]), message.text);
        }
        // 250 matches no row above and gives the generic not-ready text with the number appended
        // after a space.
        data.oduState = 250;
        assertEquals(context.getString(R.string.odu_not_ready_generic) + " 250",
                xdu.getNotReadyStateMessage(context, data).text);
        // With cpeState 3 set, the code is 2, the same code getErrorForCode gives for cpeState 3.
        data.cpeState = 3;
        assertEquals(2, xdu.getNotReadyStateMessage(context, data).code);

        // parseLeadingInt reads "1 2-x" as 12, so spaces inside the leading digits are skipped. A
        // leading minus, as in "-5-x", and null both give -1.
        assertEquals(200, XduManager.parseLeadingInt("200 - Ready"));
        assertEquals(12, XduManager.parseLeadingInt("1 2-x"));
        assertEquals(-1, XduManager.parseLeadingInt("-5-x"));
        assertEquals(-1, XduManager.parseLeadingInt(null));
    }
}
