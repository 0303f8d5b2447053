/* The project's replacement for the backend (stubs/server): the in-memory domain state that the server's parts share
 * (users, sms codes, friend groups, friendships, friend requests, uploaded files) and the hooks that the posts and rooms parts fill. */
package com.valrirex.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import com.alibaba.fastjson.JSONObject;

public class Store {
	public static class User {
		public int id;
		public String phone, password, name, pic, city, describe, clientid, token, device_token, imei;
		public int age, sex;
		public double lat, lng;
		public boolean hasPosition;
		public long lastActive;
		public String seat_level = "", seat_num = "", carriage = "";
		public int show_seat_level, show_seat_num;
		public int roomId; // current room, 0 none
	}

	/** One side of a friendship: the owner's view of a friend. */
	public static class Friendship {
		public int groupId; // 0 = ungrouped (default_group)
		public String remark = "";
		public String disturb = "0";
	}

	public static class Group {
		public int id, owner, sort;
		public String name;
	}

	public static class Apply {
		public int id, from, to, groupId, status; // status 0 pending, 1 agreed, 2 refused
		public String msg;
		public long createtime;
	}

	final Server server;
	final SecureRandom random = new SecureRandom();
	final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	final Map<String, String> smsCodes = new LinkedHashMap<String, String>();
	final Map<Integer, Map<Integer, Friendship>> friendships = new LinkedHashMap<Integer, Map<Integer, Friendship>>();
	final Map<Integer, Group> groups = new LinkedHashMap<Integer, Group>();
	final List<Apply> applies = new ArrayList<Apply>();
	final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
	int lastId;

	/** Hook (posts part): picture URLs of the recent posts of user `uid` that viewer `viewer` may see, newest first. */
	/** The version record of the current release (the app's versionCode is 1). */
	public int versionCode = 1;
	public BiFunction<Integer, Integer, List<String>> recentPictures = (uid, viewer) -> Collections.<String>emptyList();
	/** Hook (rooms part): the trips (Tour objects) of user `uid`, newest first. */
	public Function<Integer, List<JSONObject>> tours = uid -> Collections.<JSONObject>emptyList();
	/** Hook (posts part): the number of unread post notifications of user `uid`. */
	public Function<Integer, Integer> showMessageNum = uid -> 0;

	Store(Server server) {
		this.server = server;
	}

	public User userByToken(String token) {
		if (token != null)
			for (User u : users.values())
				if (token.equals(u.token))
					return u;
		return null;
	}

	public User user(int id) {
		return users.get(id);
	}

	public User userByClient(String clientid) {
		if (clientid != null)
			for (User u : users.values())
				if (clientid.equals(u.clientid))
					return u;
		return null;
	}

	public User userByPhone(String phone) {
		if (phone != null)
			for (User u : users.values())
				if (phone.equals(u.phone))
					return u;
		return null;
	}

	public Collection<User> users() {
		return users.values();
	}

	public User addUser(String phone, String password, String name) {
		User u = new User();
		u.id = ++lastId;
		u.phone = phone;
		u.password = password;
		u.name = name;
		u.describe = "";
		u.clientid = hex(12);
		users.put(u.id, u);
		return u;
	}

	public Friendship friendship(int owner, int friend) {
		Map<Integer, Friendship> m = friendships.get(owner);
		return m == null ? null : m.get(friend);
	}

	public boolean areFriends(int a, int b) {
		return friendship(a, b) != null;
	}

	public List<Integer> friendIds(int uid) {
		Map<Integer, Friendship> m = friendships.get(uid);
		return m == null ? new ArrayList<Integer>() : new ArrayList<Integer>(m.keySet());
	}

	/** Makes a and b friends on both sides, ungrouped (an existing side keeps its group and remark). */
	public void befriend(int a, int b) {
		link(a, b);
		link(b, a);
	}

	void link(int owner, int friend) {
		Map<Integer, Friendship> m = friendships.get(owner);
		if (m == null)
			friendships.put(owner, m = new LinkedHashMap<Integer, Friendship>());
		if (!m.containsKey(friend))
			m.put(friend, new Friendship());
	}

	public void unfriend(int a, int b) {
		if (friendships.containsKey(a))
			friendships.get(a).remove(b);
		if (friendships.containsKey(b))
			friendships.get(b).remove(a);
	}

	/** Active in the last 5 minutes, or its IM client is open. */
	public boolean isAlive(User u) {
		return now() - u.lastActive < 300 || server.im.isOpen(u.clientid);
	}

	/** The user object the app reads; remark is the viewer's remark when they are friends. */
	public JSONObject userJson(User u, User viewer) {
		JSONObject o = new JSONObject(true);
		o.put("id", u.id);
		o.put("name", u.name);
		o.put("pic", u.pic);
		o.put("sex", u.sex);
		o.put("age", u.age);
		o.put("city", u.city);
		o.put("describe", u.describe);
		o.put("clientid", u.clientid);
		o.put("seat_level", u.seat_level);
		o.put("seat_num", u.seat_num);
		o.put("carriage", u.carriage);
		o.put("show_seat_level", u.show_seat_level);
		o.put("show_seat_num", u.show_seat_num);
		Friendship f = viewer == null ? null : friendship(viewer.id, u.id);
		o.put("remark", f == null ? "" : f.remark);
		o.put("disturb", f == null ? "0" : f.disturb);
		o.put("is_alive", isAlive(u) ? 1 : 0);
		return o;
	}

	/** Keeps an upload; returns its absolute URL. */
	public String saveFile(byte[] data, String ext) {
		String name = hex(8) + "." + (ext == null || ext.isEmpty() ? "jpg" : ext);
		files.put(name, data);
		return server.url() + "/files/" + name;
	}

	public long now() {
		return System.currentTimeMillis() / 1000;
	}

	String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02x", x));
		return s.toString();
	}
}
