/*
 * Sends messages to Logcat under one fixed tag, at info level through log and at debug level
 * through debug.
 */
package com.seldarex.unrar;

import android.util.Log;

/**
 * The app's log, over android.util.Log.
 */
public class AppLog {
	private static final String TAG = "SimpleUnrar";

	public static void log(String message) {
		Log.i(TAG, message);
	}

	public static void debug(String message) {
		Log.d(TAG, message);
	}
}
