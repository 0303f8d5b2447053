package com.zenvabex.framework.utils;

import com.zenvabex.framework.appbase.APP;

import java.io.File;

public class FileUitl {

	/**
	 * The app's cache directory, on external storage when there is one (so that a camera app can
	 * write into it), without a trailing slash.
	 */
	public static String getCacheFileDir() {
		File dir = APP.app.getExternalCacheDir();
		if (dir == null) {
			dir = APP.app.getCacheDir();
		}
		dir.mkdirs();
		return dir.getAbsolutePath();
	}
}
