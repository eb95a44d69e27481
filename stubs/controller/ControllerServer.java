package controller;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the controller server that manages the modems (the real one cannot be had here).
 * A small HTTPS server answering the app's three requests, appGetBSLocation, appSetODULocation and
 * appGetConfigForCPE, from a plain data file of ';'-separated lines (see controller-data.txt):
 * "user;NAME;PASSWORD", "modem;UDID;PIN;CONFIG FILE" (empty fields: none, the config file
 * relative to the data file), "station;CELL ID;LAT;LON;FREQ MHz;EARFCN;PCI" and "range;METRES"
 * (how far it looks for cells). Locations registered while it runs are kept in memory.
 *
 * Start: java stubs/controller/ControllerServer.java PORT KEYSTORE.p12 PASSWORD DATAFILE
 */
public class ControllerServer {

    private final HttpsServer server;
    private final Set<String> credentials = new HashSet<>();
    private final Map<String, String[]> modems = new HashMap<>();
    private final List<String[]> stations = new ArrayList<>();
    private final Set<String> registered = new HashSet<>();
    private final Path dataDir;
    private double range = Double.MAX_VALUE;

    public static void main(String[] args) throws IOException {
        ControllerServer controller = start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
        System.out.println("Controller stand-in listening on https://localhost:" + controller.port());
    }

    /** Reads the data file and serves HTTPS on the loopback address with the key pair of the PKCS12 key store. */
    public static ControllerServer start(int port, String keystorePath, String keystorePassword, String dataPath)
            throws IOException {
        return new ControllerServer(port, keystorePath, keystorePassword, dataPath);
    }

    private ControllerServer(int port, String keystorePath, String keystorePassword, String dataPath)
            throws IOException {
        Path data = Paths.get(dataPath).toAbsolutePath();
        dataDir = data.getParent();
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] f = Arrays.copyOf(line.trim().split(";", -1), 8);
            if ("user".equals(f[0])) {
                credentials.add(f[1] + ":" + f[2]);
            } else if ("modem".equals(f[0])) {
                modems.put(f[1], f);
            } else if ("station".equals(f[0])) {
                stations.add(f);
            } else if ("range".equals(f[0])) {
                range = Double.parseDouble(f[1]);
            }
        }

        char[] password = keystorePassword.toCharArray();
        SSLContext ssl;
        try (InputStream in = new FileInputStream(keystorePath)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
            keys.init(keyStore, password);
            // The provider of the JVM's default context (Conscrypt under Robolectric, SunJSSE otherwise).
            ssl = SSLContext.getInstance("TLS", SSLContext.getDefault().getProvider());
            ssl.init(keys.getKeyManagers(), null, null);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String user = null;
            if (auth != null && auth.startsWith("Basic ")) {
                try {
                    user = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e) {
                    user = null;
                }
            }
            if (user == null || !credentials.contains(user)) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"controller\"");
                send(exchange, 401, null, null);
                return;
            }

            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            String[] modem = modems.get(query.get("udid"));

            switch (exchange.getRequestURI().getPath()) {
                case "/appGetConfigForCPE":
                    if (modem == null) {
                        send(exchange, 403, null, null);
                    } else if (modem[3] == null || modem[3].isEmpty()) {
                        send(exchange, 204, null, null);
                    } else {
                        send(exchange, 200, "application/octet-stream", Files.readAllBytes(dataDir.resolve(modem[3])));
                    }
                    break;
                case "/appGetBSLocation":
                    sendJson(exchange, locate(modem, query, false));
                    break;
                case "/appSetODULocation":
                    sendJson(exchange, locate(modem, query, true));
                    break;
                default:
                    send(exchange, 404, null, null);
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * The JSON answer of a lookup (nearest station not in ignoreCells) or, with register, of a
     * registration: statuses 2 unknown modem, 13 missing or wrong PIN, 17 already set up, 19 no
     * cell left.
     */
    private synchronized String locate(String[] modem, Map<String, String> query, boolean register) {
        if (modem == null) {
            return status("2");
        }
        if (modem[2] != null && !modem[2].isEmpty() && !modem[2].equals(query.get("PIN"))) {
            return status("13");
        }
        if (registered.contains(modem[1])) {
            return status("17");
        }
        double lat = Double.parseDouble(query.get("ODULat"));
        double lon = Double.parseDouble(query.get("ODULon"));
        if (register) {
            registered.add(modem[1]);
            System.out.println("Controller stand-in: " + modem[1] + " set up at " + lat + "," + lon
                    + " wall angle " + query.get("measuredWallHAngle") + " tilt " + query.get("instructedTiltAngle"));
            return status("0");
        }

        List<String> ignored = Arrays.asList(query.getOrDefault("ignoreCells", "").split(","));
        String[] nearest = null;
        double best = range;
        for (String[] station : stations) {
            double d = distance(lat, lon, Double.parseDouble(station[2]), Double.parseDouble(station[3]));
            if (!ignored.contains(station[1]) && d <= best) {
                nearest = station;
                best = d;
            }
        }
        if (nearest == null) {
            return status("19");
        }
        return "{\"status\":\"0\",\"BSLat\":\"" + nearest[2] + "\",\"BSLon\":\"" + nearest[3] + "\",\"cellId\":\""
                + nearest[1] + "\",\"freq\":\"" + nearest[4] + "\",\"freqId\":\"" + nearest[5] + "\",\"pci\":\""
                + nearest[6] + "\"}";
    }

    /** Great-circle distance in metres. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private static String status(String code) {
        return "{\"status\":\"" + code + "\"}";
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
