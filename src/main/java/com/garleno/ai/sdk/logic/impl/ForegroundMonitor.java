/*
 * Tracks whether the app is in the foreground from activity lifecycle events. Each resume, pause
 * or destroy updates a shared per-activity state map and replaces one pending check posted 500 ms
 * later on the given Handler. That check derives an app state: 1 if any tracked activity is
 * resumed, 2 if every entry is paused, and 3 once no entries remain. applyState acts only on a
 * change, and state 3 cleans up the GarleNo singleton. On API 14+ with an Application context, the
 * constructor registers callbacks that forward to the public handlers, and
 * unregisterLifecycleCallbacks removes them.
 */
package com.garleno.ai.sdk.logic.impl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.garleno.ai.sdk.GarleNo;
import com.garleno.ai.sdk.logic.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Foreground monitor to analyze the state of the application
 * <p>
 * If the application is destroyed to be removed from the memory, we will clean up the sdk
 *
 */
public class ForegroundMonitor {

	private final static String logTag = ForegroundMonitor.class.getSimpleName();

	// applications states
	private int state = -1;

	private final Context context;

	private final Logger logger;

	private final Handler handler;

	@SuppressLint("NewApi")
	public ForegroundMonitor(final Context context, final Handler handler, final Logger logger) {
		super();
		this.context = context;
		this.logger = logger;
		this.handler = handler;
		// Every read and write of this map in this class happens inside synchronized (lock).
		this.activityStates = new HashMap<String, Integer>();
		Context appContext = context.getApplicationContext();
		// Application.ActivityLifecycleCallbacks is new in api 14
		if (Application.class.isAssignableFrom(appContext.getClass()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

				@Override
				public void onActivityStopped(Activity activity) {
					// Stop events are only logged and leave the tracked state untouched.
					logger.log(logTag, "onActivityStopped");
				}

				@Override
				public void onActivityStarted(Activity activity) {
				}

				@Override
				public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
				}

				@Override
				public void onActivityResumed(Activity activity) {
					logger.log(logTag, "onActivityResumed");
					ForegroundMonitor.this.onActivityResumed(activity);
				}

				@Override
				public void onActivityPaused(Activity activity) {
					logger.log(logTag, "onActivityPaused");
					ForegroundMonitor.this.onActivityPaused(activity);
				}

				@Override
				public void onActivityDestroyed(Activity activity) {
					logger.log(logTag, "onActivityDestroyed");
					ForegroundMonitor.this.onActivityDestroyed(activity);
				}

				@Override
				public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				}
			};
			((Application) appContext).registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) lifecycleCallbacks);
		}

	}

	/**
	 * Repeating the current state does nothing. Only state 3 triggers an action; states 1 and 2
	 * are just recorded, so they block a repeated cleanup until the state changes again.
	 */
	private void applyState(int newState) {
		Log.i(ForegroundMonitor.class.getSimpleName(), "On state verified " + newState);
		if (state != newState) {
			state = newState;
			switch (newState) {
			case 3: // application destroyed
				GarleNo garleNo = GarleNo.getInstance();
				if (garleNo != null) {
					garleNo.cleanup();
				}
				break;
			}
		}
	}

	// activity name@identity hash -> 1 (resumed) or 2 (paused)
	private Map<String, Integer> activityStates;

	private final Object lock = new Object();

	/**
	 * Held as Object and cast at each use. Null means registration never happened.
	 */
	private Object lifecycleCallbacks;

	public void unregisterLifecycleCallbacks() {
		// Application.ActivityLifecycleCallbacks is new in api 14
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Context appContext = context.getApplicationContext();
			// The null check skips unregistering when the constructor registered nothing.
			if (Application.class.isAssignableFrom(appContext.getClass()) && lifecycleCallbacks != null) {
				((Application) appContext).unregisterActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) lifecycleCallbacks);
			}
		}
	}

	/**
	 * Only one check is pending at a time, and each event cancels the previous one, so only the
	 * last event within 500 ms is evaluated. For example, pausing A and then resuming B 200 ms
	 * later cancels the pause check, so the state goes to 1 without passing through 2.
	 */
	private Runnable pendingRunnable;

	public void onActivityPaused(Activity activity) {
		// Activities are keyed by simple class name plus identity hash, so two live instances of the
		// same class keep separate entries.
		final String activityName = activity.getClass().getSimpleName() + "@" + System.identityHashCode(activity);
		synchronized (lock) {
			activityStates.put(activityName, 2);
		}

		if (pendingRunnable != null) {
			handler.removeCallbacks(pendingRunnable);
		}

		pendingRunnable = new Runnable() {

			@Override
			public void run() {
				synchronized (lock) {
					boolean allActivitiesPaused = true;
					for (Integer state : activityStates.values()) {
						// Once a non-paused entry is seen, the flag stays false for the rest of
						// the loop.
						allActivitiesPaused = state == 2 ? allActivitiesPaused : false;
					}

					// An empty map leaves the flag true, so this check also applies state 2.
					if (allActivitiesPaused)
						ForegroundMonitor.this.applyState(2);
				}
			}
		};

		handler.postDelayed(pendingRunnable, 500L);
	}

	public void onActivityResumed(Activity activity) {
		final String activityName = activity.getClass().getSimpleName() + "@" + System.identityHashCode(activity);
		synchronized (lock) {
			activityStates.put(activityName, 1);
		}

		if (pendingRunnable != null) {
			handler.removeCallbacks(pendingRunnable);
		}

		pendingRunnable = new Runnable() {

			@Override
			public void run() {
				synchronized (lock) {
					boolean anyActivityResumed = false;
					for (Integer state : activityStates.values()) {
						if (state == 1) {
							anyActivityResumed = true;
							break;
						}
					}

					// If nothing is resumed, the state is left unchanged rather than set to
					// paused.
					if (anyActivityResumed)
						ForegroundMonitor.this.applyState(1);
				}
			}
		};

		handler.postDelayed(pendingRunnable, 500L);
	}

	public void onActivityDestroyed(Activity activity) {
		final String activityName = activity.getClass().getSimpleName() + "@" + System.identityHashCode(activity);
		synchronized (lock) {
			activityStates.remove(activityName);
		}

		if (pendingRunnable != null) {
			handler.removeCallbacks(pendingRunnable);
		}

		// Removal leaves no entry for this instance, so once the last tracked activity is destroyed
		// the map is empty and the delayed check reports state 3. A paused-but-alive activity
		// keeps its entry and blocks that.
		pendingRunnable = new Runnable() {

			@Override
			public void run() {
				synchronized (lock) {
					// Emptiness is checked at run time, not at destroy time, so a resume within
					// 500 ms adds an entry and cancels this check.
					if (activityStates.isEmpty()) {
						ForegroundMonitor.this.applyState(3);
					}
				}
			}
		};

		handler.postDelayed(pendingRunnable, 500L);
	}
}
