package com.garleno.ai.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.garleno.ai.sdk.logic.Logger;
import com.garleno.ai.sdk.logic.impl.ForegroundMonitor;

/**
 * The SDK's one instance: {@link #init(Context)} starts it with its {@link ForegroundMonitor}, which calls
 * {@link #cleanup()} once the app's last activity is destroyed.
 */
public class GarleNo {

	/**
	 * No locking guards it, so init and cleanup must run on one thread.
	 */
	private static GarleNo instance;

	private final ForegroundMonitor monitor;

	private GarleNo(Context context) {
		// The monitor gets a main-looper handler, and its log lines go to Logcat at debug level.
		monitor = new ForegroundMonitor(context, new Handler(Looper.getMainLooper()), new Logger() {

			@Override
			public void log(String tag, String message) {
				Log.d(tag, message);
			}
		});
	}

	/** Creates the instance unless one is already running. */
	public static void init(Context context) {
		// A second init while running is ignored, even with a different context.
		if (instance == null) {
			instance = new GarleNo(context);
		}
	}

	/** The running instance, or null before {@link #init(Context)} and after {@link #cleanup()}. */
	public static GarleNo getInstance() {
		return instance;
	}

	/** Stops the monitor and drops the instance. */
	public void cleanup() {
		monitor.unregisterLifecycleCallbacks();
		// Clearing it lets a later init build a fresh instance and monitor.
		instance = null;
	}
}
