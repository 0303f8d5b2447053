/*
 * Wraps android.util.Log and passes the tag and message through String.valueOf, so a null logs as
 * "null" instead of failing.
 */
package com.zenvabex.framework.utils;

import android.util.Log;

public class FFLogUtil {

	public static void d(String tag, String msg) {
		Log.d(String.valueOf(tag), String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(String.valueOf(tag), String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(String.valueOf(tag), String.valueOf(msg));
	}

	public static void e(String tag, Throwable e) {
		Log.e(String.valueOf(tag), String.valueOf(e), e);
	}
}
