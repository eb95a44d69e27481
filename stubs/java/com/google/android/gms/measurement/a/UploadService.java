package com.google.android.gms.measurement.a;

import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the measurement upload service that UploadTask runs in: the worker check, the connection,
 * gzip, the log channels and the scheduler that takes each upload's result.
 */
public class UploadService {
    private final Gzip gzip = new Gzip();
    private final Logger logger = new Logger();
    private final Scheduler scheduler = new Scheduler();

    /** Uploads block on the network, so they must not run on the main thread. */
    void checkOnWorkerThread() {
        if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Call expected from worker thread");
        }
    }

    HttpURLConnection openConnection(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }

    Gzip gzip() {
        return gzip;
    }

    Logger logger() {
        return logger;
    }

    Scheduler scheduler() {
        return scheduler;
    }

    /** Reads the whole answer body. */
    static byte[] readResponse(UploadService service, HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }

    static class Gzip {
        byte[] compress(byte[] data) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream gzipOut = new GZIPOutputStream(out)) {
                gzipOut.write(data);
            }
            return out.toByteArray();
        }
    }

    static class Logger {
        private final Channel verbose = new Channel(Log.VERBOSE);
        private final Channel warning = new Channel(Log.WARN);

        Channel verbose() {
            return verbose;
        }

        Channel warning() {
            return warning;
        }
    }

    static class Channel {
        private final int priority;

        Channel(int priority) {
            this.priority = priority;
        }

        void log(String msg, Object arg) {
            Log.println(priority, "Measurement", msg + ": " + arg);
        }

        void log(String msg, Object arg1, Object arg2) {
            Log.println(priority, "Measurement", msg + ": " + arg1 + ", " + arg2);
        }
    }

    /** Runs each posted result on the service's worker thread. */
    static class Scheduler {
        private final ExecutorService worker = Executors.newSingleThreadExecutor();

        void post(Runnable runnable) {
            worker.execute(runnable);
        }
    }
}
