/*
 * Sets up shared fixtures for the Robolectric tests. device() overwrites the file named by the
 * XDU_DEVICE environment variable with key:value lines. controller() starts one ControllerServer
 * per JVM and rewrites the controller list named by XDU_CONTROLLERS to point at that server's
 * port. Tests call device() before building an activity that reads the state, and controller()
 * before handing its address to ControllerApi.
 */
package com.valsavan.nokia.androidappsinstallationapp;

import controller.ControllerServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Test environment: the modem state file that the native stand-in reads (XDU_DEVICE) and the
 * controller stand-in on a free loopback port, with the controller list (XDU_CONTROLLERS) pointing at it.
 */
public final class TestEnv {

    /**
     * Null until the first controller() call; it is then kept for the rest of the JVM, so later
     * tests reuse the same server and port.
     */
    private static ControllerServer server;

    private TestEnv() {
    }

    /** Writes the device state file, one "key:value" line each. */
    public static void device(String... lines) {
        // The trailing newline ends the last line; Files.write replaces the whole file on each
        // call rather than appending.
        write(System.getenv("XDU_DEVICE"), String.join("\n", lines) + "\n");
    }

    /** Starts the controller stand-in once per JVM and returns its port. */
    public static synchronized int controller() throws IOException {
        if (server == null) {
            int port;
            // Port 0 makes the OS pick a free port; the probe socket is closed so that
            // ControllerServer can bind the same number.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            server = ControllerServer.start(port, System.getProperty("controller.keystore"), "changeit",
                    System.getProperty("controller.data"));
            String list = new String(Files.readAllBytes(Paths.get("stubs/xdu/controllers.txt")), StandardCharsets.UTF_8);
            // Every localhost:8443 in stubs/xdu/controllers.txt is rewritten to the chosen port,
            // e.g. localhost:8443 becomes localhost:41234.
            write(System.getenv("XDU_CONTROLLERS"), list.replace("localhost:8443", "localhost:" + port));
        }
        return server.port();
    }

    private static void write(String file, String text) {
        try {
            Path path = Paths.get(file);
            Files.createDirectories(path.getParent());
            Files.write(path, text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // I/O failures are rethrown unchecked, so callers of device() need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
