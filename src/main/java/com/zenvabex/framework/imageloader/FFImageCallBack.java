package com.zenvabex.framework.imageloader;

import android.graphics.Bitmap;

public interface FFImageCallBack {

	/**
	 * bitmap is null when the image could not be loaded.
	 */
	void imageLoaded(Bitmap bitmap, String url);
}
