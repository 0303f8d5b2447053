/*
 * Reports camera support: always true, whatever activity is passed.
 */
package com.valrirex.valrirex.fragment;

import com.valrirex.valrirex.MainActivity;

public class CameraHelper {
	public static boolean canSupportCamera(MainActivity act) {
		return true;
	}
}
