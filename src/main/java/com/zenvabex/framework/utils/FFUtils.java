/*
 * Small static helpers: dp conversion and screen size from the system display metrics, emptiness
 * checks that accept null, the width of text in a view's paint, an id kept per installation in
 * SharedPreferences, the app's version code, and showing or hiding the soft keyboard.
 */
package com.zenvabex.framework.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.zenvabex.framework.appbase.APP;

import java.util.Collection;
import java.util.UUID;

public class FFUtils {

	/**
	 * dp to px, rounded. The display metrics are the system's, so this works before any activity
	 * exists.
	 */
	public static int getPx(float dp) {
		// Adding 0.5 before the cast rounds to the nearest pixel, because the cast truncates: 3dp
		// at density 1.5 is 4.5 + 0.5 = 5.0, which gives 5.
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}

	public static int getDisWidth() {
		return Resources.getSystem().getDisplayMetrics().widthPixels;
	}

	public static int getDisHight() {
		return Resources.getSystem().getDisplayMetrics().heightPixels;
	}

	public static boolean isListEmpty(Collection<?> list) {
		return list == null || list.size() == 0;
	}

	public static boolean isStringEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * Width in px of text drawn with the TextView's paint.
	 */
	public static float getTextViewLength(TextView textView, String text) {
		return textView.getPaint().measureText(text == null ? "" : text);
	}

	/**
	 * A random id made on first use and kept for the installation; sent as the device id.
	 */
	public static String getMyUUID() {
		SharedPreferences sp = APP.app.getSharedPreferences("ff_device", Context.MODE_PRIVATE);
		String uuid = sp.getString("uuid", null);
		// commit writes the id synchronously, so later calls read the same value; clearing app
		// data makes a new id.
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			sp.edit().putString("uuid", uuid).commit();
		}
		return uuid;
	}

	@SuppressWarnings("deprecation")
	public static int getVerCode() {
		try {
			return APP.app.getPackageManager().getPackageInfo(APP.app.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Returns 0 when the package can't be found.
			return 0;
		}
	}

	public static void setSoftInputVis(View view, boolean visible) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (visible) {
			// Focus is requested first because showSoftInput works on the view that has focus.
			view.requestFocus();
			imm.showSoftInput(view, 0);
		} else {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static void setSoftInputInvis(IBinder windowToken) {
		// Uses the application context, so only a window token is needed.
		InputMethodManager imm = (InputMethodManager) APP.app.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(windowToken, 0);
	}
}
