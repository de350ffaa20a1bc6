package com.garleno.ai.sdk.logic;

/** Receives the SDK's log lines. */
public interface Logger {

	/**
	 * GarleNo's implementation writes each line to Logcat at debug level.
	 */
	void log(String tag, String message);
}
