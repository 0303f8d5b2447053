/*
 * Tests friend features from start to end: each test makes accounts, sets up the server side
 * directly through server.store or the api helper, and then steps through the app's screens with
 * clicks, typing and waits. The api helper calls the HTTP API as another device would, logging the
 * user in first when needed. Assertions read list rows built fresh from adapters, action-bar
 * menus, dialogs and the static MessageFragment.friendData group list that the friends tab fills.
 * The helpers at the bottom hold this shared access so the tests read as user steps.
 */
package com.valrirex.valrirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.PushService;
import com.valrirex.server.Store;
import com.valrirex.valrirex.dbbean.Friend;
import com.valrirex.valrirex.dbbean.FriendGroup;
import com.valrirex.valrirex.fragment.MessageFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FriendTest extends AppTest {

	@Test
	public void addFriendByRequestAgreeAndRefuse() throws Exception {
		// account returns the new phone number, which user, login and api all key on; B gets a
		// unique name so the name search finds only B.
		String a = account("甲", "pw"), b = account(unique("乙"), "pw"), c = account("丙", "pw");
		Store.User ua = user(a), ub = user(b), uc = user(c);
		login(a, "pw").findViewById(R.id.ib_addFrend).performClick();
		Activity add = next();
		click(add, R.id.btn_search);
		waitForToast("请输入关键字");
		type(add, R.id.et_search, ub.name);
		click(add, R.id.btn_search);
		ListView found = add.findViewById(R.id.lv_sesarch_result);
		// Two rows: B, plus the trailing row of the add screen that the users-around test opens by
		// clicking the last position.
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
		// C's request goes straight to the server, so B has two requests waiting and the badge
		// should read 2.
		api(uc, "/api/friend/friendapply", "uid", ub.id, "msg", "我是丙");

		MainActivity mainB = login(b, "pw");
		ListView msgs = mainB.findViewById(R.id.lv_msglist);
		waitFor("badge 2", () -> "2".equals(badge(msgs)));
		msgs.performItemClick(null, 0, 0);
		Activity news = next();
		ListView applies = news.findViewById(R.id.lv_new_friends);
		waitFor("two requests", () -> applies.getAdapter().getCount() == 2);
		View first = row(applies, 0), second = row(applies, 1);
		// The two requests may come in either order, so each row is identified by its name and not
		// by its position.
		View fromA = text(first, R.id.tv_name).equals("甲") ? first : second, fromC = fromA == first ? second : first;
		assertEquals("我是甲", text(fromA, R.id.tv_remark));
		fromA.findViewById(R.id.btn_agree).performClick();
		waitForToast("已同意");
		fromC.findViewById(R.id.btn_refuse).performClick();
		waitForToast("已拒绝");
		// Agreeing and refusing both remove the request from the list, leaving it empty.
		assertEquals(0, applies.getAdapter().getCount());
		// Forces a push poll so B's app refreshes without waiting for the timer, which clears the
		// badge and lists A.
		PushService.pollNow();
		waitFor("badge gone, A ungrouped", () -> badge(msgs) == null && ungrouped(ua.id));
		assertTrue(server.store.areFriends(ua.id, ub.id));
		assertFalse(server.store.areFriends(uc.id, ub.id));
		// Logging in as A again must show the new friendship from A's side too.
		login(a, "pw");
		waitFor("B ungrouped for A", () -> ungrouped(ub.id));
	}

	@Test
	public void usersAroundNearestFirstOrLocationError() throws Exception {
		String a = account("甲", "pw"), b = account(unique("近"), "pw"), c = account(unique("远"), "pw");
		Store.User ub = user(b), uc = user(c);
		// Both users share longitude 116.4 with the device set below, so only latitude differs:
		// 0.001 degrees is about 111 m and 0.02 degrees about 2.2 km, which gives the expected
		// labels.
		place(ub, 39.901);
		place(uc, 39.92);
		// Only C has just been active, so C shows as online and B as offline.
		uc.lastActive = server.store.now();
		System.setProperty("ff.lat", "39.9");
		System.setProperty("ff.lng", "116.4");
		try {
			login(a, "pw").findViewById(R.id.ib_addFrend).performClick();
			ListView add = next().findViewById(R.id.lv_sesarch_result);
			// The last row of the add-friend list opens the users-around screen.
			add.performItemClick(null, add.getAdapter().getCount() - 1, 0);
			ListView around = next().findViewById(R.id.listView);
			waitFor("users around", () -> around.getAdapter().getCount() >= 2);
			List<String> rows = new ArrayList<String>();
			for (int i = 0; i < around.getAdapter().getCount(); i++) {
				View v = row(around, i);
				rows.add(text(v, R.id.tv_name) + " " + text(v, R.id.tv_distance) + " " + text(v, R.id.tv_status));
			}
			// Both rows must be present, with the nearer one listed first.
			int near = rows.indexOf(ub.name + " 111m [离线]"), far = rows.indexOf(uc.name + " 2.2km [在线]");
			assertTrue(rows.toString(), near >= 0 && far > near);
		} finally {
			System.clearProperty("ff.lat");
			System.clearProperty("ff.lng");
		}
		// With the location properties cleared, the screen has no position and must toast the
		// location error.
		open(UsersAroundActivity.class);
		waitForToast("定位失败");
	}

	@Test
	public void groupsCreateMoveRenameDelete() throws Exception {
		String a = account("甲", "pw"), b = account("乙", "pw");
		Store.User ua = user(a), ub = user(b);
		server.store.befriend(ua.id, ub.id);
		MainActivity main = login(a, "pw");
		ExpandableListView list = main.findViewById(R.id.el_frend_list);
		waitFor("B ungrouped", () -> ungrouped(ub.id));
		// The negative button of the default group's long-press dialog opens group management; its
		// intent is kept so a result can be delivered to main later.
		press(longClickGroup(list, 0), AlertDialog.BUTTON_NEGATIVE);
		Intent toManage = shadowOf(main).peekNextStartedActivity();
		Activity manage = next();
		// Menu 0 on this screen finishes it straight away, so a fresh management screen is opened
		// to create the group.
		menu(manage, 0);
		assertTrue(manage.isFinishing());
		manage = open(GroupManageActivity.class);
		type(manage, R.id.et_name, "同事");
		menu(manage, 0);
		waitFor("group made", manage::isFinishing);
		// Handing RESULT_OK back to main makes it reload its groups, so the new group shows up.
		shadowOf(main).receiveResult(toManage, Activity.RESULT_OK, null);
		waitFor("同事 listed", () -> group("同事") != null);

		list.expandGroup(0);
		// With group 0 expanded, flat position 1 is its first child, which is B.
		list.performItemClick(null, 1, 0);
		Activity info = next();
		waitFor("profile", () -> info.findViewById(R.id.ll_userinfo).getVisibility() == View.VISIBLE);
		click(info, R.id.tv_group);
		waitFor("group choice", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Item 0 of the group choice is 同事, the only group made so far.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitForToast("修改成功");
		resume(main);
		waitFor("B under 同事", () -> group("同事") != null && group("同事").getFriends().size() == 1 && !ungrouped(ub.id));
		// Once B has moved, the default group is empty and is left out, so 同事 is the only group
		// listed.
		assertEquals(1, MessageFragment.friendData.size());

		// Group 0 is now 同事; the positive button opens the rename dialog, whose custom view is the
		// name field.
		press(longClickGroup(list, 0), AlertDialog.BUTTON_POSITIVE);
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(edit).getView()).setText("同事们");
		press(edit, AlertDialog.BUTTON_POSITIVE);
		waitFor("renamed", () -> group("同事们") != null);
		// The rename screen takes the group's id and current name as extras and must show that
		// name in its field.
		Activity change = open(ChangeGroupActivity.class, new Intent(main, ChangeGroupActivity.class)
				.putExtra("id", group("同事们").getId()).putExtra("name", "同事们"));
		assertEquals("同事们", text(change.findViewById(R.id.et_name), R.id.et_name));
		type(change, R.id.et_name, "老同事");
		menu(change, 0);
		waitFor("renamed again", change::isFinishing);

		api(ua, "/api/friend/addgroup", "name", "家人");
		ListView groups = open(GroupManageActivity.class).findViewById(R.id.lv_groups);
		waitFor("groups", () -> groups.getAdapter().getCount() == 2);
		View row = row(groups, 0);
		assertEquals("老同事", text(row, R.id.tv_name));
		// Clicking a group name opens a delete confirmation; both dialogs are opened before either
		// is confirmed, so each must delete its own group even after the list has changed under
		// it.
		click(row, R.id.tv_name);
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		click(row(groups, 1), R.id.tv_name);
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		press(first, AlertDialog.BUTTON_POSITIVE);
		waitFor("one deleted", () -> groups.getAdapter().getCount() == 1);
		press(second, AlertDialog.BUTTON_POSITIVE);
		waitFor("both deleted", () -> groups.getAdapter().getCount() == 0);
		resume(main);
		// With both groups gone, B falls back to the default group, which is again the only group.
		waitFor("B ungrouped again", () -> ungrouped(ub.id) && MessageFragment.friendData.size() == 1);
	}

	@Test
	public void profileRemarkDisturbMessageDelete() throws Exception {
		String a = account("甲", "pw"), b = account("乙", "pw");
		Store.User ua = user(a), ub = user(b);
		ub.age = 25;
		ub.city = "上海";
		ub.describe = "爱旅行";
		server.store.befriend(ua.id, ub.id);
		// B gets one post with a small picture and one room starting 86400 after now, which the
		// profile tiles below reflect.
		api(ub, "/api/show/addshow", "content", "风景", "pic", new byte[] { 1, 2, 3 });
		api(ub, "/api/room/createroom", "type", 1, "name", "CA1501", "begintime", server.store.now() + 86400);
		MainActivity main = login(a, "pw");
		ExpandableListView list = main.findViewById(R.id.el_frend_list);
		waitFor("B ungrouped", () -> ungrouped(ub.id));
		list.expandGroup(0);
		list.performItemClick(null, 1, 0);
		Activity info = next();
		waitFor("profile", () -> info.findViewById(R.id.ll_userinfo).getVisibility() == View.VISIBLE);
		View root = info.findViewById(R.id.container_root);
		assertEquals("乙 25 上海 爱旅行", text(root, R.id.tv_name) + " " + text(root, R.id.tv_age) + " "
				+ text(root, R.id.tv_location) + " " + text(root, R.id.tv_personalized_signature));
		// The expected visibility for four tiles of B's profile, given one post with a picture and
		// one room.
		int[] tiles = { R.id.imageView1, R.id.imageView2, R.id.imageView5, R.id.imageView6 };
		int[] shown = { View.VISIBLE, View.INVISIBLE, View.VISIBLE, View.GONE };
		for (int i = 0; i < tiles.length; i++)
			assertEquals(shown[i], root.findViewById(tiles[i]).getVisibility());

		click(info, R.id.tv_remark_name);
		// The intent is kept before next() consumes it, so the remark screen's result can be
		// handed back to the profile.
		Intent toMark = shadowOf(info).peekNextStartedActivity();
		Activity mark = next();
		type(mark, R.id.et_name, "老乙");
		menu(mark, 0);
		waitForToast("修改成功");
		shadowOf(info).receiveResult(toMark, Activity.RESULT_OK, null);
		waitFor("remark shown", () -> text(root, R.id.tv_name).equals("老乙"));
		resume(main);
		// The remark must also replace the name in the friends list once main reloads on resume.
		waitFor("remark listed", () -> text(list.getExpandableListAdapter().getChildView(0, 0, false, null, list), R.id.tv_name).equals("老乙"));

		click(info, R.id.tv_no_disturbing);
		// The no-disturb toggle is stored on the friendship as the string "1".
		waitFor("disturb on", () -> "1".equals(server.store.friendship(ua.id, ub.id).disturb));
		click(info, R.id.btn_send_msg);
		Intent chat = shadowOf(info).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// The chat is opened with B's id and the remark in place of the name.
		assertEquals(ub.id + " 老乙", chat.getIntExtra("uid", 0) + " " + chat.getStringExtra("name"));
		menu(info, 0);
		// The negative button of the confirmation removes the friendship, which must then be gone
		// in both directions.
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		waitFor("unfriended", () -> !server.store.areFriends(ua.id, ub.id) && !server.store.areFriends(ub.id, ua.id));
	}

	@Test
	public void searchFindsFriendsPostsAndMessagesGroupedByPeer() throws Exception {
		// A unique word, so only this test's accounts, posts and messages can match.
		String w = unique("词");
		Store.User ua = user(account("甲", "pw")), ub = user(account("乙" + w, "pw")), uc = user(account("丙", "pw"));
		server.store.befriend(ua.id, ub.id);
		api(ua, "/api/show/addshow", "content", "今天" + w);
		api(ua, "/api/room/message", "reply", ub.id, "type", 0, "content", "问" + w);
		api(ua, "/api/room/message", "reply", uc.id, "type", 0, "content", w + "一");
		api(uc, "/api/room/message", "reply", ua.id, "type", 0, "content", w + "二");
		// This message lacks the word, so C's conversation has two matches, one in each direction.
		api(ua, "/api/room/message", "reply", uc.id, "type", 0, "content", "无关");
		login(ua.phone, "pw").findViewById(R.id.ib_search).performClick();
		Activity search = next();
		type(search, R.id.et_search, w);
		click(search, R.id.btn_search);
		ListView results = search.findViewById(R.id.lv_sesarch_result);
		// Seven rows: three section titles, plus B as a friend, A's post, the chat with B and a
		// summary for C.
		waitFor("results", () -> results.getAdapter().getCount() == 7);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < 7; i++) {
			View v = row(results, i);
			// Title rows carry tv_title; every other row is read as name:content.
			rows.add(v.findViewById(R.id.tv_title) != null ? text(v, R.id.tv_title) : text(v, R.id.tv_name) + ":" + text(v, R.id.tv_content));
		}
		assertEquals("[好友, 乙" + w + ":, 动态, 甲:今天" + w + ", 聊天内容, 乙" + w + ":问" + w + ", 丙:共有 2 条含有相关字段的聊天内容记录]", rows.toString());

		((View) row(results, 5).findViewById(R.id.tv_content).getParent()).performClick();
		// The chat opened from a matched message gets the peer's id and the message text.
		waitFor("chat opened", () -> shadowOf(search).peekNextStartedActivity() != null);
		Intent chat = shadowOf(search).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(ub.id + " 问" + w, chat.getIntExtra("uid", 0) + " " + chat.getStringExtra("content"));
		((View) row(results, 6).findViewById(R.id.tv_content).getParent()).performClick();
		// C's summary row opens a hit list for the search word rather than a chat.
		assertEquals(w, shadowOf(search).peekNextStartedActivity().getStringExtra("word"));
		ListView hits = next().findViewById(R.id.listView);
		assertEquals(3, hits.getAdapter().getCount());
		assertEquals(w + "二", text(row(hits, 2), R.id.tv_content));
	}

	@Test
	public void groupCheckboxesCheckTheirFriendsAndSurviveReuse() throws Exception {
		Store.User ua = user(account("甲", "pw")), ub = user(account("乙", "pw")), uc = user(account("丙", "pw"));
		server.store.befriend(ua.id, ub.id);
		server.store.befriend(ua.id, uc.id);
		api(ua, "/api/friend/addgroup", "name", "同事");
		// The new group is the first one getgroup returns, and its id is used to move C into it.
		int gid = ((JSONArray) api(ua, "/api/friend/getgroup")).getJSONObject(0).getIntValue("id");
		api(ua, "/api/friend/setgroup", "id", uc.id, "group_id", gid);
		login(ua.phone, "pw");
		Activity check = open(CheckFriendsActivity.class);
		ExpandableListView list = check.findViewById(R.id.listView1);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Two groups: 同事 holding C, then the default group holding B.
		waitFor("groups", () -> adapter.getGroupCount() == 2);
		View group = adapter.getGroupView(0, true, null, list);
		// Checking group 0 must also check its only friend, C.
		click(group, R.id.cb_check);
		Friend c = (Friend) adapter.getChild(0, 0), b = (Friend) adapter.getChild(1, 0);
		assertTrue(((FriendGroup) adapter.getGroup(0)).isChecked() && c.isChecked());
		// Binding the same view for group 1 must show group 1's unchecked state without changing
		// group 0, so checked state lives in the data and not in the recycled view.
		adapter.getGroupView(1, true, group, list);
		assertFalse(((CheckBox) group.findViewById(R.id.cb_check)).isChecked());
		assertTrue(((FriendGroup) adapter.getGroup(0)).isChecked());
		// Unchecking C also unchecks its group, since the group no longer has every friend
		// checked.
		click(adapter.getChildView(0, 0, true, null, list), R.id.cb_check);
		assertFalse(c.isChecked() || ((FriendGroup) adapter.getGroup(0)).isChecked());
		// The reused view is now bound to group 1, so this click checks B.
		click(group, R.id.cb_check);
		assertTrue(b.isChecked());
		menu(check, 0);
		// Only B is still checked, so the result holds just B's id.
		assertEquals(String.valueOf(ub.id), shadowOf(check).getResultIntent().getStringExtra("users"));
	}

	/**
	 * Fixes the longitude at 116.4 so distances depend on latitude alone.
	 */
	static void place(Store.User u, double lat) {
		u.lat = lat;
		u.lng = 116.4;
		u.hasPosition = true;
	}

	/**
	 * Looks the group up by name in the list the friends tab fills; null when that list does not
	 * have it.
	 */
	static FriendGroup group(String name) {
		for (FriendGroup g : MessageFragment.friendData)
			if (g.getName().equals(name))
				return g;
		return null;
	}

	/** Long-presses a group row of the friends list; returns the dialog it shows. */
	static AlertDialog longClickGroup(ExpandableListView list, int group) {
		View v = list.getExpandableListAdapter().getGroupView(group, false, null, list);
		list.getOnItemLongClickListener().onItemLongClick(list, v, group, 0);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The user comes back to the screen. */
	static void resume(Activity a) {
		// Invokes onResume by reflection without going through the lifecycle, so whatever the
		// screen reloads there runs again.
		ReflectionHelpers.callInstanceMethod(a, "onResume");
	}

	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs the work the button click posted to the main looper before the caller checks
		// anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(View v, int id) {
		v.findViewById(id).performClick();
	}

	static String unique(String name) {
		// Appends part of a fresh phone number so the name differs between accounts and runs.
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
		// Builds a fresh row with no recycled view, so the reading does not depend on what the
		// list has laid out.
		return lv.getAdapter().getView(position, null, lv);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The request count on the message list's first row, null when hidden. */
	static String badge(ListView msgs) {
		// The count is shown in the first row's tv_name view.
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
		// A user with no token logs in first; the login path itself is excluded, so this call
		// cannot recurse.
		if (u.token == null && !path.endsWith("login"))
			api(u, "/api/login/login", "mobile", u.phone, "pwd", u.password);
		String boundary = "b0und4ry";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// kv holds name, value pairs; a byte[] value is sent as a file part named p.png, and any
		// other value as UTF-8 text.
		for (int i = 0; i < kv.length; i += 2) {
			boolean file = kv[i + 1] instanceof byte[];
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + kv[i] + "\""
					+ (file ? "; filename=\"p.png\"" : "") + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			body.write(file ? (byte[]) kv[i + 1] : String.valueOf(kv[i + 1]).getBytes(StandardCharsets.UTF_8));
			body.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		// The token goes in the query string, not in the form body.
		HttpURLConnection con = (HttpURLConnection) new URL(server.url() + path + (u.token == null ? "" : "?token=" + u.token)).openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		con.getOutputStream().write(body.toByteArray());
		try (InputStream in = con.getInputStream()) {
			JSONObject o = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			// Any non-zero status fails the test, with the server's msg as the failure text.
			assertEquals(o.getString("msg"), 0, o.getIntValue("status"));
			return o.get("data");
		}
	}
}
