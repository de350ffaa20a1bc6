package com.pelnotra.tgsdklib.request;

/**
 * The ad events whose tracking URLs TGADSDK.sendTracking sends.
 */
public enum TrackingEvent {
    /**
     * Names only; no constant carries fields or URLs of its own.
     */
    LOADBEGIN, LOADFAIL, LOADSUCCESS, START, MIDPOINT, FAIL, CANCEL, COMPLETE,
    WEBLOADBEGIN, WEBLOADFAIL, WEBLOADSUCCESS, WEBSTART, WEBCLOSE, WEBCLICK
}
