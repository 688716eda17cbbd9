package com.google.code.microlog4android;

/**
 * Stand-in for microlog4android's LoggerFactory, which no registry serves.
 */
public class LoggerFactory {
	public static Logger getLogger() {
		return new Logger();
	}
}
