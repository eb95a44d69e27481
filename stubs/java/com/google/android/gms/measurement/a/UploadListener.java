package com.google.android.gms.measurement.a;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the measurement upload listener: one call per upload with its result.
 */
interface UploadListener {
    void onResult(String appId, int status, Throwable exception, byte[] body, Map<String, List<String>> headers);
}
