package com.google.code.microlog4android;

import android.util.Log;

/**
 * Stand-in for microlog4android's Logger, which no registry serves: writes through android.util.Log.
 */
public class Logger {
	private static final String TAG = "microlog";

	public void debug(String message) {
		Log.d(TAG, message);
	}
}
