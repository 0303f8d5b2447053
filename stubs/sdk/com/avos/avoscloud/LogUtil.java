// Stand-in for the LeanCloud SDK, talking to the project's replacement server (stubs/server).
package com.avos.avoscloud;

import android.util.Log;

public class LogUtil {
	public static class log {
		public static void e(String tag, String msg) {
			Log.e(tag, msg);
		}
	}
}
