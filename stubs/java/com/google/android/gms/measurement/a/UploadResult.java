package com.google.android.gms.measurement.a;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the measurement upload result that UploadTask posts to the scheduler; run() hands it to the
 * listener.
 */
final class UploadResult implements Runnable {
    private final String appId;
    private final UploadListener listener;
    private final int status;
    private final Throwable exception;
    private final byte[] body;
    private final Map<String, List<String>> headers;

    UploadResult(String appId, UploadListener listener, int status, Throwable exception, byte[] body, Map<String, List<String>> headers) {
        this.appId = appId;
        this.listener = listener;
        this.status = status;
        this.exception = exception;
        this.body = body;
        this.headers = headers;
    }

    @Override
    public void run() {
        listener.onResult(appId, status, exception, body, headers);
    }
}
