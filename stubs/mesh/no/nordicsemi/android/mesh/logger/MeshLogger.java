/*
 * Stand-in for the Bluetooth mesh library (package no.nordicsemi.android.mesh, not served): the log.
 */
package no.nordicsemi.android.mesh.logger;

import android.util.Log;

public final class MeshLogger {
    private static boolean enabled;

    private MeshLogger() {
    }

    public static void enableLog(boolean enable) {
        enabled = enable;
    }

    public static void debug(String tag, String message) {
        if (enabled) Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        if (enabled) Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        if (enabled) Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        if (enabled) Log.e(tag, message);
    }
}
