/*
 * Tests ControllerApi's station lookup, location registration and config download over HTTPS, and
 * the message getErrorMessage gives for each resulting code. setUp points the api at the
 * controller started by TestEnv.controller, with valid credentials, before every test. Tests then
 * switch the target through use: a second controller built from a temporary data file, a closed
 * port, a path the controller lacks, or a bare HttpsServer that answers every request with the
 * status and body stored in fields. Each call's return code is compared with the internal code
 * expected for that outcome.
 */
package com.valsavan.nokia.androidappsinstallationapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.valsavan.nokia.androidappsinstallationapp.util.ServerCredentials;

import controller.ControllerServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * ControllerApi against the controller stand-in (udids and stations of stubs/controller/controller-data.txt).
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerApiTest {

    // Helsinki: cell 101 is about 190 m away, cell 102 about 2 km.
    private static final LatLng ODU = new LatLng(60.1699, 24.9384);

    private final Context context = RuntimeEnvironment.getApplication();
    private final ControllerApi api = ControllerApi.getInstance(context);
    private String url;

    @Before
    public void setUp() throws Exception {
        // TestEnv.controller() yields the port the controller listens on.
        url = "https://localhost:" + TestEnv.controller();
        // The address and a "user:password" string are applied through ControllerSettings before
        // every test.
        use(url, "installer:installer-secret");
    }

    private void use(String address, String auth) {
        ControllerSettings settings = new ControllerSettings();
        settings.setUrl(address);
        settings.setAuth(auth);
        api.applyControllerConfig(context, settings);
    }

    /**
     * The ignore list is passed as a mutable ArrayList of cell ids.
     */
    private static ArrayList<Integer> cells(Integer... ids) {
        return new ArrayList<>(Arrays.asList(ids));
    }

    @Test
    public void lookupGivesNearestStationNotIgnored() {
        // With no ignore list, the nearest station, cell 101 about 190 m away, comes back with its
        // PCI, EARFCN, frequency and base coordinates; its distance is checked only within 150 to
        // 250 m.
        ControllerApi.LocationResult result = api.getBsLocation("U3NK00012345", "", ODU, null);
        assertEquals(0, result.getCode());
        assertEquals(101, result.getCellId());
        assertEquals(11, result.getPci());
        assertEquals(42590, result.getEarfcn());
        assertEquals(3500f, result.getFreq(), 0);
        assertEquals(60.171, result.getBaseLat(), 1e-9);
        assertEquals(24.941, result.getBaseLon(), 1e-9);
        assertTrue(result.getDistance() > 150 && result.getDistance() < 250);

        // Ignoring 101 makes 102, about 2 km away, the nearest remaining station.
        result = api.getBsLocation("U3NK00012345", "", ODU, cells(101));
        assertEquals(0, result.getCode());
        assertEquals(102, result.getCellId());
        assertTrue(result.getDistance() > 1500);

        // With both cells ignored, the lookup gives -6. getErrorMessage turns that into a note
        // (error false) with the no-available-cells text, not an error.
        assertEquals(-6, api.getBsLocation("U3NK00012345", "", ODU, cells(101, 102)).getCode());
        ControllerApi.ErrorMessage note = api.getErrorMessage(context, -6);
        assertFalse(note.error);
        assertEquals(context.getString(R.string.cif_no_available_cells), note.message);
    }

    @Test
    public void registeredLocationMakesLaterLookupsAlreadySetUp() {
        // The URL dialog's path: user and password given apart, and kept in the secured store
        api.applyControllerAddress(url, "installer", "installer-secret");
        // Registering with true succeeds once (0). After that, both the lookup and a further
        // registration for the same udid give -3.
        assertEquals(0, api.setOduLocation("U3NK00011111", "", ODU, true, 120, 15));
        assertEquals(-3, api.getBsLocation("U3NK00011111", "", ODU, null).getCode());
        assertEquals(-3, api.setOduLocation("U3NK00011111", "", ODU, false, 0, 0));
        // applyControllerAddress stores the address, and ServerCredentials.getUrl returns it
        // unchanged.
        assertEquals(url, ServerCredentials.getUrl());
    }

    @Test
    public void configDownloadGivesFileNoneUnknownOrTooLarge() throws Exception {
        // A modem with a file gets 0 and exactly the bytes of stubs/controller/odu-config.txt. A
        // known modem without one gets -11 and null data, and an unknown udid gets -4.
        ControllerApi.ConfigResult config = api.getConfigForOdu("U3NK00012345");
        assertEquals(0, config.code);
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/controller/odu-config.txt")), config.data);
        config = api.getConfigForOdu("U3NK00022222");
        assertEquals(-11, config.code);
        assertNull(config.data);
        assertEquals(-4, api.getConfigForOdu("U3NK00099999").code);

        // A second controller whose package for the modem is one byte over 100 KB
        Path dir = Files.createTempDirectory("controller");
        // 100 × 1024 + 1 = 102401 bytes, one past 100 KB, which makes the download give -10 with
        // no data.
        Files.write(dir.resolve("big.cfg"), new byte[100 * 1024 + 1]);
        // The data file gives this controller the installer login and lists U3NK00012345 with
        // big.cfg as its file.
        Files.write(dir.resolve("data.txt"),
                "user;installer;installer-secret\nmodem;U3NK00012345;;big.cfg;\n".getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system choose a free port, which is read back through port(). The
        // finally block stops this controller even when an assertion fails.
        ControllerServer big = ControllerServer.start(0, System.getProperty("controller.keystore"), "changeit",
                dir.resolve("data.txt").toString());
        try {
            use("https://localhost:" + big.port(), "no-change");
            config = api.getConfigForOdu("U3NK00012345");
            assertEquals(-10, config.code);
            assertNull(config.data);
        } finally {
            big.stop();
        }
    }

    @Test
    public void connectionAndAccessErrorsGiveTheirCodesAndTexts() throws Exception {
        // U3NK00024680 takes an extra code. An empty code or "1111" gives -9, while "2468" gives
        // 0, and -9 is reported as an error with the invalid-activation-code text.
        assertEquals(-9, api.getBsLocation("U3NK00024680", "", ODU, null).getCode());
        assertEquals(-9, api.setOduLocation("U3NK00024680", "1111", ODU, false, 0, 0));
        assertEquals(0, api.getBsLocation("U3NK00024680", "2468", ODU, null).getCode());
        assertEquals(-4, api.getBsLocation("U3NK00099999", "", ODU, null).getCode());
        ControllerApi.ErrorMessage message = api.getErrorMessage(context, -9);
        assertTrue(message.error);
        assertEquals(context.getString(R.string.cif_invalid_activation_code), message.message);

        // A wrong secret makes all three operations give -100.
        use(url, "installer:wrong-secret");
        assertEquals(-100, api.getBsLocation("U3NK00012345", "", ODU, null).getCode());
        assertEquals(-100, api.setOduLocation("U3NK00011111", "", ODU, false, 0, 0));
        assertEquals(-100, api.getConfigForOdu("U3NK00012345").code);
        assertEquals(context.getString(R.string.cif_invalid_username_password),
                api.getErrorMessage(context, -100).message);

        // Plain http to the HTTPS port gives -2. The message for -2 then adds the
        // insecure-connection detail after a blank line.
        use(url.replace("https:", "http:"), "installer:installer-secret");
        assertEquals(-2, api.getBsLocation("U3NK00012345", "", ODU, null).getCode());
        assertEquals(context.getString(R.string.cif_could_not_connect_to_controller) + "\n\n"
                + context.getString(R.string.cif_error_msg_unsecure_connection), api.getErrorMessage(context, -2).message);
        assertEquals(-2, api.setOduLocation("U3NK00012345", "", ODU, false, 0, 0));
        assertEquals(-2, api.getConfigForOdu("U3NK00012345").code);

        int closed;
        // Binding port 0 and closing the socket leaves a port with no listener, so every call
        // fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        use("https://localhost:" + closed, "no-change");
        assertEquals(-2, api.getBsLocation("U3NK00012345", "", ODU, null).getCode());
        assertEquals(-2, api.setOduLocation("U3NK00012345", "", ODU, false, 0, 0));
        assertEquals(-2, api.getConfigForOdu("U3NK00012345").code);
        // A plain connection failure leaves no detail line
        assertEquals(context.getString(R.string.cif_could_not_connect_to_controller),
                api.getErrorMessage(context, -2).message);

        // A controller without these paths answers 404
        use(url + "/none", "no-change");
        // A 404 gives -101 for lookup and registration, but the config download treats it as 0
        // with no data.
        assertEquals(-101, api.getBsLocation("U3NK00012345", "", ODU, null).getCode());
        assertEquals(-101, api.setOduLocation("U3NK00012345", "", ODU, false, 0, 0));
        ControllerApi.ConfigResult legacy = api.getConfigForOdu("U3NK00012345");
        assertEquals(0, legacy.code);
        assertNull(legacy.data);
    }

    /**
     * Read by the handler of reply() on the server's thread; lookup and the direct assignments set
     * them before each request.
     */
    private int status;
    private byte[] body;

    /** A bare HTTPS server answering every request with the status and body set last. */
    private HttpsServer reply() throws Exception {
        // The same password opens both the PKCS12 store named by the controller.keystore property
        // and its key.
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("controller.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(keyStore, password);
        // Only key managers are set; the trust argument is null, so the context serves the
        // keystore's certificate.
        SSLContext ssl = SSLContext.getInstance("TLS", SSLContext.getDefault().getProvider());
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            // A length of -1 tells HttpExchange there is no body; an empty body would otherwise
            // need 0, which means chunked.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Points the api at this server, so every call in the test reaches the handler above.
        use("https://localhost:" + server.getAddress().getPort(), "no-change");
        return server;
    }

    private int lookup(int httpStatus, String json) {
        status = httpStatus;
        body = json.getBytes(StandardCharsets.UTF_8);
        return api.getBsLocation("U3NK00012345", "", ODU, null).getCode();
    }

    @Test
    public void repliesMapToInternalCodes() throws Exception {
        HttpsServer server = reply();
        try {
            // A status of "1" maps to -8 and "14" to -5. An unknown status, a missing status or a
            // reply that is not JSON all give -1.
            assertEquals(-8, lookup(200, "{\"status\":\"1\"}"));
            assertEquals(-5, lookup(200, "{\"status\":\"14\"}"));
            assertEquals(-1, lookup(200, "{\"status\":\"99\"}"));
            assertEquals(-1, lookup(200, "{\"BSLat\":\"60\"}"));
            assertEquals(-1, lookup(200, "not json"));
            // setOduLocation reuses whatever body the last lookup stored, here the non-JSON reply
            // and then status "ok", and gives -1 for both.
            assertEquals(-1, api.setOduLocation("U3NK00012345", "", ODU, false, 0, 0));
            assertEquals(-1, lookup(200, "{\"status\":\"ok\"}"));
            assertEquals(-1, api.setOduLocation("U3NK00012345", "", ODU, false, 0, 0));
            // Status 0 still gives -1 when required fields are missing or BSLat is not a number.
            assertEquals(-1, lookup(200, "{\"status\":\"0\",\"BSLat\":\"60\",\"BSLon\":\"24\",\"cellId\":\"1\"}"));
            assertEquals(-1, lookup(200, "{\"status\":\"0\",\"BSLat\":\"x\",\"BSLon\":\"24\",\"cellId\":\"1\","
                    + "\"freq\":\"3500\",\"freqId\":\"1\",\"pci\":\"1\"}"));
            // 401 becomes -100, while 500 is passed through unchanged as the code for all three
            // operations.
            assertEquals(-100, lookup(401, ""));
            assertEquals(500, lookup(500, ""));
            assertEquals(500, api.setOduLocation("U3NK00012345", "", ODU, false, 0, 0));
            assertEquals(500, api.getConfigForOdu("U3NK00012345").code);

            status = 200;
            body = new byte[0];
            // An empty 200 body for the config download gives -10, the same code as an oversized
            // file.
            assertEquals(-10, api.getConfigForOdu("U3NK00012345").code);
        } finally {
            server.stop(0);
        }

        ControllerApi.ErrorMessage message = api.getErrorMessage(context, 500);
        assertTrue(message.error);
        assertEquals(context.getString(R.string.cif_internal_http_error), message.message);
        assertEquals(context.getString(R.string.cif_invalid_http_credentials), api.getErrorMessage(context, 401).message);
        // An unmapped code such as 42 falls back to the default text, and code 0 is not an error.
        assertEquals(context.getString(R.string.cif_default_error), api.getErrorMessage(context, 42).message);
        assertFalse(api.getErrorMessage(context, 0).error);
    }
}
