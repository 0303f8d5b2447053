// Stand-in for the AMap location SDK (a device). The position comes from the system properties
// "ff.lat" and "ff.lng" (doubles); when they are unset or not numbers the listener gets an
// AMapLocation with error code 12. Each startLocation() reports once, on the main thread.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private AMapLocationListener listener;
	private AMapLocationClientOption option;

	private final Runnable report = new Runnable() {
		@Override
		public void run() {
			if (listener != null) {
				listener.onLocationChanged(locate());
			}
		}
	};

	public AMapLocationClient(Context context) {
	}

	public void setLocationOption(AMapLocationClientOption option) {
		this.option = option;
	}

	public void setLocationListener(AMapLocationListener listener) {
		this.listener = listener;
	}

	public void startLocation() {
		handler.removeCallbacks(report);
		handler.post(report);
	}

	public void stopLocation() {
		handler.removeCallbacks(report);
	}

	public void onDestroy() {
		stopLocation();
		listener = null;
	}

	private static AMapLocation locate() {
		String lat = System.getProperty("ff.lat");
		String lng = System.getProperty("ff.lng");
		if (lat == null || lng == null) {
			return new AMapLocation(AMapLocation.NO_POSITION, "未设置定位位置（系统属性 ff.lat / ff.lng）");
		}
		try {
			return new AMapLocation(Double.parseDouble(lat.trim()), Double.parseDouble(lng.trim()));
		} catch (NumberFormatException e) {
			return new AMapLocation(AMapLocation.NO_POSITION, "定位位置不是数字：" + lat + "," + lng);
		}
	}
}
