package com.zenvabex.framework.select_picture;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.zenvabex.framework.utils.FFImageUtil;
import com.valrirex.valrirex.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads local picture files into ImageViews off the main thread.
 */
public class NativeImageLoader {

	private static final ExecutorService executor = Executors.newFixedThreadPool(2, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "NativeImageLoader");
			thread.setDaemon(true);
			return thread;
		}
	});
	private static final Handler mUiHandler = new Handler(Looper.getMainLooper());

	/**
	 * Decodes path subsampled to about w x h (0 or less: full size) and shows it, unless the view
	 * has been given another path meanwhile.
	 */
	public static void loadImage(final ImageView iv, final String path, final int w, final int h) {
		iv.setTag(R.id.ff_tag_imageLoader, path);
		iv.setImageDrawable(null);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = FFImageUtil.bitmapFromPath(path, w, h, null);
				mUiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (bitmap != null && path.equals(iv.getTag(R.id.ff_tag_imageLoader))) {
							iv.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}
}
