/* The project's replacement for the backend (stubs/server): /api/login/** (sms codes, register, login, password reset,
 * version record) and /api/user/** (server time, profiles, avatars). */
package com.valrirex.server;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class Accounts {
	static final String VERSION = "1.0", VERSION_MSG = "首个版本：火车和航班聊天室、私聊、好友、动态。";

	static void register(final Server s) {
		final Store st = s.store;
		s.route("/api/login/sms", r -> {
			String mobile = r.s("mobile");
			if (mobile == null || !mobile.matches("\\d{11}"))
				throw new ApiError("请输入11位手机号");
			boolean known = st.userByPhone(mobile) != null;
			if ("retrievepassword".equals(r.s("type"))) {
				if (!known)
					throw new ApiError("该手机号尚未注册");
			} else if (known)
				throw new ApiError("该手机号已注册");
			int digits = 4 + st.random.nextInt(3);
			int low = (int) Math.pow(10, digits - 1);
			String code = String.valueOf(low + st.random.nextInt(9 * low));
			st.smsCodes.put(mobile, code);
			JSONObject o = new JSONObject();
			o.put("code", code);
			return o;
		});
		s.route("/api/login/register", r -> {
			String mobile = r.s("mobile"), pwd = r.s("pwd"), name = r.s("name");
			if (st.userByPhone(mobile) != null)
				throw new ApiError("该手机号已注册");
			checkCode(st, r);
			if (empty(name))
				throw new ApiError("请填写昵称");
			if (empty(pwd))
				throw new ApiError("请设置密码");
			st.smsCodes.remove(mobile);
			st.addUser(mobile, pwd, name);
			return null;
		});
		s.route("/api/login/resetpwd", r -> {
			checkCode(st, r);
			Store.User u = st.userByPhone(r.s("mobile"));
			if (u == null)
				throw new ApiError("该手机号尚未注册");
			if (empty(r.s("pwd")))
				throw new ApiError("请设置密码");
			st.smsCodes.remove(u.phone);
			u.password = r.s("pwd");
			u.token = null;
			return null;
		});
		s.route("/api/login/login", r -> {
			Store.User u = st.userByPhone(r.s("mobile"));
			if (u == null || u.password == null || !u.password.equals(r.s("pwd")))
				throw new ApiError("手机号或密码错误");
			if (!empty(r.s("device_token")))
				u.device_token = r.s("device_token");
			if (!empty(r.s("imei")))
				u.imei = r.s("imei");
			do
				u.token = st.hex(16);
			while (st.userByToken(u.token) != u);
			u.lastActive = st.now();
			JSONObject o = st.userJson(u, u);
			o.put("token", u.token);
			return o;
		});
		s.route("/api/login/androidversion", r -> {
			JSONObject o = new JSONObject(true);
			o.put("version_code", st.versionCode);
			o.put("version", VERSION);
			o.put("msg", VERSION_MSG);
			o.put("url", s.url() + "/files/valrirex-" + VERSION + ".apk");
			o.put("mustbe", 0);
			return o;
		});

		s.route("/api/user/getnowtime", r -> {
			r.me();
			JSONObject o = new JSONObject();
			o.put("now_time", st.now());
			return o;
		});
		s.route("/api/user/getusermsg", r -> {
			Store.User me = r.me();
			Store.User u = r.i("uid") == 0 ? me : st.user(r.i("uid"));
			if (u == null)
				throw new ApiError("用户不存在");
			JSONObject o = st.userJson(u, me);
			Store.Friendship f = u == me ? null : st.friendship(me.id, u.id);
			o.put("friend_num", st.friendIds(u.id).size());
			o.put("is_friend", f == null ? 0 : 1);
			JSONObject fm = null;
			if (f != null) {
				fm = new JSONObject();
				fm.put("remark", f.remark);
				fm.put("disturb", f.disturb);
			}
			o.put("friendMsg", fm);
			o.put("disturb", f == null ? "0" : f.disturb);
			o.put("show_pic", new ArrayList<String>(st.recentPictures.apply(u.id, me.id)));
			o.put("tour", new ArrayList<JSONObject>(st.tours.apply(u.id)));
			return o;
		});
		s.route("/api/user/getusersbyclientid", r -> {
			Store.User me = r.me();
			JSONArray out = new JSONArray();
			for (String c : clientIds(r.s("param") != null ? r.s("param") : r.s("clientids"))) {
				Store.User u = st.userByClient(c);
				if (u != null)
					out.add(st.userJson(u, me));
			}
			return out;
		});
		s.route("/api/user/setname", r -> {
			Store.User me = r.me();
			if (empty(r.s("name")))
				throw new ApiError("昵称不能为空");
			me.name = r.s("name");
			return null;
		});
		s.route("/api/user/setcity", r -> {
			Store.User me = r.me();
			if (empty(r.s("city")))
				throw new ApiError("请选择城市");
			me.city = r.s("city");
			return null;
		});
		s.route("/api/user/setage", r -> {
			Store.User me = r.me();
			if (r.i("age") <= 0 || r.i("sex") < 0 || r.i("sex") > 1)
				throw new ApiError("年龄或性别不对");
			me.age = r.i("age");
			me.sex = r.i("sex");
			return null;
		});
		s.route("/api/user/setdescribe", r -> {
			Store.User me = r.me();
			me.describe = r.s("describe") == null ? "" : r.s("describe");
			return null;
		});
		s.route("/api/user/setpic", r -> {
			Store.User me = r.me();
			if (r.file("pic") == null)
				throw new ApiError("请选择图片");
			me.pic = st.saveFile(r.file("pic"), r.ext("pic"));
			return null;
		});
	}

	/** The code sent last to `mobile` must exist and be the one given. */
	static void checkCode(Store st, Req r) throws ApiError {
		String sent = st.smsCodes.get(r.s("mobile"));
		if (sent == null || !sent.equals(r.s("code")))
			throw new ApiError("验证码错误");
	}

	/** Client ids from a JSON array (of ids, of {"clientid"} objects or of their JSON strings) or a comma list. */
	static List<String> clientIds(String param) {
		List<String> l = new ArrayList<String>();
		if (param == null)
			return l;
		if (!param.trim().startsWith("[")) {
			for (String c : param.split(","))
				if (!c.trim().isEmpty())
					l.add(c.trim());
			return l;
		}
		for (Object o : JSON.parseArray(param)) {
			if (o instanceof String && ((String) o).trim().startsWith("{"))
				o = JSON.parseObject((String) o);
			l.add(o instanceof JSONObject ? ((JSONObject) o).getString("clientid") : String.valueOf(o));
		}
		return l;
	}

	/** Absent, empty, or a null the client wrote out as text. */
	static boolean empty(String s) {
		return s == null || s.isEmpty() || "null".equals(s);
	}
}
