/*
 * Runs each DbTask's onExecut on one shared background thread, one task at a time in submission
 * order, then posts its onOK through FFApplication.runOnUiThread. Exceptions from either step are
 * logged, not thrown.
 */
package com.zenvabex.framework.utils;

import com.zenvabex.framework.base.FFApplication;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncManager {
	private static final ExecutorService taskExecutor = Executors
			.newSingleThreadExecutor();

	public static void executTask(DbTask task) {
		taskExecutor.execute(new Execution(task));
	}

	public static interface DbTask {
		public void onExecut();

		public void onOK();
	}

	private static class Execution implements Runnable {
		private DbTask task;

		public Execution(DbTask task) {
			this.task = task;
		}

		@Override
		public void run() {
			try {
				task.onExecut();
			} catch (Exception e) {
				FFLogUtil.e("AsyManager1", e);
			}

			// Reached even when onExecut threw, so onOK must cope with missing results.
			FFApplication.runOnUiThread(new CallBack(task));
		}

	}

	private static class CallBack implements Runnable {
		private DbTask task;

		public CallBack(DbTask task) {
			this.task = task;
		}

		@Override
		public void run() {
			try {
				task.onOK();
			} catch (Exception e) {
				FFLogUtil.e("AsyManager", e);
			}

		}

	}

}
