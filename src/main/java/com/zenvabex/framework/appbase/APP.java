package com.zenvabex.framework.appbase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.PushService;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.AVIMMessageHandler;
import com.avos.avoscloud.im.v2.AVIMMessageManager;
import com.zenvabex.framework.base.FFApplication;
import com.zenvabex.framework.http.FFExtraParams;
import com.zenvabex.framework.http.FFNetWork;
import com.zenvabex.framework.http.FFNetWorkCallBack;
import com.valrirex.valrirex.MainActivity;
import com.valrirex.valrirex.R;
import com.valrirex.valrirex.SettingUserActivity;
import com.valrirex.valrirex.VoiceSelectActivity;
import com.valrirex.valrirex.agents.IMMessageAgent;
import com.valrirex.valrirex.dbbean.ChatMessage;
import com.valrirex.valrirex.dbbean.DBUser;

public class APP extends FFApplication {

	public static APP app;
	/** A handler on the main thread. */
	public static Handler mHandler;
	/** The push installation id, sent at login as device_token. */
	public static String installationId;
	/** The last location found at start-up, or null. */
	public AMapLocation amapLocation;

	/** Requests that belong to no screen: no dialog, and their callbacks always run. */
	private static final FFNetWork mNet = new FFNetWork(null);
	private static final String NOTIFY_CHANNEL = "message";
	private static final int NOTIFY_ID = 1;

	@Override
	public void onCreate() {
		super.onCreate();
		app = this;
		mHandler = new Handler(Looper.getMainLooper());
		AVOSCloud.initialize(this, "appid", "appkey");
		AVIMMessageManager.registerDefaultMessageHandler(new AVIMMessageHandler() {
			@Override
			public void onMessage(AVIMMessage message, AVIMConversation conversation, AVIMClient client) {
				IMMessageAgent.onMessage(message, conversation, client);
			}
		});
		installationId = AVInstallation.getCurrentInstallation().getInstallationId();
		PushService.setDefaultPushCallback(this, MainActivity.class);
		startLocation();
	}

	/**
	 * Locates the device once; a successful fix is kept in amapLocation.
	 */
	private void startLocation() {
		final AMapLocationClient client = new AMapLocationClient(this);
		client.setLocationListener(new AMapLocationListener() {
			@Override
			public void onLocationChanged(AMapLocation location) {
				client.stopLocation();
				if (location != null && location.getErrorCode() == 0) {
					amapLocation = location;
				}
			}
		});
		client.startLocation();
	}

	/**
	 * A request without a screen: no progress dialog, callbacks on the main thread.
	 */
	public static <T> void post(String url, Class<T> clazz, FFExtraParams params, FFNetWorkCallBack<T> callBack, Object... ObjParams) {
		mNet.post(url, null, params, callBack, clazz, ObjParams);
	}

	/**
	 * Notifies an incoming private message, as the user's settings say: nothing when
	 * notifications are off or the sender is on do-not-disturb; the sender and text only when
	 * details are shown; the chosen ring and a vibration when those are on.
	 */
	public static void showNotify(ChatMessage message) {
		DBUser user = message.getUser();
		if (!SettingUserActivity.isNotifyEnable() || (user != null && "1".equals(user.getDisturb()))) {
			return;
		}
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(NOTIFY_CHANNEL, "消息", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(app, NOTIFY_CHANNEL);
		} else {
			builder = new Notification.Builder(app);
		}
		String title = app.getString(R.string.app_name);
		String text = "您收到了一条新消息";
		if (SettingUserActivity.isNotifyDetialVis() && user != null) {
			title = user.getName();
			text = message.getContent();
		}
		Intent intent = new Intent(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		builder.setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle(title).setContentText(text).setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(app, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		nm.notify(NOTIFY_ID, builder.build());
		if (SettingUserActivity.isNotifySoundEnable()) {
			Ringtone ringtone = VoiceSelectActivity.getRingtone(RingtoneManager.TYPE_NOTIFICATION, VoiceSelectActivity.getCurrentRing());
			if (ringtone != null) {
				ringtone.play();
			}
		}
		if (SettingUserActivity.isNotifyShakeEnable()) {
			Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator != null) {
				vibrator.vibrate(300);
			}
		}
	}

	public static void dismissAllNotify() {
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}
}
