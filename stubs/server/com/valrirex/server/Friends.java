/* The project's replacement for the backend (stubs/server): /api/friend/** (friend groups, friendships, remarks,
 * do-not-disturb, friend requests, search, users around a position). */
package com.valrirex.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class Friends {
	static void register(final Server s) {
		final Store st = s.store;
		s.route("/api/friend/messagenum", r -> {
			Store.User me = r.me();
			JSONObject o = new JSONObject(true);
			o.put("apply_num", pending(st, me).size());
			o.put("showmessage_num", st.showMessageNum.apply(me.id));
			return o;
		});
		s.route("/api/friend/getapplynum", r -> {
			JSONObject o = new JSONObject();
			o.put("num", pending(st, r.me()).size());
			return o;
		});
		s.route("/api/friend/applylist", r -> {
			JSONArray a = new JSONArray();
			for (Store.Apply ap : pending(st, r.me())) {
				Store.User from = st.user(ap.from);
				JSONObject o = new JSONObject(true);
				o.put("id", ap.id);
				o.put("uid", from.id);
				o.put("name", from.name);
				o.put("pic", from.pic);
				o.put("msg", ap.msg);
				a.add(o);
			}
			return a;
		});
		s.route("/api/friend/dealapply", r -> {
			Store.User me = r.me();
			Store.Apply ap = null;
			for (Store.Apply x : pending(st, me))
				if (x.id == r.i("id"))
					ap = x;
			if (ap == null)
				throw new ApiError("该申请不存在或已处理");
			if (r.i("status") != 1 && r.i("status") != 2)
				throw new ApiError("请选择同意或拒绝");
			ap.status = r.i("status");
			if (ap.status == 1) {
				st.befriend(ap.from, ap.to);
				Store.Group g = st.groups.get(ap.groupId);
				if (g != null && g.owner == ap.from)
					st.friendship(ap.from, ap.to).groupId = g.id;
			}
			for (Store.Apply x : st.applies) // an answer settles the other pending requests between the two
				if (x.status == 0 && ap.status == 1 && (x.from == ap.to && x.to == ap.from || x.from == ap.from && x.to == ap.to))
					x.status = 1;
			JSONObject d = new JSONObject(true);
			d.put("id", ap.id);
			d.put("uid", me.id);
			d.put("name", me.name);
			d.put("status", ap.status);
			s.push.send(st.user(ap.from).device_token, Push.payload("friend", d));
			s.push.send(me.device_token, Push.payload("friend", d));
			return null;
		});
		s.route("/api/friend/friendapply", r -> {
			Store.User me = r.me(), to = st.user(r.i("uid"));
			if (to == null)
				throw new ApiError("用户不存在");
			if (to == me)
				throw new ApiError("不能添加自己为好友");
			if (st.areFriends(me.id, to.id))
				throw new ApiError("你们已经是好友了");
			for (Store.Apply x : st.applies)
				if (x.status == 0 && x.from == me.id && x.to == to.id)
					x.status = 2; // replaced by the new request
			Store.Apply ap = new Store.Apply();
			ap.id = st.applies.size() + 1;
			ap.from = me.id;
			ap.to = to.id;
			ap.groupId = r.i("group_id");
			ap.msg = r.s("msg") == null ? "" : r.s("msg");
			ap.createtime = st.now();
			st.applies.add(ap);
			JSONObject d = new JSONObject(true);
			d.put("id", ap.id);
			d.put("uid", me.id);
			d.put("name", me.name);
			d.put("msg", ap.msg);
			s.push.send(to.device_token, Push.payload("friend", d));
			return null;
		});
		s.route("/api/friend/getallgroup", r -> {
			Store.User me = r.me();
			JSONArray groups = new JSONArray(), ungrouped = new JSONArray();
			for (Store.Group g : groups(st, me)) {
				JSONObject o = new JSONObject(true);
				o.put("id", g.id);
				o.put("name", g.name);
				o.put("sort", g.sort);
				o.put("friends", new JSONArray());
				groups.add(o);
			}
			for (int fid : st.friendIds(me.id)) {
				JSONObject f = st.userJson(st.user(fid), me);
				if (!f.getString("remark").isEmpty()) // the lists (and the local user records) show my remark as the name
					f.put("name", f.getString("remark"));
				int gid = st.friendship(me.id, fid).groupId;
				JSONArray into = ungrouped;
				for (Object o : groups)
					if (((JSONObject) o).getIntValue("id") == gid)
						into = ((JSONObject) o).getJSONArray("friends");
				into.add(f);
			}
			JSONObject o = new JSONObject(true);
			o.put("group", groups);
			o.put("default_group", ungrouped);
			return o;
		});
		s.route("/api/friend/getgroup", r -> {
			JSONArray a = new JSONArray();
			for (Store.Group g : groups(st, r.me())) {
				JSONObject o = new JSONObject(true);
				o.put("id", g.id);
				o.put("name", g.name);
				o.put("sort", g.sort);
				a.add(o);
			}
			return a;
		});
		s.route("/api/friend/addgroup", r -> {
			Store.User me = r.me();
			String name = groupName(st, me, r.s("name"));
			Store.Group g = new Store.Group();
			g.id = st.groups.size() + 1;
			g.owner = me.id;
			g.name = name;
			g.sort = groups(st, me).size() + 1;
			st.groups.put(g.id, g);
			return null;
		});
		s.route("/api/friend/delgroup", r -> {
			Store.User me = r.me();
			Store.Group g = group(st, me, r.i("id"));
			g.owner = 0; // no one's group any more
			Map<Integer, Store.Friendship> mine = st.friendships.get(me.id);
			if (mine != null)
				for (Store.Friendship f : mine.values())
					if (f.groupId == g.id)
						f.groupId = 0;
			return null;
		});
		s.route("/api/friend/updategroupname", r -> {
			Store.User me = r.me();
			Store.Group g = group(st, me, r.i("id"));
			if (!g.name.equals(r.s("name")))
				g.name = groupName(st, me, r.s("name"));
			return null;
		});
		s.route("/api/friend/setgroup", r -> {
			Store.User me = r.me();
			Store.Friendship f = friend(st, me, r.i("id"));
			f.groupId = r.i("group_id") == 0 ? 0 : group(st, me, r.i("group_id")).id;
			return null;
		});
		s.route("/api/friend/setremark", r -> {
			Store.User me = r.me();
			friend(st, me, r.i("id")).remark = r.s("remark") == null ? "" : r.s("remark");
			return null;
		});
		s.route("/api/friend/setdisturb", r -> {
			Store.User me = r.me();
			friend(st, me, r.i("id")).disturb = r.i("disturb") == 1 ? "1" : "0";
			return null;
		});
		s.route("/api/friend/delfriend", r -> {
			Store.User me = r.me();
			friend(st, me, r.i("uid"));
			st.unfriend(me.id, r.i("uid"));
			return null;
		});
		s.route("/api/friend/searchfriend", r -> {
			Store.User me = r.me();
			String k = r.s("keywords") == null ? "" : r.s("keywords").trim();
			if (k.isEmpty())
				throw new ApiError("请输入关键字");
			JSONArray a = new JSONArray();
			for (Store.User u : st.users())
				if (u != me && (u.name != null && u.name.contains(k) || u.phone.contains(k)))
					a.add(st.userJson(u, me));
			return a;
		});
		s.route("/api/friend/arounduser", r -> {
			final Store.User me = r.me();
			if (r.s("latitude") == null || r.s("longitude") == null)
				throw new ApiError("定位失败");
			me.lat = r.d("latitude");
			me.lng = r.d("longitude");
			me.hasPosition = true;
			List<Store.User> near = new ArrayList<Store.User>();
			for (Store.User u : st.users())
				if (u != me && u.hasPosition && (r.i("sex") != 0 && r.i("sex") != 1 || u.sex == r.i("sex")))
					near.add(u);
			Collections.sort(near, Comparator.comparingDouble(u -> meters(me, u)));
			JSONArray a = new JSONArray();
			for (Store.User u : near) {
				JSONObject o = st.userJson(u, me);
				double m = meters(me, u);
				o.put("length", m < 1000 ? Math.round(m) + "m" : String.format("%.1fkm", m / 1000));
				a.add(o);
			}
			return a;
		});
	}

	static List<Store.Apply> pending(Store st, Store.User me) {
		List<Store.Apply> l = new ArrayList<Store.Apply>();
		for (Store.Apply x : st.applies)
			if (x.to == me.id && x.status == 0)
				l.add(0, x);
		return l;
	}

	static List<Store.Group> groups(Store st, Store.User me) {
		List<Store.Group> l = new ArrayList<Store.Group>();
		for (Store.Group g : st.groups.values())
			if (g.owner == me.id)
				l.add(g);
		Collections.sort(l, Comparator.comparingInt((Store.Group g) -> g.sort).thenComparingInt(g -> g.id));
		return l;
	}

	static Store.Group group(Store st, Store.User me, int id) throws ApiError {
		Store.Group g = st.groups.get(id);
		if (g == null || g.owner != me.id)
			throw new ApiError("分组不存在");
		return g;
	}

	static String groupName(Store st, Store.User me, String name) throws ApiError {
		if (name == null || name.trim().isEmpty())
			throw new ApiError("请输入分组名");
		for (Store.Group g : groups(st, me))
			if (g.name.equals(name.trim()))
				throw new ApiError("分组已存在");
		return name.trim();
	}

	static Store.Friendship friend(Store st, Store.User me, int uid) throws ApiError {
		Store.Friendship f = st.friendship(me.id, uid);
		if (f == null)
			throw new ApiError("你们还不是好友");
		return f;
	}

	/** Great-circle distance in meters. */
	static double meters(Store.User a, Store.User b) {
		double p1 = Math.toRadians(a.lat), p2 = Math.toRadians(b.lat);
		double dp = p2 - p1, dl = Math.toRadians(b.lng - a.lng);
		double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
	}
}
