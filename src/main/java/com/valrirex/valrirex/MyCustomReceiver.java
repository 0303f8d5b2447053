package com.valrirex.valrirex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valrirex.valrirex.fragment.ChatFragment;
import com.valrirex.valrirex.fragment.DynamicFragment;
import com.valrirex.valrirex.fragment.MessageFragment;

/**
 * Receives the push payloads, {"action", "type", "data"} in the extra "com.avos.avoscloud.Data",
 * and hands each type to the screen it concerns: "vote" and "refresh" to the room chat, "out" when
 * the user was removed from the current room, "dynamic" to the posts tab, "friend" to the
 * message tab.
 */
public class MyCustomReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String str = intent.getStringExtra("com.avos.avoscloud.Data");
		if (str == null)
			return;
		JSONObject json = JSON.parseObject(str);
		String type = json.getString("type");
		JSONObject data = json.getJSONObject("data");
		if ("vote".equals(type)) {
			ChatFragment.onPush(data.toJavaObject(PushMessage.class));
		} else if ("refresh".equals(type)) {
			ChatFragment.onPush(data.toJavaObject(RefreshClass.class));
		} else if ("out".equals(type)) {
			if (ChatFragment.train != null && data.getIntValue("room_id") == ChatFragment.train.id)
				ChatFragment.onout();
		} else if ("dynamic".equals(type)) {
			DynamicFragment.onPush();
		} else if ("friend".equals(type)) {
			MessageFragment.onPush();
		}
	}

	/**
	 * A vote started in room room_id: id is the vote's, msg its reason.
	 */
	public static class PushMessage {
		private int id;
		private int room_id;
		private String from_name;
		private String to_name;
		private String msg;

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public int getRoom_id() {
			return room_id;
		}

		public void setRoom_id(int room_id) {
			this.room_id = room_id;
		}

		public String getFrom_name() {
			return from_name;
		}

		public void setFrom_name(String from_name) {
			this.from_name = from_name;
		}

		public String getTo_name() {
			return to_name;
		}

		public void setTo_name(String to_name) {
			this.to_name = to_name;
		}

		public String getMsg() {
			return msg;
		}

		public void setMsg(String msg) {
			this.msg = msg;
		}
	}

	/**
	 * The online count num of the room whose conversation is object_id.
	 */
	public static class RefreshClass {
		private String object_id;
		private int num;

		public String getObject_id() {
			return object_id;
		}

		public void setObject_id(String object_id) {
			this.object_id = object_id;
		}

		public int getNum() {
			return num;
		}

		public void setNum(int num) {
			this.num = num;
		}
	}
}
