// Stand-in for the LeanCloud SDK, talking to the project's replacement server (stubs/server).
// The installation id is a random UUID kept in the app's SharedPreferences "avos_installation".
package com.avos.avoscloud;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AVInstallation {
	private static String fallbackId;
	private final String installationId;

	private AVInstallation(String installationId) {
		this.installationId = installationId;
	}

	public static synchronized AVInstallation getCurrentInstallation() {
		Context context = AVOSCloud.applicationContext;
		if (context == null) {
			if (fallbackId == null) {
				fallbackId = UUID.randomUUID().toString();
			}
			return new AVInstallation(fallbackId);
		}
		SharedPreferences sp = context.getSharedPreferences("avos_installation", Context.MODE_PRIVATE);
		String id = sp.getString("installationId", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			sp.edit().putString("installationId", id).commit();
		}
		return new AVInstallation(id);
	}

	public String getInstallationId() {
		return installationId;
	}
}
