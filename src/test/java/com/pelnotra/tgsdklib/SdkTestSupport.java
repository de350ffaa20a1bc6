package com.pelnotra.tgsdklib;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelnotra.tgsdklib.download.AdVideoDownloader;
import com.pelnotra.tgsdklib.utils.DeviceInfoProvider;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Test support: clears the video-ad SDK's singletons (they outlive a test) and waits on real threads. */
public final class SdkTestSupport {
    /**
     * Static state survives across tests in one JVM. The singletons are cleared and the creative
     * index and file slot go back to their starting values.
     */
    public static void reset() throws Exception {
        set(TGADSDK.class, "instance", null);
        set(TGADConfig.class, "instance", null);
        set(DeviceInfoProvider.class, "instance", null);
        AdVideoDownloader.creativeIndex = 0;
        set(AdVideoDownloader.class, "fileSlot", 1);
    }

    /** Runs the main looper (advancing its clock) until the condition holds; fails after 20 s. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The wall clock bounds the wait, since the condition may depend on real threads rather
        // than the looper.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Each pass advances the main looper 200 ms of virtual time so delayed work runs, then
            // sleeps 10 ms to let worker threads progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(10);
        }
    }

    /** A declared field made accessible, for state the SDK keeps private. */
    public static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Static fields only: the target object is null.
     */
    private static void set(Class<?> type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }
}
