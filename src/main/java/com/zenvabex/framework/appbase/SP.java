package com.zenvabex.framework.appbase;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.valrirex.valrirex.adapter.AVImClientManager;
import com.valrirex.valrirex.resultbean.LoginResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * What the app keeps between starts, in the SharedPreferences file "SP": the signed-in user (as
 * JSON, with the session token inside), the IM client id, the joined room conversations and the
 * ignored app versions.
 */
public class SP {

	private static final String NAME = "SP";
	private static final String KEY_USER = "user";
	private static final String KEY_CLIENT = "client";
	private static final String KEY_CONVERSATIONS = "conversations";
	private static final String KEY_IGNORE_VERSIONS = "ignore_versions";

	private static SharedPreferences sp() {
		return APP.app.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Stores the user who just signed in; the token is the one inside it.
	 */
	public static void setToken(LoginResult.LoginData user) {
		setUser(user);
	}

	/**
	 * The session token, or null when nobody is signed in.
	 */
	public static String getToken() {
		LoginResult.LoginData u = getUser();
		return u == null ? null : u.getToken();
	}

	public static void setUser(LoginResult.LoginData user) {
		sp().edit().putString(KEY_USER, user == null ? null : JSON.toJSONString(user)).commit();
	}

	/**
	 * A fresh copy of the stored user (null when nobody is signed in); changes need setUser.
	 */
	public static LoginResult.LoginData getUser() {
		String json = sp().getString(KEY_USER, null);
		return json == null ? null : JSON.parseObject(json, LoginResult.LoginData.class);
	}

	public static void setName(String name) {
		LoginResult.LoginData u = getUser();
		if (u != null) {
			u.setName(name);
			setUser(u);
		}
	}

	public static void setCity(String city) {
		LoginResult.LoginData u = getUser();
		if (u != null) {
			u.setCity(city);
			setUser(u);
		}
	}

	public static void setSex(int sex) {
		LoginResult.LoginData u = getUser();
		if (u != null) {
			u.setSex(sex);
			setUser(u);
		}
	}

	public static void setAge(int age) {
		LoginResult.LoginData u = getUser();
		if (u != null) {
			u.setAge(age);
			setUser(u);
		}
	}

	/**
	 * The IM client id of the signed-in user.
	 */
	public static void setClient(String clientId) {
		sp().edit().putString(KEY_CLIENT, clientId).commit();
	}

	public static String getClienet() {
		return sp().getString(KEY_CLIENT, null);
	}

	/**
	 * Remembers a joined room conversation, so that its messages are routed as group messages.
	 */
	public static void addConversation(String conversationId) {
		Set<String> ids = new HashSet<String>(sp().getStringSet(KEY_CONVERSATIONS, new HashSet<String>()));
		ids.add(conversationId);
		sp().edit().putStringSet(KEY_CONVERSATIONS, ids).commit();
	}

	public static boolean containes(String conversationId) {
		return sp().getStringSet(KEY_CONVERSATIONS, new HashSet<String>()).contains(conversationId);
	}

	public static List<Integer> getIgnoreVersionList() {
		String json = sp().getString(KEY_IGNORE_VERSIONS, null);
		return json == null ? new ArrayList<Integer>() : JSON.parseArray(json, Integer.class);
	}

	public static void addIgnoreVersion(int versionCode) {
		List<Integer> list = getIgnoreVersionList();
		if (!list.contains(versionCode)) {
			list.add(versionCode);
		}
		sp().edit().putString(KEY_IGNORE_VERSIONS, JSON.toJSONString(list)).commit();
	}

	/**
	 * Forgets the user, token, client id and joined conversations, and closes the IM client.
	 * Ignored versions stay: they belong to the device.
	 */
	public static void logout() {
		sp().edit().remove(KEY_USER).remove(KEY_CLIENT).remove(KEY_CONVERSATIONS).commit();
		AVImClientManager.getInstance().logout();
	}
}
