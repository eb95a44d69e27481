/*
 * Runs UploadTask against an in-process HttpServer on a free loopback port. Its /upload handler
 * records the method, the Content-Encoding, Content-Length and X-App headers and the raw body
 * size, gunzips any body, and replies 200 with "ok" and an X-Reply header. The listener copies its
 * arguments into result and releases a latch, so each test waits for the one callback before
 * asserting. The tests cover a gzipped POST, a request without a body, a port with nothing
 * listening, and the constructor's null checks.
 */
package com.google.android.gms.measurement.a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    private HttpServer server;
    /**
     * This is concurrent because the server's handler thread writes it and the test thread reads
     * it. String.valueOf stores a missing header as the text "null", which
     * nullBodySendsNothingAndReadsAnswer checks for.
     */
    private final Map<String, String> request = new java.util.concurrent.ConcurrentHashMap<>();
    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * Slots in order: status code, exception, response body, response headers.
     */
    private final Object[] result = new Object[4];
    /**
     * The parameters follow UploadListener's order; appId is ignored.
     */
    private final UploadListener listener = (appId, status, exception, body, headers) -> {
        result[0] = status;
        result[1] = exception;
        result[2] = body;
        result[3] = headers;
        done.countDown();
    };

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port, and backlog 0 requests the default backlog.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", exchange -> {
            request.put("method", exchange.getRequestMethod());
            request.put("encoding", String.valueOf(exchange.getRequestHeaders().getFirst("Content-Encoding")));
            request.put("length", String.valueOf(exchange.getRequestHeaders().getFirst("Content-Length")));
            request.put("app", String.valueOf(exchange.getRequestHeaders().getFirst("X-App")));
            // readAllBytes reads to the end of the request body, so raw holds exactly what the
            // client sent.
            byte[] raw = exchange.getRequestBody().readAllBytes();
            request.put("raw", String.valueOf(raw.length));
            // Only a non-empty body is decompressed. A request without a body records raw "0" and
            // no "body" entry.
            if (raw.length > 0) {
                try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(raw))) {
                    request.put("body", new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            exchange.getResponseHeaders().add("X-Reply", "yes");
            // The declared length 2 matches the two bytes of "ok".
            exchange.sendResponseHeaders(200, 2);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("ok".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    /** Runs the upload on a worker thread, as the service does, and waits for its one result. */
    private void upload(URL url, byte[] body) throws Exception {
        // Each call builds a fresh task on a plain thread and sends a single X-App header so that
        // header forwarding can be checked.
        Thread worker = new Thread(new UploadTask(new UploadService(), "app-1", url, body,
                Collections.singletonMap("X-App", "app-1"), listener));
        worker.start();
        // Both waits are capped at 10 seconds, so a hung upload fails the assertion instead of
        // blocking the test run.
        worker.join(10000);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private URL url() throws IOException {
        // The port comes from the running server, since it was chosen at bind time.
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/upload");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void bodyIsPostedGzippedAndAnswerReachesListener() throws Exception {
        upload(url(), "payload".getBytes(StandardCharsets.UTF_8));

        assertEquals("POST", request.get("method"));
        assertEquals("gzip", request.get("encoding"));
        assertEquals("app-1", request.get("app"));
        assertEquals("payload", request.get("body"));
        // Content-Length must equal the bytes actually received, which checks that the fixed
        // length was the compressed size.
        assertEquals(request.get("raw"), request.get("length"));
        assertEquals(200, result[0]);
        assertNull(result[1]);
        assertArrayEquals("ok".getBytes(StandardCharsets.UTF_8), (byte[]) result[2]);
        // Names are compared without regard to case, with the constant on the left so that the
        // null key getHeaderFields uses for the status line does not throw.
        assertTrue(((Map<String, List<String>>) result[3]).entrySet().stream()
                .anyMatch(e -> "X-Reply".equalsIgnoreCase(e.getKey()) && e.getValue().contains("yes")));
    }

    @Test
    public void nullBodySendsNothingAndReadsAnswer() throws Exception {
        upload(url(), null);

        // Zero raw bytes shows that no request body was written.
        assertEquals("0", request.get("raw"));
        // "null" here is String.valueOf of an absent header: no Content-Encoding was sent.
        assertEquals("null", request.get("encoding"));
        assertEquals(200, result[0]);
        assertArrayEquals("ok".getBytes(StandardCharsets.UTF_8), (byte[]) result[2]);
    }

    @Test
    public void nothingListeningGivesListenerTheIOException() throws Exception {
        int port;
        // Opening and then closing a ServerSocket leaves a port that has nothing listening on it
        // right afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        upload(new URL("http://127.0.0.1:" + port + "/upload"), "payload".getBytes(StandardCharsets.UTF_8));

        // The refused connection's IOException reaches the listener through the failure result.
        assertTrue(result[1] instanceof IOException);
        // The failure result carries no response body.
        assertNull(result[2]);
    }

    @Test
    public void nullArgumentsAreRejected() throws Exception {
        URL url = url();
        // Each call leaves one required argument null (appId, url or listener) and expects a
        // NullPointerException from the constructor; null body and headers are allowed.
        assertThrows(NullPointerException.class, () -> new UploadTask(new UploadService(), null, url, null, null, listener));
        assertThrows(NullPointerException.class, () -> new UploadTask(new UploadService(), "app-1", null, null, null, listener));
        assertThrows(NullPointerException.class, () -> new UploadTask(new UploadService(), "app-1", url, null, null, null));
    }
}
