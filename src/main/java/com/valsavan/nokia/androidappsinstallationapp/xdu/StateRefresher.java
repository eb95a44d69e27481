/*
 * A Runnable, meant for a worker thread, that asks XduManager to refresh the device state and
 * reports the outcome to a Handler. It reads the current Wi-Fi status from the Context first. It
 * gives up without a message if the Context is gone or the thread is interrupted. Otherwise it
 * sends message 1 on success, or 0 on failure or exception.
 */
package com.valsavan.nokia.androidappsinstallationapp.xdu;

import android.content.Context;
import android.os.Handler;

import com.valsavan.nokia.androidappsinstallationapp.NetworkUtils;
import com.valsavan.nokia.androidappsinstallationapp.util.AppLog;

import java.lang.ref.WeakReference;

public class StateRefresher implements Runnable {

    /**
     * Weak references keep this runnable from holding the Handler or Context alive while it is
     * queued or running.
     */
    private final WeakReference<Handler> handlerRef;
    private final WeakReference<Context> contextRef;

    public StateRefresher(Handler callbackHandler, Context c) {
        handlerRef = new WeakReference<>(callbackHandler);
        contextRef = new WeakReference<>(c);
    }

    @Override
    public void run() {

        AppLog.info("LTTH-I-RefreshXDU", "Getting state");

        boolean gotState = false;
        try {
            Context context = contextRef.get();
            // If the Context has been collected, the method returns with no refresh and no message
            // to the handler.
            if (context == null) {
                return;
            }
            boolean isWifiEnabled = NetworkUtils.isWifiConnected(context);
            gotState = XduManager.getInstance()
                    .refreshXduState(isWifiEnabled, NetworkUtils.isActiveNetworkWifi(context));
            // Interruption is checked after the refresh, which may take a while, so a cancelled
            // refresh sends no result.
            if (Thread.currentThread().isInterrupted()) {
                AppLog.debug("LTTH-I-RefreshXDU", "Thread interrupted. Will not resume");
                return;
            }
        } catch (Exception ex) {
            // After an exception gotState stays false, so unless the thread was interrupted the
            // handler receives 0.
            AppLog.error("LTTH-I-RefreshXDU", "Thread exception: " + ex);
        }

        if (Thread.currentThread().isInterrupted()) {
            AppLog.debug("LTTH-I-RefreshXDU", "Thread interrupted. Will not resume");
            return;
        }

        // Message 1 reports a refreshed state, 0 a failed refresh
        Handler handler = handlerRef.get();
        if (handler != null) {
            handler.sendEmptyMessage(gotState ? 1 : 0);
        } else {
            AppLog.debug("LTTH-I-RefreshXDU", "Could not get reference to handler. Will not send message ");
        }
    }
}
