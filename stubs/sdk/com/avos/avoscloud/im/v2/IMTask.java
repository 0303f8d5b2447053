// Stand-in for the LeanCloud SDK, talking to the project's replacement server (stubs/server).
// One IM request: call() runs on the stand-in's I/O thread (requests keep their order), done() on the main thread.
package com.avos.avoscloud.im.v2;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

abstract class IMTask<T> implements Runnable {
	private static final ExecutorService IO = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "avos-im");
			t.setDaemon(true);
			return t;
		}
	});
	private T result;
	private AVIMException error;

	abstract T call() throws Exception;

	abstract void done(T result, AVIMException e);

	void start() {
		IO.execute(this);
	}

	@Override
	public void run() {
		try {
			result = call();
		} catch (Exception e) {
			error = new AVIMException(e.getMessage() != null ? e.getMessage() : e.toString());
		}
		onMain(new Runnable() {
			@Override
			public void run() {
				done(result, error);
			}
		});
	}

	static void onMain(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
