package com.zenvabex.framework.base;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zenvabex.framework.utils.FFLogUtil;

public class FFApplication extends Application {

	private static FFApplication mApplication;
	private static final Handler mUiHandler = new Handler(Looper.getMainLooper());

	@Override
	public void onCreate() {
		super.onCreate();
		mApplication = this;
	}

	/**
	 * str is shown to the user when it is not null; mTAG is debug text and only goes to the log.
	 * Callable from any thread.
	 */
	public static void showToast(final String str, String mTAG) {
		if (mTAG != null) {
			FFLogUtil.d("showToast", mTAG);
		}
		if (str == null || mApplication == null) {
			return;
		}
		Runnable toast = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mApplication, str, Toast.LENGTH_SHORT).show();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			toast.run();
		} else {
			runOnUiThread(toast);
		}
	}

	/**
	 * Always posts to the main looper, even when called on the main thread, so the runnable runs
	 * after the caller returns.
	 */
	public static void runOnUiThread(Runnable runnable) {
		mUiHandler.post(runnable);
	}
}
