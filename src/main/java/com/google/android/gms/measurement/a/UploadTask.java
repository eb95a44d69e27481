/*
 * Sends one HTTP request to a fixed URL for one appId over a connection that the UploadService
 * opens, then reads back the status code, the response headers and the body. All inputs are fixed
 * in the constructor, so each instance describes a single request and run() is its only operation.
 * When a body is present it is gzip-compressed by the service and posted with a matching fixed
 * length; without one, only the response is read. The outcome goes back through the service's
 * scheduler as an UploadResult carrying the appId and listener, with either the response bytes or
 * the IOException.
 */
package com.google.android.gms.measurement.a;

import com.google.android.gms.common.internal.Preconditions;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Performs one upload on the calling thread and always posts exactly one UploadResult to the
 * service's scheduler,
 * whether the attempt succeeds, fails with IOException or throws anything else.
 */
final class UploadTask implements Runnable {
    private final String appId;
    private final byte[] body;
    private final Map<String, String> headers;
    private final UploadListener uploadListener;
    private final UploadService uploadService;
    private final URL url;

    public UploadTask(UploadService uploadService, String appId, URL url, byte[] body, Map headers, UploadListener uploadListener) {
        this.uploadService = uploadService;
        // appId, url and uploadListener must be non-null; body and headers may be null.
        Preconditions.checkNotNull(appId);
        Preconditions.checkNotNull(url);
        Preconditions.checkNotNull(uploadListener);
        this.url = url;
        this.body = body;
        this.uploadListener = uploadListener;
        this.appId = appId;
        this.headers = headers;
    }

    @Override
    public final void run() {
        // The thread check comes first, before any connection is opened or anything is posted.
        this.uploadService.checkOnWorkerThread();
        OutputStream outputStream = null;
        HttpURLConnection connection = null;
        // These stay null and 0 when a failure comes before any response. The failure results
        // carry whatever was read so far: for example, a refused connection yields responseCode 0
        // and null headers.
        Map<String, List<String>> headerFields = null;
        int responseCode = 0;
        byte[] response;
        try {
            connection = this.uploadService.openConnection(this.url);
            if (this.headers != null) {
                // addRequestProperty adds values rather than replacing them, so a header already
                // set on the connection gains a second value.
                for (Map.Entry<String, String> entry : this.headers.entrySet()) {
                    connection.addRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            // With a null body no request body is written, and only the response is read.
            if (this.body != null) {
                byte[] compressed = this.uploadService.gzip().compress(this.body);
                // The logged size is the compressed length, not the length of the caller's body.
                this.uploadService.logger().verbose().log("Uploading data. size", Integer.valueOf(compressed.length));
                // With doOutput set, HttpURLConnection sends the request as a POST instead of its
                // default GET.
                connection.setDoOutput(true);
                connection.addRequestProperty("Content-Encoding", "gzip");
                // The declared length must equal the bytes written, so it uses the compressed
                // length; it must also be set before connect().
                connection.setFixedLengthStreamingMode(compressed.length);
                connection.connect();
                outputStream = connection.getOutputStream();
                outputStream.write(compressed);
                // The stream is closed explicitly rather than with try-with-resources so that the
                // catch blocks can tell from a non-null reference whether it still needs closing.
                outputStream.close();
                // Closed successfully; nothing is left to close on a later failure
                outputStream = null;
            }
            // With no body, this call is what sends the request, because connect() was never
            // called on that path.
            responseCode = connection.getResponseCode();
            headerFields = connection.getHeaderFields();
            response = UploadService.readResponse(this.uploadService, connection);
        } catch (IOException ioException) {
            // On IOException the response stays null, and the status is whatever getResponseCode
            // returned before the failure, or 0.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException closeException) {
                    this.uploadService.logger().warning().log("Error closing HTTP compressed POST connection output stream. appId", LogHelper.appId(this.appId), closeException);
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            // The return skips the success post at the end, so each run posts only one result.
            this.uploadService.scheduler().post(new UploadResult(this.appId, this.uploadListener, responseCode, ioException, null, headerFields));
            return;
        } catch (Throwable throwable) {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException closeException) {
                    this.uploadService.logger().warning().log("Error closing HTTP compressed POST connection output stream. appId", LogHelper.appId(this.appId), closeException);
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            this.uploadService.scheduler().post(new UploadResult(this.appId, this.uploadListener, responseCode, null, null, headerFields));
            // run() declares no checked exceptions, yet this compiles: IOException is caught
            // above, so precise rethrow lets only unchecked throwables through here.
            throw throwable;
        }
        // This disconnects only after readResponse has consumed the body, then posts the success
        // result with the status, bytes and headers.
        if (connection != null) {
            connection.disconnect();
        }
        this.uploadService.scheduler().post(new UploadResult(this.appId, this.uploadListener, responseCode, null, response, headerFields));
    }
}
