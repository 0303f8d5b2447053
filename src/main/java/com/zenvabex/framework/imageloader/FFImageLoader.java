package com.zenvabex.framework.imageloader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.zenvabex.framework.base.FFContext;
import com.zenvabex.framework.http.FFNetWork;
import com.zenvabex.framework.utils.FFImageUtil;
import com.zenvabex.framework.utils.FFLogUtil;
import com.valrirex.valrirex.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads an image into an ImageView: http(s) URLs are fetched on a background thread, other
 * strings are read as local file paths. The view's tag R.id.ff_tag_imageLoader holds the URL it
 * should show, so a recycled row never gets an older row's picture.
 */
public class FFImageLoader {

	private static final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "FFImageLoader");
			thread.setDaemon(true);
			return thread;
		}
	});
	private static final Handler mUiHandler = new Handler(Looper.getMainLooper());
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	/**
	 * @param w  the width wanted in px; w or h 0 or less keeps the natural size
	 * @param h  the height wanted in px
	 * @param placeholderRes  shown until the image arrives (0: none)
	 * @param gray  draws the image in grey (an offline user)
	 * @param callBack  told of the bitmap, may be null
	 */
	public static void load_base(final FFContext context, final String url, final ImageView iv, boolean b4, final int w, final int h, int placeholderRes,
			final boolean gray, final FFImageCallBack callBack) {
		iv.setTag(R.id.ff_tag_imageLoader, url);
		if (placeholderRes != 0) {
			iv.setImageResource(placeholderRes);
		}
		if (url == null || url.length() == 0) {
			return;
		}
		final String key = url + "|" + w + "|" + h + "|" + gray;
		Bitmap cached = cache.get(key);
		if (cached != null) {
			iv.setImageBitmap(cached);
			if (callBack != null) {
				callBack.imageLoaded(cached, url);
			}
			return;
		}
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			Bitmap bitmap = FFImageUtil.bitmapFromPath(url, w, h, null);
			bitmap = transform(bitmap, w, h, gray);
			if (bitmap != null) {
				cache.put(key, bitmap);
				iv.setImageBitmap(bitmap);
			}
			if (callBack != null) {
				callBack.imageLoaded(bitmap, url);
			}
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					byte[] data = download(url);
					bitmap = transform(FFImageUtil.bitmapFromBytes(data, w, h), w, h, gray);
				} catch (IOException e) {
					FFLogUtil.e("FFImageLoader", url + " " + e);
				}
				final Bitmap result = bitmap;
				mUiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (context != null && context.getDestroyed()) {
							return;
						}
						if (result != null) {
							cache.put(key, result);
							if (url.equals(iv.getTag(R.id.ff_tag_imageLoader))) {
								iv.setImageBitmap(result);
							}
						}
						if (callBack != null) {
							callBack.imageLoaded(result, url);
						}
					}
				});
			}
		});
	}

	/**
	 * Scales to fit within w x h, keeping the picture's proportions, when both are given; then
	 * turns the picture grey when asked.
	 */
	private static Bitmap transform(Bitmap bitmap, int w, int h, boolean gray) {
		if (bitmap == null) {
			return null;
		}
		if (w > 0 && h > 0) {
			float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
			int sw = Math.max(1, Math.round(bitmap.getWidth() * scale)), sh = Math.max(1, Math.round(bitmap.getHeight() * scale));
			if (sw != bitmap.getWidth() || sh != bitmap.getHeight()) {
				bitmap = Bitmap.createScaledBitmap(bitmap, sw, sh, true);
			}
		}
		if (gray) {
			Bitmap grayBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			ColorMatrix matrix = new ColorMatrix();
			matrix.setSaturation(0);
			Paint paint = new Paint();
			paint.setColorFilter(new ColorMatrixColorFilter(matrix));
			new Canvas(grayBitmap).drawBitmap(bitmap, 0, 0, paint);
			bitmap = grayBitmap;
		}
		return bitmap;
	}

	private static byte[] download(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(FFNetWork.resolve(url)).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		try {
			if (conn.getResponseCode() >= 400) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} finally {
			conn.disconnect();
		}
	}
}
