package com.dorrarex.SDK;

import android.util.Log;

import java.util.Arrays;
import java.util.IllegalFormatException;

/** The SDK's log: formats the message only when args are given; a format that does not fit is logged with its args. */
public final class SdkLog {
    private SdkLog() {
    }

    public static void debug(String tag, String message, Object... args) {
        Log.d(tag, format(message, args));
    }

    public static void info(String tag, String message, Object... args) {
        Log.i(tag, format(message, args));
    }

    public static void warn(String tag, String message, Object... args) {
        Log.w(tag, format(message, args));
    }

    public static void error(String tag, String message, Object... args) {
        Log.e(tag, format(message, args));
    }

    private static String format(String message, Object... args) {
        // Without args the message is used verbatim, so a literal '%' in it cannot throw.
        if (args == null || args.length == 0) {
            return message;
        }
        try {
            return String.format(message, args);
        } catch (IllegalFormatException e) {
            // A bad pattern or a missing or mismatched arg never makes a log call throw; the raw
            // message and its args are kept instead.
            return message + " " + Arrays.toString(args);
        }
    }
}
