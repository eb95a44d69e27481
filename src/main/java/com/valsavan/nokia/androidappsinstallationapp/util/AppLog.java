/*
 * A logging facade whose methods all have empty bodies. Every tag and message passed to it is
 * dropped, and flush does nothing.
 */
package com.valsavan.nokia.androidappsinstallationapp.util;

public final class AppLog {

    public static void flush() {
    }

    public static void verbose(String tag, String msg) {
    }

    public static void debug(String tag, String msg) {
    }

    public static void error(String tag, String msg) {
    }

    public static void warning(String tag, String msg) {
    }

    public static void info(String tag, String msg) {
    }
}
