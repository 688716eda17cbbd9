/*
 * Hands microlog4android loggers to the package's classes through LoggerFactory.
 */
package com.velderix.Readerlib;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

public class util {

	public static Logger getLogger() {
		return LoggerFactory.getLogger();
	}
}
