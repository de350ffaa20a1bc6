package com.dorrarex.SDK;

import java.util.Map;

/** The SDK's event report (13 download done, 14 download failed), written to the SDK log. */
public final class EventReporter {
    private EventReporter() {
    }

    public static void report(String tag, Map<String, Object> data, int eventType) {
        // data is logged through its toString(); nothing is sent anywhere else.
        SdkLog.info(tag, "event %d: %s", eventType, data);
    }
}
