package com.google.android.gms.measurement.a;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Performs one upload on the calling thread and always posts exactly one x result to f.q(),
 * whether the attempt succeeds, fails with IOException or throws anything else.
 */
final class y implements Runnable {
    private final String d;
    private final byte[] b;
    private final Map<String, String> e;
    private final w c;
    private final u f;
    private final URL a;

    public y(u uploadService, String appId, URL url, byte[] body, Map headers, w uploadListener) {
        this.f = uploadService;
        // appId, url and uploadListener must be non-null; body and headers may be null.
        com.google.android.gms.common.internal.q.a(appId);
        com.google.android.gms.common.internal.q.a(url);
        com.google.android.gms.common.internal.q.a(uploadListener);
        this.a = url;
        this.b = body;
        this.c = uploadListener;
        this.d = appId;
        this.e = headers;
    }

    @Override
    public final void run() {
        this.f.c();
        OutputStream outputStream = null;
        HttpURLConnection connection = null;
        Map<String, List<String>> headerFields = null;
        int responseCode = 0;
        byte[] response;
        try {
            connection = this.f.a(this.a);
            if (this.e != null) {
                for (Map.Entry<String, String> entry : this.e.entrySet()) {
                    connection.addRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            // With a null body no request body is written, and only the response is read.
            if (this.b != null) {
                byte[] compressed = this.f.g().b(this.b);
                this.f.r().x().a("Uploading data. size", Integer.valueOf(compressed.length));
                connection.setDoOutput(true);
                connection.addRequestProperty("Content-Encoding", "gzip");
                // The declared length must equal the bytes written, so it uses the compressed
                // length; it must also be set before connect().
                connection.setFixedLengthStreamingMode(compressed.length);
                connection.connect();
                outputStream = connection.getOutputStream();
                outputStream.write(compressed);
                outputStream.close();
                // Closed successfully; nothing is left to close on a later failure
                outputStream = null;
            }
            responseCode = connection.getResponseCode();
            headerFields = connection.getHeaderFields();
            response = u.access$000(this.f, connection);
        } catch (IOException ioException) {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException closeException) {
                    this.f.r().h_().a("Error closing HTTP compressed POST connection output stream. appId", q.a(this.d), closeException);
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            this.f.q().a(new x(this.d, this.c, responseCode, ioException, null, headerFields));
            return;
        } catch (Throwable throwable) {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException closeException) {
                    this.f.r().h_().a("Error closing HTTP compressed POST connection output stream. appId", q.a(this.d), closeException);
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            this.f.q().a(new x(this.d, this.c, responseCode, null, null, headerFields));
            throw throwable;
        }
        if (connection != null) {
            connection.disconnect();
        }
        this.f.q().a(new x(this.d, this.c, responseCode, null, response, headerFields));
    }
}
