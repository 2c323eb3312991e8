/*
 * Routes SDK log text to a native logger through GPMNativeHelper.nativeLogger, tagging each call
 * with level numbers 1 through 5 in the order fatal, error, warning, info, verbose. Some calls are
 * also copied to Android logcat under the tag GPMSDK. Two static flags gate extra output:
 * androidLogEnabled controls the logcat copy in logFatal and logDebugAndroid, while logEnabled
 * controls whether logWithCode reaches the registered message observer. Every logging method
 * returns early on a null message.
 */
package com.valneria.gpm.utils;

import android.util.Log;

import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.messageobserver.IMessageObserver;

public class GPMLogger {

	public static boolean logEnabled = false;
	private static boolean androidLogEnabled = false;

	private static IMessageObserver messageObserver = null;

	public static void logFatal(Exception e, String log) {
		if (log == null) {
			return;
		}

		if (androidLogEnabled) {
			Log.d("GPMSDK", log);
		}

		// Exception text is appended after a newline, so the native side receives the message and
		// its cause as one string.
		GPMNativeHelper.nativeLogger(1, log + "\n " + e.getMessage());
	}

	public static void logError(String log) {
		if (log == null) {
			return;
		}

		GPMNativeHelper.nativeLogger(2, log);
	}

	public static void logErrorException(Exception e, String log) {
		if (log == null) {
			return;
		}

		GPMNativeHelper.nativeLogger(2, log + "\n " + e.getMessage());
	}

	public static void logWarning(String log) {
		if (log == null) {
			return;
		}

		GPMNativeHelper.nativeLogger(3, log);
	}

	public static void logWarningException(Exception e, String log) {
		if (log == null) {
			return;
		}

		// Unlike the other levels, this copy to logcat is not gated by androidLogEnabled.
		Log.w("GPMSDK", log);

		GPMNativeHelper.nativeLogger(3, log + "\n " + e.getMessage());
	}

	public static void logInfo(String log) {
		if (log == null)
		{
			return;
		}

		GPMNativeHelper.nativeLogger(4, log);
	}

	public static void logInfoException(Exception e, String log) {
		if (log == null) {
			return;
		}

		GPMNativeHelper.nativeLogger(4, log + "\n " + e.getMessage());
	}

	public static void logDebugAndroid(String log) {
		if (log == null) {
			return;
		}

		if (androidLogEnabled) {
			Log.d("GPMSDK", log);
		}
	}

	public static void logVerbose(String log) {
		if (log == null) {
			return;
		}

		GPMNativeHelper.nativeLogger(5, log);
	}

	public static void logWithCode(int code, String log) {
		if (log == null) {
			return;
		}

		if (logEnabled) {
			// Level 6 is passed but notifyObserver does not use it; code 42 with "boot" reaches
			// the observer as "[GPM]42__boot".
			notifyObserver(6, String.format("[GPM]%d__%s", code, log).toString(), null);
		}
	}

	private static void notifyObserver(int level, String msg, Throwable tr) {
		if (tr != null) {
			msg += "\n" + Log.getStackTraceString(tr);
		}

		// Read into a local once, so the null check and the call see the same reference.
		IMessageObserver observer = messageObserver;
		if (observer != null) {
			observer.onMessage(msg);
		}
	}

	public static boolean isLogging() {
		return logEnabled;
	}

	/**
	 * Only the first non-null observer sticks and later calls are ignored, while a null argument
	 * leaves the slot open.
	 */
	public static void setMessageObserver(IMessageObserver observer) {
		if (messageObserver == null) {
			messageObserver = observer;
		}
	}

	public static void enableLogging() {
		logEnabled = true;
	}

	public static void enableAndroidLogging() {
		androidLogEnabled = true;
	}
}
