/*
 * Writes Android log lines tagged with the calling file's name and prefixed with the calling
 * method and line number, only when the debug flag copied at class load was set. Each log call
 * captures a stack trace and stores the caller's details in static fields, which formatMessage
 * then reads, so recordCaller must run before formatting.
 */
package com.rennemex.bmimage.util;

import android.util.Log;

public class Logger {
	private static String callerFile;
	private static int callerLine;
	private static String callerMethod;
	private static boolean enabled = DebugFlags.enabled;

	private static void recordCaller(StackTraceElement[] stacks) {
		// Index 0 is the log method that created the Throwable, so index 1 is the code that called
		// it.
		callerFile = stacks[1].getFileName();
		callerMethod = stacks[1].getMethodName();
		callerLine = stacks[1].getLineNumber();
	}

	private static String formatMessage(String message) {
		message = new StringBuffer()
				.append("BMImage").append("[").append(callerMethod).append(":").append(callerLine)
				.append("]").append(message).toString();
		return message;
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static void logError(String message) {
		if (isEnabled()) {
			StackTraceElement[] stacks = new Throwable().getStackTrace();
			recordCaller(stacks);
			Log.e(callerFile, formatMessage(message));
		}
	}

	public static void logDebug(String message) {
		if (isEnabled()) {
			StackTraceElement[] stacks = new Throwable().getStackTrace();
			recordCaller(stacks);
			Log.d(callerFile, formatMessage(message));
		}
	}

	public static void logVerbose(String message) {
		if (isEnabled()) {
			StackTraceElement[] stacks = new Throwable().getStackTrace();
			recordCaller(stacks);
			Log.v(callerFile, formatMessage(message));
		}
	}
}
