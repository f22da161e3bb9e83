/*
 * Replacement for the AIR native extension's helper: its debug and warning output, written to
 * android.util.Log under the tag "Extension".
 */
package com.jesusla.ane;

import android.util.Log;

public class Extension {

    public static void debug(String format, Object... args) {
        Log.d("Extension", String.format(format, args));
    }

    public static void warn(String message) {
        Log.w("Extension", String.valueOf(message));
    }
}
