/* The project's replacement for the backend (stubs/server): /api/show/** (posts with images and visibility, likes,
 * comments and replies, post notifications, search of friends, posts and reported chat messages). */
package com.valrirex.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class Shows {
	static class Show {
		int id, uid, rights, roomId;
		String content, position, train_name;
		long createtime;
		final List<String> image = new ArrayList<String>();
		final Set<Integer> rightsUsers = new HashSet<Integer>();
		final List<Integer> likes = new ArrayList<Integer>();
		final List<Comment> comments = new ArrayList<Comment>();
	}

	static class Comment {
		int id, uid, reply;
		String content;
		long createtime;
	}

	/** A post notification of `owner`: `actor` liked, commented on or replied in post `showId`. */
	static class Note {
		int id, owner, actor, showId;
		String content;
		long createtime;
		boolean read;
	}

	final Server s;
	final Store st;
	final List<Show> shows = new ArrayList<Show>();
	final List<Note> notes = new ArrayList<Note>();
	int lastShow, lastComment, lastNote;

	Shows(Server s) {
		this.s = s;
		this.st = s.store;
	}

	static void register(final Server s) {
		final Shows S = new Shows(s);
		final Store st = s.store;
		st.recentPictures = (uid, viewer) -> {
			List<String> l = new ArrayList<String>();
			Store.User v = st.user(viewer);
			for (int i = S.shows.size() - 1; i >= 0 && l.size() < 9; i--)
				if (S.shows.get(i).uid == uid && S.sees(S.shows.get(i), v))
					l.addAll(S.shows.get(i).image);
			return l.size() > 9 ? l.subList(0, 9) : l;
		};
		st.showMessageNum = uid -> {
			int n = 0;
			for (Note x : S.notes)
				if (x.owner == uid && !x.read)
					n++;
			return n;
		};
		s.route("/api/show/showlist", r -> {
			Store.User me = r.me();
			return feed(S.page(me, r.i("id"), x -> x.uid == me.id || st.areFriends(me.id, x.uid)));
		});
		s.route("/api/show/roomshowlist", r -> {
			Store.User me = r.me();
			Rooms.Room room = Rooms.of.get(s).current(me);
			return feed(room == null ? new JSONArray() : S.page(me, r.i("id"), x -> x.roomId == room.id));
		});
		s.route("/api/show/myshowlist", r -> {
			Store.User me = r.me();
			int uid = r.i("uid") == 0 ? me.id : r.i("uid");
			return S.page(me, r.i("id"), x -> x.uid == uid);
		});
		s.route("/api/show/getshowmsg", r -> {
			Store.User me = r.me();
			return S.json(S.visible(r.i("id"), me), me);
		});
		s.route("/api/show/addshow", r -> {
			Store.User me = r.me();
			List<byte[]> files = r.files();
			String content = r.s("content") == null ? "" : r.s("content");
			if (files.size() > 9)
				throw new ApiError("最多只能发布9张图片");
			if (content.trim().isEmpty() && files.isEmpty())
				throw new ApiError("请选择图片");
			Show x = new Show();
			x.id = ++S.lastShow;
			x.uid = me.id;
			x.content = content;
			x.position = r.s("position") == null ? "" : r.s("position");
			x.rights = r.i("rights") >= 0 && r.i("rights") <= 3 ? r.i("rights") : 0;
			if (r.s("rights_users") != null)
				for (String id : r.s("rights_users").split(","))
					if (id.trim().matches("\\d+"))
						x.rightsUsers.add(Integer.parseInt(id.trim()));
			x.train_name = "";
			Rooms.Room room = Rooms.of.get(s).current(me);
			if (r.s("train_name") != null && !r.s("train_name").isEmpty() && room != null) {
				x.train_name = room.name;
				x.roomId = room.id;
			}
			for (byte[] f : files)
				x.image.add(st.saveFile(f, "jpg"));
			x.createtime = st.now();
			S.shows.add(x);
			return null;
		});
		s.route("/api/show/delshow", r -> {
			Store.User me = r.me();
			Show x = S.find(r.i("id"));
			if (x.uid != me.id)
				throw new ApiError("只能删除自己的动态");
			S.shows.remove(x);
			S.notes.removeIf(n -> n.showId == x.id);
			return null;
		});
		s.route("/api/show/liked", r -> {
			Store.User me = r.me();
			Show x = S.visible(r.i("id"), me);
			if (!x.likes.contains(me.id)) {
				x.likes.add(me.id);
				S.note(x.uid, me, x, "赞了你的动态");
			}
			return null;
		});
		s.route("/api/show/cancelliked", r -> {
			Store.User me = r.me();
			S.visible(r.i("id"), me).likes.remove(Integer.valueOf(me.id));
			return null;
		});
		s.route("/api/show/comment", r -> {
			Store.User me = r.me();
			Show x = S.visible(r.i("show_id"), me);
			String content = r.s("content");
			if (content == null || content.trim().isEmpty())
				throw new ApiError("请输入内容");
			Comment c = new Comment();
			c.uid = me.id;
			c.content = content;
			c.createtime = st.now();
			if (r.i("reply_comment_id") != 0) {
				Comment to = S.comment(x, r.i("reply_comment_id"));
				if (to == null)
					throw new ApiError("评论不存在");
				if (to.uid == me.id)
					throw new ApiError("不能回复自己的评论");
				c.reply = to.uid;
			}
			c.id = ++S.lastComment;
			x.comments.add(c);
			if (c.reply != 0)
				S.note(c.reply, me, x, "回复了你：" + content);
			if (c.reply != x.uid)
				S.note(x.uid, me, x, "评论了你的动态：" + content);
			return S.json(x, me);
		});
		s.route("/api/show/showmessagenum", r -> {
			JSONObject o = new JSONObject();
			o.put("num", st.showMessageNum.apply(r.me().id));
			return o;
		});
		s.route("/api/show/showmessagelist", r -> {
			Store.User me = r.me();
			JSONArray a = new JSONArray();
			for (int i = S.notes.size() - 1; i >= 0; i--) {
				Note n = S.notes.get(i);
				if (n.owner != me.id)
					continue;
				Store.User actor = st.user(n.actor);
				JSONObject o = new JSONObject(true);
				o.put("id", n.id);
				o.put("uid", actor.id);
				o.put("from_uid", actor.id);
				o.put("show_id", n.showId);
				o.put("content", n.content);
				o.put("createtime", n.createtime);
				o.put("is_read", n.read ? 1 : 0);
				o.put("pic", actor.pic);
				o.put("name", actor.name);
				a.add(o);
				n.read = true;
			}
			return a;
		});
		s.route("/api/show/clearshowmessage", r -> {
			Store.User me = r.me();
			S.notes.removeIf(n -> n.owner == me.id);
			return null;
		});
		s.route("/api/show/search", r -> {
			Store.User me = r.me();
			String word = str(r.s("keywords"));
			JSONArray a = new JSONArray();
			for (int i = S.shows.size() - 1; i >= 0 && !word.isEmpty(); i--)
				if (S.shows.get(i).content.contains(word) && S.sees(S.shows.get(i), me))
					a.add(S.json(S.shows.get(i), me));
			return a;
		});
		s.route("/api/show/searchfriend", r -> {
			Store.User me = r.me();
			String word = str(r.s("keywords"));
			JSONArray a = new JSONArray();
			for (int id : st.friendIds(me.id)) {
				Store.User u = st.user(id);
				if (!word.isEmpty() && (str(u.name).contains(word) || str(u.phone).contains(word) || str(st.friendship(me.id, id).remark).contains(word)))
					a.add(st.userJson(u, me));
			}
			return a;
		});
		s.route("/api/show/searchmessage", r -> {
			Store.User me = r.me();
			String word = str(r.s("keywords"));
			Map<Integer, JSONObject> peers = new LinkedHashMap<Integer, JSONObject>();
			for (Rooms.Log l : Rooms.of.get(s).logs) {
				int peer = l.from == me.id ? l.to : l.to == me.id ? l.from : 0;
				if (peer == 0 || l.type != 0 || word.isEmpty() || !str(l.content).contains(word))
					continue;
				JSONObject o = peers.get(peer);
				if (o == null) {
					Store.User u = st.user(peer);
					peers.put(peer, o = new JSONObject(true));
					o.put("id", u.id);
					o.put("name", u.name);
					o.put("pic", u.pic);
					o.put("clientid", u.clientid);
					o.put("msgs", new JSONArray());
				}
				JSONObject m = new JSONObject(true);
				m.put("content", l.content);
				m.put("createtime", l.createtime);
				o.getJSONArray("msgs").add(m);
				o.put("msg", l.content);
				o.put("num", o.getJSONArray("msgs").size());
			}
			return new JSONArray(new ArrayList<Object>(peers.values()));
		});
	}

	/** Who sees a post: its author always; else by rights 0 everyone, 1 nobody, 2 only rights_users, 3 all but rights_users. */
	boolean sees(Show x, Store.User v) {
		if (v == null)
			return false;
		if (x.uid == v.id)
			return true;
		switch (x.rights) {
		case 0:
			return true;
		case 2:
			return x.rightsUsers.contains(v.id);
		case 3:
			return !x.rightsUsers.contains(v.id);
		default:
			return false;
		}
	}

	/** One page of the posts that match and that the viewer sees: ids below the cursor (0 = from the newest), newest first. */
	JSONArray page(Store.User me, int cursor, Predicate<Show> p) {
		JSONArray a = new JSONArray();
		for (int i = shows.size() - 1; i >= 0 && a.size() < 10; i--) {
			Show x = shows.get(i);
			if ((cursor <= 0 || x.id < cursor) && p.test(x) && sees(x, me))
				a.add(json(x, me));
		}
		return a;
	}

	/** The feeds end with status 15. */
	static JSONArray feed(JSONArray page) throws ApiError {
		if (page.isEmpty())
			throw new ApiError(15, "没有更多了");
		return page;
	}

	Show find(int id) throws ApiError {
		for (Show x : shows)
			if (x.id == id)
				return x;
		throw new ApiError("动态不存在");
	}

	Show visible(int id, Store.User me) throws ApiError {
		Show x = find(id);
		if (!sees(x, me))
			throw new ApiError("无权查看该动态");
		return x;
	}

	static Comment comment(Show x, int id) {
		for (Comment c : x.comments)
			if (c.id == id)
				return c;
		return null;
	}

	/** A notification for the owner of the post (or comment), pushed as "dynamic"; none for one's own actions. */
	void note(int owner, Store.User actor, Show x, String content) {
		if (owner == actor.id)
			return;
		Note n = new Note();
		n.id = ++lastNote;
		n.owner = owner;
		n.actor = actor.id;
		n.showId = x.id;
		n.content = content;
		n.createtime = st.now();
		notes.add(n);
		JSONObject d = new JSONObject();
		d.put("show_id", x.id);
		d.put("num", st.showMessageNum.apply(owner));
		s.push.send(st.user(owner).device_token, Push.payload("dynamic", d));
	}

	JSONObject json(Show x, Store.User me) {
		Store.User u = st.user(x.uid);
		JSONObject o = new JSONObject(true);
		o.put("id", x.id);
		o.put("uid", x.uid);
		o.put("name", u.name);
		o.put("pic", u.pic);
		o.put("sex", u.sex);
		o.put("age", u.age);
		o.put("content", x.content);
		o.put("image", new ArrayList<String>(x.image));
		o.put("position", x.position);
		o.put("train_name", x.train_name);
		o.put("rights", String.valueOf(x.rights));
		o.put("createtime", x.createtime);
		o.put("love_num", x.likes.size());
		o.put("is_loved", x.likes.contains(me.id) ? 1 : 0);
		o.put("del", x.uid == me.id ? 1 : 0);
		JSONArray loved = new JSONArray();
		for (int id : x.likes) {
			JSONObject l = new JSONObject(true);
			l.put("userId", id);
			l.put("userName", st.user(id).name);
			loved.add(l);
		}
		o.put("loved_name", loved);
		JSONArray comments = new JSONArray();
		for (Comment c : x.comments) {
			JSONObject j = new JSONObject(true);
			j.put("id", c.id);
			j.put("uid", c.uid);
			j.put("user_name", st.user(c.uid).name);
			j.put("content", c.content);
			j.put("reply", c.reply);
			j.put("reply_name", c.reply == 0 ? "" : st.user(c.reply).name);
			j.put("createtime", c.createtime);
			comments.add(j);
		}
		o.put("comment", comments);
		return o;
	}

	static String str(String s) {
		return s == null ? "" : s;
	}
}
