package com.valrirex.valrirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.PushService;
import com.valrirex.server.Store;
import com.valrirex.valrirex.dbbean.Friend;
import com.valrirex.valrirex.dbbean.FriendGroup;
import com.valrirex.valrirex.fragment.MessageFragment;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class FriendTest extends AppTest {

	@Test
	public void addFriendByRequestAgreeAndRefuse() throws Exception {
		String a = account("甲", "pw"), b = account(unique("乙"), "pw"), c = account("丙", "pw");
		Store.User ua = user(a), ub = user(b), uc = user(c);
		login(a, "pw").findViewById(R.id.ib_addFrend).performClick();
		Activity add = next();
		click(add, R.id.btn_search);
		waitForToast("请输入关键字");
		type(add, R.id.et_search, ub.name);
		click(add, R.id.btn_search);
		ListView found = add.findViewById(R.id.lv_sesarch_result);
		waitFor("B found", () -> found.getAdapter().getCount() == 2);
		found.performItemClick(null, 0, 0);
		Activity info = next();
		View addButton = info.findViewById(R.id.btn_add_friend);
		waitFor("profile", () -> addButton.getVisibility() == View.VISIBLE);
		addButton.performClick();
		Activity request = next();
		type(request, R.id.editText1, "我是甲");
		menu(request, 0);
		waitForToast("发送成功！");
		api(uc, "/api/friend/friendapply", "uid", ub.id, "msg", "我是丙");

		MainActivity mainB = login(b, "pw");
		ListView msgs = mainB.findViewById(R.id.lv_msglist);
		waitFor("badge 2", () -> "2".equals(badge(msgs)));
		msgs.performItemClick(null, 0, 0);
		Activity news = next();
		ListView applies = news.findViewById(R.id.lv_new_friends);
		waitFor("two requests", () -> applies.getAdapter().getCount() == 2);
		View first = row(applies, 0), second = row(applies, 1);
		View fromA = text(first, R.id.tv_name).equals("甲") ? first : second, fromC = fromA == first ? second : first;
		assertEquals("我是甲", text(fromA, R.id.tv_remark));
		fromA.findViewById(R.id.btn_agree).performClick();
		waitForToast("已同意");
		fromC.findViewById(R.id.btn_refuse).performClick();
		waitForToast("已拒绝");
		assertEquals(0, applies.getAdapter().getCount());
		PushService.pollNow();
		waitFor("badge gone, A ungrouped", () -> badge(msgs) == null && ungrouped(ua.id));
		assertTrue(server.store.areFriends(ua.id, ub.id));
		assertFalse(server.store.areFriends(uc.id, ub.id));
		login(a, "pw");
		waitFor("B ungrouped for A", () -> ungrouped(ub.id));
	}

	static String unique(String name) {
		return name + newPhone().substring(5);
	}

	static Store.User user(String phone) {
		return server.store.userByPhone(phone);
	}

	/** Clicks the action bar's i-th menu. */
	static void menu(Activity a, int i) {
		((ViewGroup) a.findViewById(R.id.ll_actionbar_menucontainer)).getChildAt(i).performClick();
	}

	static View row(ListView lv, int position) {
		return lv.getAdapter().getView(position, null, lv);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The request count on the message list's first row, null when hidden. */
	static String badge(ListView msgs) {
		TextView t = row(msgs, 0).findViewById(R.id.tv_name);
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
	}

	/** Whether the friends list shows the user in the default group. */
	static boolean ungrouped(int uid) {
		for (FriendGroup g : MessageFragment.friendData)
			for (Friend f : g.getFriends())
				if (g.getId() == -2 && f.getId() == uid)
					return true;
		return false;
	}

	/** Calls the server as the user, as another device would; returns the answer's data. */
	static Object api(Store.User u, String path, Object... kv) throws Exception {
		if (u.token == null && !path.endsWith("login"))
			api(u, "/api/login/login", "mobile", u.phone, "pwd", u.password);
		String boundary = "b0und4ry";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < kv.length; i += 2) {
			boolean file = kv[i + 1] instanceof byte[];
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + kv[i] + "\""
					+ (file ? "; filename=\"p.png\"" : "") + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			body.write(file ? (byte[]) kv[i + 1] : String.valueOf(kv[i + 1]).getBytes(StandardCharsets.UTF_8));
			body.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		HttpURLConnection con = (HttpURLConnection) new URL(server.url() + path + (u.token == null ? "" : "?token=" + u.token)).openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		con.getOutputStream().write(body.toByteArray());
		try (InputStream in = con.getInputStream()) {
			JSONObject o = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			assertEquals(o.getString("msg"), 0, o.getIntValue("status"));
			return o.get("data");
		}
	}
}
