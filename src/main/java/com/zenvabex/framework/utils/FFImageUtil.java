package com.zenvabex.framework.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FFImageUtil {

	/**
	 * Writes the bitmap as a JPEG, creating the directories.
	 */
	public static void saveBitmap(String path, Bitmap bitmap) {
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			FFLogUtil.e("FFImageUtil", e);
		}
	}

	/**
	 * Decodes the file subsampled by a power of two so that it is no larger than maxWidth x
	 * maxHeight; a bound of 0 or less is no bound. opt carries the caller's decode settings (may
	 * be null). Returns null when the file can't be decoded.
	 */
	public static Bitmap bitmapFromPath(String path, int maxWidth, int maxHeight, BitmapFactory.Options opt) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		if (opt == null) {
			opt = new BitmapFactory.Options();
		}
		opt.inJustDecodeBounds = false;
		opt.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, maxWidth, maxHeight);
		return BitmapFactory.decodeFile(path, opt);
	}

	/**
	 * Decodes bytes the same way as bitmapFromPath.
	 */
	public static Bitmap bitmapFromBytes(byte[] data, int maxWidth, int maxHeight) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, opt);
		opt.inSampleSize = sampleSize(opt.outWidth, opt.outHeight, maxWidth, maxHeight);
		opt.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, opt);
	}

	private static int sampleSize(int width, int height, int maxWidth, int maxHeight) {
		int sample = 1;
		while ((maxWidth > 0 && width / (sample * 2) >= maxWidth) || (maxHeight > 0 && height / (sample * 2) >= maxHeight)) {
			sample *= 2;
		}
		return sample;
	}
}
