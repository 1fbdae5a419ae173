/*
 * Static console logger: every level method hands its priority, one-letter mark, tag and message
 * to print, which checks them against the shared debugLevel and writes one line. Error priority
 * goes to standard error and the rest to standard output.
 */
package com.fenvato.livehome.util;

/**
 * Console log with Android-style priorities: 2 verbose, 3 debug, 4 info, 5 warn, 6 error. A message
 * below the level set by setDebugLevel is dropped; by default every message is printed.
 */
public class LogUtils {
	public static final int VERBOSE = 2;
	public static final int DEBUG = 3;
	public static final int INFO = 4;
	public static final int WARN = 5;
	public static final int ERROR = 6;

	/**
	 * Volatile so a level set on one thread applies to logging on every other thread.
	 */
	private static volatile int debugLevel = VERBOSE;

	private LogUtils() {
	}

	public static void setDebugLevel(int level) {
		debugLevel = level;
	}

	private static void print(int priority, String mark, String tag, String msg) {
		// With setDebugLevel(WARN), a d call at 3 is dropped while w at 5 and e at 6 still print.
		if (priority < debugLevel) {
			return;
		}
		// Tag and message are joined with no separator, so tags carry their own trailing space:
		// tag "[X] " with "hi" at verbose gives "V/[X] hi".
		String line = mark + "/" + (tag == null ? "" : tag) + msg;
		if (priority >= ERROR) {
			System.err.println(line);
		} else {
			System.out.println(line);
		}
	}

	public static void v(String tag, String msg) {
		print(VERBOSE, "V", tag, msg);
	}

	public static void v(String msg) {
		print(VERBOSE, "V", null, msg);
	}

	public static void d(String tag, String msg) {
		print(DEBUG, "D", tag, msg);
	}

	public static void d(String msg) {
		print(DEBUG, "D", null, msg);
	}

	public static void i(String tag, String msg) {
		print(INFO, "I", tag, msg);
	}

	public static void i(String msg) {
		print(INFO, "I", null, msg);
	}

	public static void w(String tag, String msg) {
		print(WARN, "W", tag, msg);
	}

	public static void w(String msg) {
		print(WARN, "W", null, msg);
	}

	public static void e(String tag, String msg) {
		print(ERROR, "E", tag, msg);
	}

	public static void e(String msg) {
		print(ERROR, "E", null, msg);
	}

	public static void printfErrorLong(String tag, String msg) {
		print(ERROR, "E", tag, msg);
	}

	public static void printTrace(String msg, Throwable t) {
		print(ERROR, "E", null, msg);
		// The stack trace goes to standard error even when the level has dropped the message line
		// above.
		t.printStackTrace();
	}
}
