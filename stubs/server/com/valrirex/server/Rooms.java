/* The project's replacement for the backend (stubs/server): /api/room/** (train and flight rooms with their IM
 * conversations and members' seats, trips, votes, chat reports), the seat visibility settings of /api/user and
 * /api/show/getnowtrainname. The timetable is loaded from trains.txt and flights.txt beside this file. */
package com.valrirex.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class Rooms {
	static class Station {
		int num;
		String name, time;
	}

	static class Flight {
		String name, from, to, dep, arr;
	}

	static class Room {
		int id, type;
		String name, date, objectId;
		final Map<Integer, Member> members = new LinkedHashMap<Integer, Member>();
	}

	static class Member {
		int uid;
		String seat_level, seat_num, carriage, from, to;
		long offtime;
	}

	static class Tour {
		int id, uid, roomId, type;
		String name, carriage, seat_num, seat_level, from, to, date, time;
		long createtime;
		boolean del;
	}

	static class Vote {
		int id, roomId, from, to;
		String msg;
		boolean done;
		final Map<Integer, Integer> ballots = new LinkedHashMap<Integer, Integer>();
	}

	/** A reported chat message: to = the peer of a private chat, roomId = the room of a group chat. */
	static class Log {
		int from, to, roomId, type;
		String content, image;
		long createtime;
	}

	static final Map<String, List<Station>> trains = new LinkedHashMap<String, List<Station>>();
	static final Map<String, Flight> flights = new LinkedHashMap<String, Flight>();
	static final ZoneId ZONE = ZoneId.systemDefault();
	static final Map<Server, Rooms> of = Collections.synchronizedMap(new WeakHashMap<Server, Rooms>());

	static {
		List<Station> train = null;
		for (String line : lines("trains.txt")) {
			String[] f = line.split("\\s+");
			if (f[0].equals("train"))
				trains.put(f[1], train = new ArrayList<Station>());
			else {
				Station t = new Station();
				t.num = Integer.parseInt(f[0]);
				t.name = f[1];
				t.time = f[2];
				train.add(t);
			}
		}
		for (String line : lines("flights.txt")) {
			String[] f = line.split("\\s+");
			Flight t = new Flight();
			t.name = f[0];
			t.from = f[1];
			t.to = f[2];
			t.dep = f[3];
			t.arr = f[4];
			flights.put(t.name, t);
		}
	}

	final Server s;
	final Store st;
	final List<Room> rooms = new ArrayList<Room>();
	final List<Tour> tours = new ArrayList<Tour>();
	final Map<Integer, Vote> votes = new HashMap<Integer, Vote>();
	final List<Log> logs = new ArrayList<Log>();
	int lastRoom, lastTour, lastVote;

	Rooms(Server s) {
		this.s = s;
		this.st = s.store;
	}

	static void register(final Server s) {
		final Rooms R = new Rooms(s);
		final Store st = s.store;
		of.put(s, R);
		st.tours = uid -> {
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (int i = R.tours.size() - 1; i >= 0; i--)
				if (R.tours.get(i).uid == uid && !R.tours.get(i).del)
					l.add(tourJson(R.tours.get(i)));
			return l;
		};
		s.route("/api/room/trainstations", r -> {
			r.me();
			List<Station> sts = trains.get(key(r.s("train")));
			if (sts == null)
				throw new ApiError("未找到该车次");
			JSONArray a = new JSONArray();
			for (Station t : sts) {
				JSONObject o = new JSONObject(true);
				o.put("name", t.name);
				o.put("time", t.time);
				o.put("num", t.num);
				a.add(o);
			}
			return a;
		});
		s.route("/api/room/flystations", r -> {
			r.me();
			Flight f = flights.get(key(r.s("name")));
			if (f == null)
				throw new ApiError("未找到该航班");
			JSONObject o = new JSONObject(true);
			o.put("date", LocalDate.now(ZONE).toString());
			o.put("time", f.dep);
			o.put("from", f.from);
			o.put("to", f.to);
			return o;
		});
		s.route("/api/room/checkTrain", r -> {
			r.me();
			JSONObject p;
			try {
				p = JSON.parseObject(r.s("param"));
			} catch (RuntimeException e) {
				p = null;
			}
			if (p == null || !p.getBooleanValue("issuccess") || !trains.containsKey(key(p.getString("TIC_NUM"))))
				throw new ApiError("未找到该车次");
			return null;
		});
		s.route("/api/room/createroom", r -> R.create(r));
		s.route("/api/room/getnowroom", r -> {
			Store.User me = r.me();
			Room room = R.current(me);
			return room == null ? null : R.roomJson(room, room.members.get(me.id));
		});
		s.route("/api/room/myrooms", r -> {
			Store.User me = r.me();
			JSONArray a = new JSONArray();
			for (Room room : R.rooms) {
				R.prune(room);
				if (room.members.containsKey(me.id))
					a.add(R.roomJson(room, room.members.get(me.id)));
			}
			return a;
		});
		s.route("/api/room/changeroom", r -> {
			Store.User me = r.me();
			Room room = R.member(r.i("id"), me);
			R.seat(me, room.members.get(me.id));
			me.roomId = room.id;
			return R.roomJson(room, room.members.get(me.id));
		});
		s.route("/api/room/getroomusers", r -> {
			Store.User me = r.me();
			Room room = R.room(r.i("id"));
			if (room == null)
				throw new ApiError("房间不存在");
			JSONArray a = new JSONArray();
			for (Member m : room.members.values()) {
				JSONObject o = st.userJson(st.user(m.uid), me);
				o.put("seat_level", m.seat_level);
				o.put("seat_num", m.seat_num);
				o.put("carriage", m.carriage);
				a.add(o);
			}
			return a;
		});
		s.route("/api/room/outroom", r -> {
			Store.User me = r.me();
			Room room = R.current(me);
			if (room == null)
				throw new ApiError("您当前不在房间中");
			R.remove(room, me);
			return null;
		});
		s.route("/api/room/beginvote", r -> {
			Store.User me = r.me();
			Room room = R.member(r.i("room_id"), me);
			Store.User to = st.user(r.i("to_uid"));
			if (to == null || !room.members.containsKey(to.id))
				throw new ApiError("对方不在该房间");
			if (to.id == me.id)
				throw new ApiError("不能对自己发起投票");
			if (r.s("msg") == null || r.s("msg").trim().isEmpty())
				throw new ApiError("选择原因");
			Vote v = new Vote();
			v.id = ++R.lastVote;
			v.roomId = room.id;
			v.from = me.id;
			v.to = to.id;
			v.msg = r.s("msg");
			v.ballots.put(me.id, 1);
			R.votes.put(v.id, v);
			JSONObject d = new JSONObject(true);
			d.put("id", v.id);
			d.put("room_id", room.id);
			d.put("from_name", me.name);
			d.put("to_name", to.name);
			d.put("msg", v.msg);
			for (int uid : room.members.keySet())
				if (uid != me.id && uid != to.id)
					R.push(uid, "vote", d);
			R.voteMessage(room, v, "投票中", "", 0);
			R.tally(room, v);
			return null;
		});
		s.route("/api/room/vote", r -> {
			Store.User me = r.me();
			Vote v = R.votes.get(r.i("id"));
			if (v == null)
				throw new ApiError("投票不存在");
			if (v.done)
				throw new ApiError("投票已结束");
			Room room = R.member(v.roomId, me);
			if (me.id == v.to)
				throw new ApiError("不能对自己投票");
			int status = r.i("status");
			if (status < 1 || status > 3)
				throw new ApiError("请选择投票结果");
			v.ballots.put(me.id, status);
			R.tally(room, v);
			return null;
		});
		s.route("/api/room/roommsg", r -> {
			Log l = R.log(r);
			l.roomId = r.i("r_id");
			JSONObject o = new JSONObject();
			o.put("addfriend", 0);
			return o;
		});
		s.route("/api/room/message", r -> {
			Log l = R.log(r);
			Store.User peer = st.user(r.i("reply"));
			if (peer == null)
				throw new ApiError("用户不存在");
			l.to = peer.id;
			JSONObject o = new JSONObject();
			o.put("addfriend", st.areFriends(l.from, peer.id) ? 0 : 1);
			return o;
		});
		s.route("/api/room/tourlist", r -> {
			Store.User me = r.me();
			int uid = r.i("uid") == 0 ? me.id : r.i("uid"), cursor = r.i("id");
			JSONArray a = new JSONArray();
			for (int i = R.tours.size() - 1; i >= 0 && a.size() < 10; i--) {
				Tour t = R.tours.get(i);
				if (t.uid == uid && !t.del && (cursor <= 0 || t.id < cursor))
					a.add(tourJson(t));
			}
			return a;
		});
		s.route("/api/room/deltour", r -> {
			Store.User me = r.me();
			for (Tour t : R.tours)
				if (t.id == r.i("id") && t.uid == me.id && !t.del) {
					t.del = true;
					return null;
				}
			throw new ApiError("行程不存在");
		});
		s.route("/api/room/delalltour", r -> {
			Store.User me = r.me();
			for (Tour t : R.tours)
				if (t.uid == me.id)
					t.del = true;
			return null;
		});
		s.route("/api/show/getnowtrainname", r -> {
			Room room = R.current(r.me());
			if (room == null)
				return null;
			JSONObject o = new JSONObject();
			o.put("name", room.name);
			o.put("type", room.type);
			return o;
		});
		s.route("/api/user/setshowseatlevel", r -> {
			Store.User me = r.me();
			me.show_seat_level = r.i("show_seat_level") != 0 ? 1 : 0;
			R.userChanged(me);
			return null;
		});
		s.route("/api/user/setshowseatnum", r -> {
			Store.User me = r.me();
			me.show_seat_num = r.i("show_seat_num") != 0 ? 1 : 0;
			R.userChanged(me);
			return null;
		});
	}

	/** Joins the user to the room of the train or flight on the date of the ticket, with the seat of the ticket. */
	Object create(Req r) throws ApiError {
		Store.User me = r.me();
		int type = r.i("type") == 0 ? 0 : 1;
		String name = key(r.s("name"));
		if (r.l("begintime") <= 0)
			throw new ApiError("请选择日期");
		LocalDate board = Instant.ofEpochSecond(r.l("begintime")).atZone(ZONE).toLocalDate(), date;
		String from, to, time;
		long offtime;
		if (type == 0) {
			List<Station> sts = trains.get(name);
			if (sts == null)
				throw new ApiError("未找到该车次");
			int b = index(sts, r.i("begin_num")), e = index(sts, r.i("end_num"));
			if (b < 0 || e <= b)
				throw new ApiError("请选择正确的上下车站");
			date = board.minusDays(wraps(sts, 0, b));
			offtime = at(board.plusDays(wraps(sts, b, e)), sts.get(e).time);
			from = sts.get(b).name;
			to = sts.get(e).name;
			time = sts.get(b).time;
		} else {
			Flight f = flights.get(name);
			if (f == null)
				throw new ApiError("未找到该航班");
			date = board;
			offtime = at(board.plusDays(f.arr.compareTo(f.dep) < 0 ? 1 : 0), f.arr);
			from = f.from;
			to = f.to;
			time = f.dep;
		}
		if (offtime <= st.now())
			throw new ApiError("该行程已结束");
		Room room = null;
		for (Room x : rooms)
			if (x.type == type && x.name.equals(name) && x.date.equals(date.toString()))
				room = x;
		if (room == null) {
			room = new Room();
			room.id = ++lastRoom;
			room.type = type;
			room.name = name;
			room.date = date.toString();
			JSONObject attrs = new JSONObject();
			attrs.put("userinfos", new JSONObject());
			room.objectId = s.im.createConversation(new ArrayList<String>(), name, attrs, false);
			rooms.add(room);
		}
		Member m = room.members.get(me.id);
		if (m == null)
			room.members.put(me.id, m = new Member());
		m.uid = me.id;
		m.seat_level = str(r.s("seat_level"));
		m.seat_num = str(r.s("seat_num"));
		m.carriage = str(r.s("carriage"));
		m.from = from;
		m.to = to;
		m.offtime = offtime;
		s.im.addMember(room.objectId, me.clientid);
		seat(me, m);
		me.roomId = room.id;
		Tour t = null;
		for (Tour x : tours)
			if (x.uid == me.id && x.roomId == room.id && !x.del)
				t = x;
		if (t == null) {
			tours.add(t = new Tour());
			t.id = ++lastTour;
			t.uid = me.id;
			t.roomId = room.id;
			t.createtime = st.now();
		}
		t.type = type;
		t.name = name;
		t.carriage = m.carriage;
		t.seat_num = m.seat_num;
		t.seat_level = m.seat_level;
		t.from = from;
		t.to = to;
		t.date = board.toString();
		t.time = time;
		prune(room);
		refresh(room, me.id);
		return roomJson(room, m);
	}

	/** The user's current room, null when none or the user's trip in it has ended. */
	Room current(Store.User u) {
		Room room = room(u.roomId);
		if (room == null || !room.members.containsKey(u.id)) {
			u.roomId = 0;
			return null;
		}
		return room;
	}

	Room room(int id) {
		for (Room room : rooms)
			if (room.id == id) {
				prune(room);
				return room;
			}
		return null;
	}

	Room member(int id, Store.User u) throws ApiError {
		Room room = room(id);
		if (room == null || !room.members.containsKey(u.id))
			throw new ApiError("您不在该房间");
		return room;
	}

	/** Drops the members whose trip has ended and rewrites the conversation's userinfos. */
	void prune(Room room) {
		long now = st.now();
		for (Iterator<Member> it = room.members.values().iterator(); it.hasNext();) {
			Member m = it.next();
			if (m.offtime <= now) {
				it.remove();
				leave(room, st.user(m.uid));
			}
		}
		JSONObject infos = new JSONObject(true);
		for (Member m : room.members.values()) {
			Store.User u = st.user(m.uid);
			JSONObject o = new JSONObject(true);
			o.put("userid", u.id);
			o.put("username", u.name);
			o.put("id", u.id);
			o.put("name", u.name);
			o.put("pic", u.pic);
			o.put("sex", u.sex);
			o.put("age", u.age);
			o.put("seat_level", m.seat_level);
			o.put("seat_num", m.seat_num);
			o.put("carriage", m.carriage);
			o.put("show_seat_level", u.show_seat_level);
			o.put("show_seat_num", u.show_seat_num);
			o.put("endtime", m.offtime);
			infos.put(u.clientid, o);
		}
		synchronized (s.im) {
			s.im.conversation(room.objectId).getJSONObject("attributes").put("userinfos", infos);
		}
	}

	void leave(Room room, Store.User u) {
		s.im.removeMember(room.objectId, u.clientid);
		if (u.roomId == room.id)
			u.roomId = 0;
	}

	void remove(Room room, Store.User u) {
		room.members.remove(u.id);
		leave(room, u);
		prune(room);
		refresh(room, u.id);
	}

	/** Pushes the room's new member count to its members but one. */
	void refresh(Room room, int except) {
		JSONObject d = new JSONObject();
		d.put("object_id", room.objectId);
		d.put("num", room.members.size());
		for (int uid : room.members.keySet())
			if (uid != except)
				push(uid, "refresh", d);
	}

	void userChanged(Store.User u) {
		for (Room room : rooms)
			if (room.members.containsKey(u.id))
				prune(room);
	}

	void seat(Store.User u, Member m) {
		u.seat_level = m.seat_level;
		u.seat_num = m.seat_num;
		u.carriage = m.carriage;
	}

	void push(int uid, String type, JSONObject data) {
		s.push.send(st.user(uid).device_token, Push.payload(type, data));
	}

	/** Ends the vote once more than half of the other members agree (the target leaves) or all of them have voted. */
	void tally(Room room, Vote v) {
		if (!room.members.containsKey(v.to)) {
			v.done = true;
			return;
		}
		int others = room.members.size() - 1, agree = 0, voted = 0;
		for (Map.Entry<Integer, Integer> b : v.ballots.entrySet())
			if (b.getKey() != v.to && room.members.containsKey(b.getKey())) {
				voted++;
				if (b.getValue() == 1)
					agree++;
			}
		Store.User to = st.user(v.to);
		if (agree * 2 > others) {
			v.done = true;
			remove(room, to);
			JSONObject d = new JSONObject();
			d.put("room_id", room.id);
			push(to.id, "out", d);
			voteMessage(room, v, "已通过", to.name + " 已被请出" + (room.type == 0 ? "本车次" : "本航班"), 1);
		} else if (voted >= others) {
			v.done = true;
			voteMessage(room, v, "未通过", "", 1);
		}
	}

	/** The vote item of the room chat, sent by the pseudo client "testuser". */
	void voteMessage(Room room, Vote v, String status, String text, int type) {
		JSONObject a = new JSONObject(true);
		a.put("dev", false);
		a.put("id", v.id);
		a.put("from_name", st.user(v.from).name);
		a.put("to_name", st.user(v.to).name);
		a.put("msg", v.msg);
		a.put("room_id", room.id);
		a.put("text", text);
		a.put("status", status);
		a.put("type", type);
		JSONObject m = new JSONObject();
		m.put("type", "text");
		m.put("text", a.getString("from_name") + " 对 " + a.getString("to_name") + " 发起了投票");
		m.put("attrs", a);
		s.im.send(room.objectId, Im.TESTUSER, m);
	}

	Log log(Req r) throws ApiError {
		Log l = new Log();
		l.from = r.me().id;
		l.type = r.i("type");
		l.content = r.s("content");
		if (r.file("image") != null)
			l.image = st.saveFile(r.file("image"), r.ext("image"));
		l.createtime = st.now();
		logs.add(l);
		return l;
	}

	JSONObject roomJson(Room room, Member m) {
		JSONObject o = new JSONObject(true);
		o.put("id", room.id);
		o.put("object_id", room.objectId);
		o.put("name", room.name);
		o.put("type", room.type);
		o.put("date", room.date);
		o.put("offtime", m.offtime);
		o.put("user_nums", room.members.size());
		o.put("from", m.from);
		o.put("to", m.to);
		o.put("seat_level", m.seat_level);
		o.put("seat_num", m.seat_num);
		o.put("carriage", m.carriage);
		return o;
	}

	static JSONObject tourJson(Tour t) {
		JSONObject o = new JSONObject(true);
		o.put("id", t.id);
		o.put("uid", t.uid);
		o.put("createtime", t.createtime);
		o.put("name", t.name);
		o.put("carriage", t.carriage);
		o.put("seat_num", t.seat_num);
		o.put("seat_level", t.seat_level);
		o.put("from", t.from);
		o.put("to", t.to);
		o.put("date", t.date);
		o.put("time", t.time);
		o.put("type", t.type);
		o.put("is_del", t.del ? 1 : 0);
		return o;
	}

	/** A train or flight number as the data files write it ("g101次" -> "G101"). */
	static String key(String name) {
		return name == null ? "" : name.replace("次", "").trim().toUpperCase();
	}

	static String str(String s) {
		return s == null ? "" : s;
	}

	static int index(List<Station> sts, int num) {
		for (int i = 0; i < sts.size(); i++)
			if (sts.get(i).num == num)
				return i;
		return -1;
	}

	/** The midnights a train passes between two of its stations. */
	static int wraps(List<Station> sts, int from, int to) {
		int n = 0;
		for (int i = from + 1; i <= to; i++)
			if (sts.get(i).time.compareTo(sts.get(i - 1).time) < 0)
				n++;
		return n;
	}

	static long at(LocalDate day, String hhmm) {
		return day.atTime(LocalTime.parse(hhmm)).atZone(ZONE).toEpochSecond();
	}

	static List<String> lines(String name) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(Rooms.class.getResourceAsStream(name), StandardCharsets.UTF_8))) {
			List<String> l = new ArrayList<String>();
			for (String x; (x = in.readLine()) != null;)
				if (!(x = x.trim()).isEmpty() && !x.startsWith("#"))
					l.add(x);
			return l;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
