package com.dorrarex.SDK;

/** The SDK's settings. */
public final class SdkConfig {
    /**
     * Created when the class loads, so getInstance needs no locking.
     */
    private static final SdkConfig INSTANCE = new SdkConfig();

    /**
     * Fixed at 3; with no setter, every task gets the same limit.
     */
    private final int downloadRetryCount = 3;

    private SdkConfig() {
    }

    public static SdkConfig getInstance() {
        return INSTANCE;
    }

    /** Attempts a download task may make before its failure is reported. */
    public int getDownloadRetryCount() {
        return downloadRetryCount;
    }
}
