// Stand-in for the LeanCloud SDK, talking to the project's replacement server (stubs/server).
// Polls the server's push queue (/push/poll) for this installation and delivers each payload on the
// main thread as a broadcast of its "action", with the payload JSON in the extra "com.avos.avoscloud.Data".
package com.avos.avoscloud;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class PushService {
	private static final int MAX_ERRORS = 5;
	private static volatile Context context;
	private static boolean polling;

	/** Starts the background poll (every second; it stops after a few failed tries and restarts on the next call). */
	public static void setDefaultPushCallback(Context ctx, Class<?> cls) {
		context = ctx.getApplicationContext();
		synchronized (PushService.class) {
			if (polling) {
				return;
			}
			polling = true;
		}
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				int errors = 0;
				try {
					while (errors < MAX_ERRORS) {
						try {
							fetch();
							errors = 0;
						} catch (Exception e) {
							errors++;
						}
						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
				} finally {
					synchronized (PushService.class) {
						polling = false;
					}
				}
			}
		}, "avos-push-poll");
		t.setDaemon(true);
		t.start();
	}

	/** One synchronous fetch; the payloads are then delivered on the main thread. */
	public static void pollNow() {
		try {
			fetch();
		} catch (Exception e) {
			LogUtil.log.e("PushService", "" + e);
		}
	}

	private static void fetch() throws Exception {
		final Context ctx = context != null ? context : AVOSCloud.applicationContext;
		if (ctx == null) {
			return;
		}
		String id = AVInstallation.getCurrentInstallation().getInstallationId();
		JSONArray payloads = JSON.parseArray(AVOSCloud.post("/push/poll", "installationId", id));
		if (payloads == null) {
			return;
		}
		Handler main = new Handler(Looper.getMainLooper());
		for (int i = 0; i < payloads.size(); i++) {
			final JSONObject payload = payloads.getJSONObject(i);
			main.post(new Runnable() {
				@Override
				public void run() {
					ctx.sendBroadcast(new Intent(payload.getString("action")).setPackage(ctx.getPackageName())
							.putExtra("com.avos.avoscloud.Data", payload.toJSONString()));
				}
			});
		}
	}
}
