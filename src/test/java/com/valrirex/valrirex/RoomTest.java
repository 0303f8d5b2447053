/*
 * End-to-end tests of the chat tab against the server: joining a train or flight room from the
 * input form, the fallback when a ticket scan fails, the room's chat shared between two members,
 * the members screen, voting a member out, changing rooms, and leaving a room once it has passed.
 * Other members act only through the server's HTTP API (api, other, joinG101, say, pushes), while
 * the signed-in user drives the real screens (enter, joinTrain, members). Each test travels on its
 * own day, via day(n), so that rooms stay apart. reports reads the server's report log by
 * reflection to count what the app logged.
 */
package com.valrirex.valrirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.PushService;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.valrirex.valrirex.camera.TRCardScan;
import com.valrirex.valrirex.fragment.ChatFragment;
import com.valrirex.valrirex.widgets.MyEnsureDialog;
import com.zenvabex.framework.appbase.ContextUtils;
import com.zenvabex.framework.appbase.SP;
import com.zenvabex.framework.utils.FileUitl;
import com.zenvabex.framework.widgets.RecordButton;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;

public class RoomTest extends AppTest {

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		// The decor view is searched so ids in the activity's whole window can be found.
		return text(a.getWindow().getDecorView(), id);
	}

	static void pick(int index) {
		// The item is clicked on whichever dialog was shown last, so callers open the list dialog
		// just before.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
	}

	/** The day in 10 + n days: each test travels on its own day, away from the other classes' trips, so each has rooms of its own. */
	static Calendar day(int n) {
		Calendar c = Calendar.getInstance();
		// The 10-day offset keeps these dates clear of the trips other test classes record, which
		// start tomorrow.
		c.add(Calendar.DAY_OF_MONTH, 10 + n);
		return c;
	}

	/** Picks the day in n days in the date dialog that the view opens. */
	static void day(Activity m, int id, int n) {
		click(m, id);
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar c = day(n);
		// Month is passed through zero-based as Calendar holds it, matching
		// DatePickerDialog.updateDate.
		d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button's date callback updates the form through posted work, so the looper
		// is idled.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static boolean shown(Activity m, int id) {
		return m.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Logs in and waits for the chat tab's input form (no room; no camera on SDK 35). */
	static MainActivity enter(String phone) throws Exception {
		MainActivity m = login(phone, "pw");
		// The input form only shows once the tab has found the user in no room.
		waitFor("input", () -> shown(m, R.id.frame_tab_chat_input));
		return m;
	}

	/** Joins G101 from its second to its fifth station, in n days, through the input form. */
	static void joinTrain(MainActivity m, int n) {
		type(m, R.id.et_train_number, "G101");
		// The last dialog from before is remembered so the wait below can tell when the station
		// list has opened.
		Dialog before = ShadowDialog.getLatestDialog();
		click(m, R.id.tv_train_start_city);
		waitFor("stations", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog);
		// Index 1 makes the second station the start; pick(2) on the end list then gives the
		// fifth, as in the manualInput test where they read 天津南 and 南京南.
		pick(1);
		click(m, R.id.tv_train_end_city);
		pick(2);
		click(m, R.id.et_train_car);
		// Index 4 on the carriage list is stored on the server as carriage 05.
		pick(4);
		click(m, R.id.et_train_seat);
		// The seat wheel is confirmed untouched, keeping its preset seat, which the server then
		// holds as 004D.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog5_name_btn_confirm).performClick();
		click(m, R.id.tv_train_seat_leave);
		pick(3);
		day(m, R.id.tv_train_date, n);
		click(m, R.id.btn_submit_input);
		// Both the chat frame and a conversation are needed: the frame may show before the IM
		// conversation is joined.
		waitFor("room", () -> shown(m, R.id.frame_tab_chat_chat) && m.adapter.getConversation() != null);
	}

	static JSONObject api(String path, String... form) throws Exception {
		JSONObject o = JSON.parseObject(AVOSCloud.post(path, form));
		// The server's msg becomes the failure message when status is not 0.
		assertEquals(o.getString("msg"), 0, o.getIntValue("status"));
		return o;
	}

	/** A user acting through the server alone, on device dev: returns {token, clientid, id}. */
	static JSONObject other(String name, String dev) throws Exception {
		String phone = account(name, "pw");
		// Login goes straight to the server with its own device token, so this user's pushes can
		// be polled apart from the app's.
		JSONObject u = api("/api/login/login", "mobile", phone, "pwd", "pw", "device_token", dev).getJSONObject("data");
		u.put("phone", phone);
		return u;
	}

	static JSONObject joinG101(JSONObject u, String seat, int n) throws Exception {
		Calendar c = day(n);
		c.set(Calendar.HOUR_OF_DAY, 7);
		// 7:35 matches the departure time the form shows for G101, so the server places this user
		// in the same room the form joins.
		c.set(Calendar.MINUTE, 35);
		// The begin time is sent in epoch seconds.
		return api("/api/room/createroom", "token", u.getString("token"), "type", "0", "name", "G101", "begin_num", "2", "end_num", "5",
				"begintime", "" + c.getTimeInMillis() / 1000, "seat_level", "一等座", "seat_num", seat, "carriage", "03").getJSONObject("data");
	}

	/** u sends a text to the room through the IM service. */
	static void say(JSONObject u, JSONObject room, String text) throws Exception {
		JSONObject msg = new JSONObject();
		msg.put("type", "text");
		msg.put("text", text);
		// The message body is the JSON of a text message, sent as the user's client id into the
		// room's conversation.
		AVOSCloud.post("/im/send", "clientId", u.getString("clientid"), "id", room.getString("object_id"), "msg", msg.toJSONString());
	}

	static JSONArray pushes(String dev) throws Exception {
		// The poll returns this installation's queued pushes as a JSON array.
		return JSON.parseArray(AVOSCloud.post("/push/poll", "installationId", dev));
	}

	static View row(MainActivity m, int pos) {
		ListView lv = (ListView) m.findViewById(R.id.lv_chat);
		// Rows are built from the adapter directly, so positions not laid out by the ListView can
		// still be read.
		return m.adapter.adapter.getView(pos, null, lv);
	}

	static int rows(MainActivity m) {
		return m.adapter.adapter.getCount();
	}

	/** The chat reports that the server's rooms part keeps (roommsg). */
	static int reports() {
		try {
			Class<?> rooms = Class.forName("com.valrirex.server.Rooms");
			Field of = rooms.getDeclaredField("of"), logs = rooms.getDeclaredField("logs");
			of.setAccessible(true);
			logs.setAccessible(true);
			// Rooms.of maps each server to its room state, and the size of that state's logs list
			// is the report count.
			return ((java.util.List<?>) logs.get(((java.util.Map<?, ?>) of.get(null)).get(server))).size();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static boolean has(JSONArray pushes, String type) {
		// The array's JSON text is searched for the exact pair "type":"x", so one push of that
		// type anywhere in it is enough.
		return pushes.toJSONString().contains("\"type\":\"" + type + "\"");
	}

	/** Opens the members screen from the chat tab and waits for its list. */
	static TrainMembersActivity members(MainActivity m, int count) throws Exception {
		click(m, R.id.chat_ib_userinfo);
		// The members screen is started asynchronously, so the test waits until it is queued
		// before building it.
		waitFor("members screen", () -> shadowOf(m).peekNextStartedActivity() != null);
		TrainMembersActivity t = open(TrainMembersActivity.class, started(TrainMembersActivity.class));
		// The list fills from the server, so the wait also checks its size matches the expected
		// member count.
		waitFor("members", () -> ((ListView) t.findViewById(R.id.lv_members)).getAdapter().getCount() == count);
		return t;
	}

	/** The intent of the activity of that class that the app started last. */
	static Intent started(Class<?> cls) {
		// Each intent looked at is taken off the queue, so earlier intents of other classes are
		// dropped along the way.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
				return i;
		// Running out of started intents without a match fails the test.
		throw new AssertionError(cls + " not started");
	}

	static View item(Activity a, int list, int pos) {
		ListView lv = (ListView) a.findViewById(list);
		return lv.getAdapter().getView(pos, null, lv);
	}

	static void menu(Activity a) {
		ViewGroup menus = (ViewGroup) a.findViewById(R.id.ll_actionbar_menucontainer);
		// The last item in the action bar's menu container is the one the test presses.
		menus.getChildAt(menus.getChildCount() - 1).performClick();
	}

	@Test
	public void trainManualInputJoinsTheRoom() throws Exception {
		MainActivity m = enter(account("甲", "pw"));
		type(m, R.id.et_train_number, "G9999");
		click(m, R.id.tv_train_start_city);
		// An unknown train number gives a toast and leaves the end station and seat pickers
		// disabled.
		waitForToast("未找到该车次");
		assertFalse(m.findViewById(R.id.tv_train_end_city).isEnabled());
		assertFalse(m.findViewById(R.id.et_train_seat).isEnabled());
		type(m, R.id.et_train_number, "G101");
		click(m, R.id.tv_train_start_city);
		// For a known train the seat picker becomes enabled once the stations arrive.
		waitFor("stations", () -> m.findViewById(R.id.et_train_seat).isEnabled());
		pick(1);
		click(m, R.id.tv_train_end_city);
		pick(2);
		assertEquals("天津南", text(m, R.id.tv_train_start_city));
		assertEquals("南京南", text(m, R.id.tv_train_end_city));
		// The departure time comes from the start station picked, 天津南.
		assertEquals("07:35", text(m, R.id.tv_train_time));
		click(m, R.id.btn_submit_input);
		// Without carriage, seat and date the form refuses to submit, and the server still has the
		// user in no room.
		assertEquals("请输入完整", ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.store.userByToken(SP.getToken()).roomId);
		// The number is cleared first, so joinTrain types G101 into an empty field.
		type(m, R.id.et_train_number, "");
		joinTrain(m, 1);
		assertEquals("G101", text(m, R.id.chat_tv_title));
		assertEquals("距您下车还有", text(m, R.id.tv_time_to_leavel));
		assertEquals("1", text(m, R.id.tv_online_number));
		assertTrue(text(m, R.id.tv_overtime).matches("\\d\\d+:\\d\\d:\\d\\d"));
		// Joining checks the keyboard tab box and shows the input row.
		assertTrue(m.cb_keytab.isChecked());
		assertTrue(shown(m, R.id.ll_input_content));
		JSONObject r = api("/api/room/getnowroom", "token", SP.getToken()).getJSONObject("data");
		// The server keeps carriage 05, seat 004D, 二等座 and the start station picked through the
		// form.
		assertEquals("05/004D/二等座/天津南", r.getString("carriage") + "/" + r.getString("seat_num") + "/" + r.getString("seat_level") + "/" + r.getString("from"));
		assertEquals("05", SP.getUser().getCarriage());
	}

	@Test
	public void flightNumberFillsTheFormAndJoins() throws Exception {
		MainActivity m = enter(account("甲", "pw"));
		click(m, R.id.rb_input_air);
		assertTrue(shown(m, R.id.ll_air_input_container));
		type(m, R.id.et_air_number, "CA1501");
		// A soft keyboard 300 pixels high is reported before the done action, as when typing on
		// the device.
		m.onSoftInputMethVis(300);
		((TextView) m.findViewById(R.id.et_air_number)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor("flight", () -> text(m, R.id.et_air_from).length() > 0);
		assertEquals("北京", text(m, R.id.et_air_from));
		assertEquals("上海", text(m, R.id.et_air_to));
		assertEquals("08:00", text(m, R.id.tv_air_time));
		assertEquals("经济舱", text(m, R.id.tv_air_level));
		click(m, R.id.et_air_seat);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog5_name_btn_confirm).performClick();
		// The seat wheel's preset seat for the flight is 04D.
		assertEquals("04D", text(m, R.id.et_air_seat));
		day(m, R.id.tv_air_date, 1);
		click(m, R.id.btn_submit_input);
		waitFor("room", () -> shown(m, R.id.frame_tab_chat_chat));
		assertEquals("CA1501", text(m, R.id.chat_tv_title));
		assertEquals("距您下飞机还有", text(m, R.id.tv_time_to_leavel));
		assertEquals(1, ChatFragment.train.getType());
	}

	@Test
	public void scanFallsBackToInputAndTicketScanReturnsUnread() throws Exception {
		MainActivity m = enter(account("甲", "pw"));
		// Without a camera, entering the tab shows a toast and the title for confirming the
		// details.
		assertEquals("相机不可用", ShadowToast.getTextOfLatestToast());
		assertEquals("信息确认", text(m, R.id.chat_tv_title));
		// The scan path as on SDK 29: the ticket photographed by the camera app is not recognised.
		click(m, R.id.btn_take_pic);
		Intent scanIntent = started(TRCardScan.class);
		Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "camera";
		info.activityInfo.name = "Camera";
		// A resolvable camera app is registered so the scan screen will start the capture intent.
		shadowOf(m.getPackageManager()).addResolveInfoForIntent(camera, info);
		Activity scan = open(TRCardScan.class, scanIntent);
		Intent shot = shadowOf(scan).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
		// An 8x8 blank bitmap holds no ticket, so recognition must fail and the scan screen
		// finish.
		shadowOf(scan).receiveResult(shot, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		waitFor("recognised", scan::isFinishing);
		assertEquals("识别失败", ShadowToast.getTextOfLatestToast());
		// The failure dialog is shown when the main screen resumes, so the resume is triggered by
		// hand.
		new android.app.Instrumentation().callActivityOnResume(m);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("额～小路没认出来，只能麻烦你手动输入咯～", shadowOf(d).getTitle().toString());
		// Choosing manual input clears the scanned card info and shows the input form.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertNull(ChatFragment.cardInfo);
		assertTrue(shown(m, R.id.frame_tab_chat_input));
	}

	@Test
	public void roomChatShowsBothMembersMessages() throws Exception {
		JSONObject b = other("乙", "devB");
		JSONObject room = joinG101(b, "010A", 2);
		// B shows seat number and seat level, so A's rows for B carry 010A and 一等座.
		api("/api/user/setshowseatnum", "token", b.getString("token"), "show_seat_num", "1");
		api("/api/user/setshowseatlevel", "token", b.getString("token"), "show_seat_level", "1");
		say(b, room, "你好");
		// The timestamp of B's first message is read from the server so the history row can be
		// checked against it.
		long sent = JSON.parseArray(AVOSCloud.post("/im/messages", "clientId", b.getString("clientid"), "id", room.getString("object_id"))).getJSONObject(0).getLongValue("timestamp");
		// The report count before A joins is the baseline; each of A's four messages adds one
		// report.
		int reports = reports();
		MainActivity m = enter(account("甲", "pw"));
		joinTrain(m, 2);
		assertEquals("2", text(m, R.id.tv_online_number));
		waitFor("history", () -> rows(m) == 1);
		assertEquals(sent, m.adapter.adapter.getItem(0).getTime());
		View r = row(m, 0);
		assertEquals("你好", text(r, R.id.tv_content));
		assertEquals("乙", text(r, R.id.tv_name));
		assertEquals("010A", text(r, R.id.tv_train_car_number));
		assertEquals("一等座", text(r, R.id.tv_seat_type));
		// A sends a text, an emoji, a picture from the device and a voice note.
		type(m, R.id.et_chat, "早");
		click(m, R.id.btn_send);
		waitFor("text", () -> rows(m) == 2);
		m.onEmojiconClicked(new Emojicon("\uD83D\uDE00"));
		click(m, R.id.btn_send);
		waitFor("emoji", () -> rows(m) == 3);
		File pic = new File(FileUitl.getCacheFileDir(), "p.png");
		try (FileOutputStream out = new FileOutputStream(pic)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ArrayList<String> paths = new ArrayList<String>();
		paths.add(pic.getPath());
		m.findViewById(R.id.v_pic_album).performClick();
		// The album is the next started activity; its result is faked with the path of the PNG
		// just written.
		shadowOf(m).receiveResult(shadowOf(m).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putStringArrayListExtra("data", paths));
		waitFor("picture", () -> rows(m) == 4);
		RecordButton speak = (RecordButton) m.findViewById(R.id.btn_speak);
		// Pressing the button starts a recording, and its file path is read from RecordButton's
		// private mFile field.
		speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Field f = RecordButton.class.getDeclaredField("mFile");
		f.setAccessible(true);
		// Writing three bytes gives the recording file some content to send.
		Files.write(new File((String) f.get(speak)).toPath(), new byte[] { 1, 2, 3 });
		// The button is held a bit over a second before it is released.
		Thread.sleep(1100);
		failOnce("/im/send"); // the first send of the voice note is lost; the retry sends it
		speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		waitFor("voice", () -> rows(m) == 5);
		waitFor("reports", () -> reports() == reports + 4);
		say(b, room, "再见");
		// Polling the IM client at once brings B's live message in without waiting for its timer.
		AVIMClient.pollNow();
		waitFor("B's text", () -> rows(m) == 6);
		assertEquals("乙", text(row(m, 5), R.id.tv_name));
		// B opens the room on this device (its other device has read what came in live) and sees A's four
		// messages with A's name and seat in the history.
		AVOSCloud.post("/im/poll", "clientId", b.getString("clientid"));
		MainActivity mb = login(b.getString("phone"), "pw");
		waitFor("B's history", () -> rows(mb) == 6);
		for (int i = 1; i < 5; i++)
			assertEquals("甲", text(row(mb, i), R.id.tv_name));
		assertEquals("早", text(row(mb, 1), R.id.tv_content));
		assertEquals("\uD83D\uDE00", text(row(mb, 2), R.id.tv_content));
		// View type 5 is the picture row and view type 4 the voice row.
		assertEquals(5, mb.adapter.adapter.getItemViewType(3));
		// The uploaded picture is served from the server's files path.
		assertTrue(mb.adapter.adapter.getItem(3).getFile().startsWith(server.url() + "/files/"));
		assertEquals(4, mb.adapter.adapter.getItemViewType(4));
	}

	@Test
	public void membersScreenShowsSeatsSwitchesAndLeaves() throws Exception {
		JSONObject b = other("乙", "devM");
		joinG101(b, "020B", 3);
		api("/api/user/setshowseatnum", "token", b.getString("token"), "show_seat_num", "1");
		// Setting B's age to 30 and sex to 1 makes the status read [30] in the colour for sex 1.
		api("/api/user/setage", "token", b.getString("token"), "age", "30", "sex", "1");
		MainActivity m = enter(account("甲", "pw"));
		joinTrain(m, 3);
		TrainMembersActivity t = members(m, 2);
		View rb = item(t, R.id.lv_members, 0), ra = item(t, R.id.lv_members, 1);
		assertEquals("乙", text(rb, R.id.tv_name));
		assertEquals("[30]", text(rb, R.id.tv_status));
		assertEquals(ContextUtils.getSexColor(1), ((TextView) rb.findViewById(R.id.tv_status)).getCurrentTextColor());
		assertEquals("020B", text(rb, R.id.tv_seat));
		// B shows seat numbers but not seat level, so the level view is hidden while the seat
		// shows.
		assertEquals(View.GONE, rb.findViewById(R.id.tv_level).getVisibility());
		assertEquals("甲", text(ra, R.id.tv_name));
		assertEquals(View.GONE, ra.findViewById(R.id.tv_seat).getVisibility());
		((CheckBox) t.findViewById(R.id.rb_view_my_level)).setChecked(true);
		// Checking the box sets show_seat_level on the server, then the row of the current user
		// shows its level.
		waitFor("level shown", () -> server.store.userByToken(SP.getToken()).show_seat_level == 1);
		waitFor("my row", () -> item(t, R.id.lv_members, 1).findViewById(R.id.tv_level).getVisibility() == View.VISIBLE);
		assertEquals("二等座", text(item(t, R.id.lv_members, 1), R.id.tv_level));
		// This poll empties B's queue, so the later poll only holds pushes sent when A leaves.
		pushes("devM");
		// onClick with null is the leave action; the negative button of its confirm dialog goes
		// ahead.
		t.onClick(null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor("left", t::isFinishing);
		// The members screen's result is handed to the main screen, which goes back to the input
		// form.
		shadowOf(m).receiveResult(new Intent(m, TrainMembersActivity.class), shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
		assertTrue(shown(m, R.id.frame_tab_chat_input));
		assertFalse(m.cb_keytab.isChecked());
		assertEquals(0, server.store.userByToken(SP.getToken()).roomId);
		JSONArray toB = pushes("devM");
		assertTrue(has(toB, "refresh"));
		// B's refresh push gives the new room count of 1, now that A has left.
		assertEquals(1, toB.getJSONObject(0).getJSONObject("data").getIntValue("num"));
	}

	@Test
	public void voteFromProfilePutsTheMemberOut() throws Exception {
		JSONObject[] u = new JSONObject[5];
		JSONObject room = null;
		// Five other users join the same G101 room, so A's join brings the members to six.
		for (int i = 0; i < 5; i++) {
			u[i] = other("乘客" + i, "dev" + i);
			room = joinG101(u[i], "00" + i + "A", 4);
		}
		MainActivity m = enter(account("甲", "pw"));
		joinTrain(m, 4);
		// A reports u0 from the member's profile: report -> reason -> 发起投票.
		TrainMembersActivity t = members(m, 6);
		ListView lv = (ListView) t.findViewById(R.id.lv_members);
		lv.performItemClick(null, 0, 0);
		Activity info = open(UserInfoActivity.class, started(UserInfoActivity.class));
		menu(info);
		SelectReasonActivity reason = open(SelectReasonActivity.class, started(SelectReasonActivity.class));
		menu(reason);
		// Pressing the menu with no reason chosen gives a toast.
		assertEquals("选择原因", ShadowToast.getTextOfLatestToast());
		ListView reasons = (ListView) reason.findViewById(R.id.lv_reason);
		CheckBox first = (CheckBox) reasons.getChildAt(0).findViewById(R.id.cb_check);
		first.setChecked(true);
		first.setChecked(false);
		// The toast log is reset so the next assert sees only the toast from the second press.
		ShadowToast.reset();
		menu(reason);
		assertEquals("选择原因", ShadowToast.getTextOfLatestToast());
		first.setChecked(true);
		((CheckBox) reasons.getChildAt(1).findViewById(R.id.cb_check)).setChecked(true);
		shadowOf(Looper.getMainLooper()).idle();
		// Reasons are single choice: checking the second unchecks the first.
		assertFalse(((CheckBox) reasons.getChildAt(0).findViewById(R.id.cb_check)).isChecked());
		menu(reason);
		waitForToast("投票成功");
		assertTrue(has(pushes("dev1"), "vote"));
		AVIMClient.pollNow();
		// The vote appears as the last chat row, flagged isTouPiao.
		waitFor("vote in the chat", () -> rows(m) > 0 && m.adapter.adapter.getItem(rows(m) - 1).isTouPiao);
		View v = row(m, rows(m) - 1);
		assertEquals("甲 对 乘客0 发起了投票", text(v, R.id.tv_name));
		assertEquals("恶意广告", text(v, R.id.tv_seat_type));
		assertEquals("投票中", text(v, R.id.tv_nam));
		// Two more agree: three of the five others, so u0 is put out.
		JSONObject vote = JSON.parseObject(JSON.parseArray(AVOSCloud.post("/im/messages", "clientId", u[1].getString("clientid"), "id",
				room.getString("object_id"), "limit", "1")).getJSONObject(0).getString("attrs"));
		api("/api/room/vote", "token", u[1].getString("token"), "id", vote.getString("id"), "status", "1");
		// One agreement is not enough, since with A that makes two of the five others; the second
		// makes three and puts u0 out.
		assertFalse(has(pushes("dev0"), "out"));
		api("/api/room/vote", "token", u[2].getString("token"), "id", vote.getString("id"), "status", "1");
		assertTrue(has(pushes("dev0"), "out"));
		// u1 reports u2: the vote dialog shows here, and A's answer goes to vote.
		api("/api/room/beginvote", "token", u[1].getString("token"), "to_uid", u[2].getString("id"), "room_id", room.getString("id"), "msg", "色情低俗");
		// Polling pushes at once brings u1's vote to this device, which shows it in a
		// MyEnsureDialog.
		PushService.pollNow();
		waitFor("vote dialog", () -> ShadowDialog.getLatestDialog() instanceof MyEnsureDialog);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("理由：色情低俗", ((TextView) d.findViewById(R.id.tv_reason)).getText().toString());
		d.findViewById(R.id.btn_agree).performClick();
		waitForToast("投票成功");
		// u3 reports A, two agree: A gets the put-out push and the tab returns to input.
		api("/api/room/beginvote", "token", u[3].getString("token"), "to_uid", "" + server.store.userByToken(SP.getToken()).id,
				"room_id", room.getString("id"), "msg", "恶意广告");
		int id = JSON.parseObject(JSON.parseArray(AVOSCloud.post("/im/messages", "clientId", u[1].getString("clientid"), "id",
				room.getString("object_id"), "limit", "1")).getJSONObject(0).getString("attrs")).getIntValue("id");
		api("/api/room/vote", "token", u[1].getString("token"), "id", "" + id, "status", "1");
		api("/api/room/vote", "token", u[4].getString("token"), "id", "" + id, "status", "1");
		PushService.pollNow();
		// Once two agree, A is put out: a toast names the room and the tab returns to input.
		waitFor("put out", () -> ShadowToast.showedToast("您已被踢出聊天室:G101"));
		assertTrue(shown(m, R.id.frame_tab_chat_input));
		// The member picker leads to the same reason screen.
		Intent pickIntent = new Intent(m, TouPiaoSelectMemberActivity.class).putExtra("mem", "[{\"id\":7,\"name\":\"丙\"},{\"id\":8,\"name\":\"丁\"}]").putExtra("uid", 7).putExtra("room", 3);
		TouPiaoSelectMemberActivity pick = open(TouPiaoSelectMemberActivity.class, pickIntent);
		menu(pick);
		assertEquals("选择成员", ShadowToast.getTextOfLatestToast());
		((CheckBox) ((ListView) pick.findViewById(R.id.lv_member)).getChildAt(1).findViewById(R.id.cb_check)).setChecked(true);
		menu(pick);
		Intent next = started(SelectReasonActivity.class);
		assertEquals(8, next.getIntExtra("uid", 0));
		assertEquals(3, next.getIntExtra("room", 0));
	}

	@Test
	public void changeTrainShowsTheOtherRoom() throws Exception {
		MainActivity m = enter(account("甲", "pw"));
		Calendar c = day(5);
		c.set(Calendar.HOUR_OF_DAY, 8);
		c.set(Calendar.MINUTE, 15);
		// The user is placed in a D5606 room on the same day through the API before joining G101
		// on the form.
		JSONObject other = api("/api/room/createroom", "token", SP.getToken(), "type", "0", "name", "D5606", "begin_num", "1", "end_num", "6",
				"begintime", "" + c.getTimeInMillis() / 1000, "seat_level", "硬座", "seat_num", "001A", "carriage", "01").getJSONObject("data");
		joinTrain(m, 5);
		click(m, R.id.chat_iv_change_train);
		Intent i = started(SelectCarActivity.class);
		Activity sel = open(SelectCarActivity.class, i);
		ListView lv = (ListView) sel.findViewById(R.id.lv_car_list);
		waitFor("rooms", () -> lv.getAdapter().getCount() == 2);
		// The list order is not fixed, so the D5606 row is located by its title.
		int d5606 = text(item(sel, R.id.lv_car_list, 0), R.id.tv_car_name).contains("D5606") ? 0 : 1;
		assertEquals("车次 D5606", text(item(sel, R.id.lv_car_list, d5606), R.id.tv_car_name));
		assertEquals("车次 G101（当前）", text(item(sel, R.id.lv_car_list, 1 - d5606), R.id.tv_car_name));
		lv.performItemClick(null, d5606, 0);
		waitFor("changed", sel::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(sel).getResultCode());
		// The select screen's result tells the main screen to show the room just chosen.
		shadowOf(m).receiveResult(i, Activity.RESULT_OK, null);
		waitFor("other room", () -> "D5606".equals(text(m, R.id.chat_tv_title)) && m.adapter.getConversation() != null
				&& m.adapter.getConversation().getConversationId().equals(other.getString("object_id")));
		assertTrue(shown(m, R.id.frame_tab_chat_chat));
	}

	@Test
	public void passedRoomIsLeftOnTheNextTabCheck() throws Exception {
		String phone = account("甲", "pw");
		JSONObject u = api("/api/login/login", "mobile", phone, "pwd", "pw").getJSONObject("data");
		joinG101(u, "001A", 6);
		MainActivity m = login(phone, "pw");
		waitFor("room", () -> shown(m, R.id.frame_tab_chat_chat));
		// The offtime is set one second in the past, so the room has passed.
		ChatFragment.train.setOfftime(System.currentTimeMillis() / 1000 - 1);
		click(m, R.id.rb_user);
		// Leaving the chat tab changes nothing; the check runs when the chat tab is opened again.
		assertTrue(shown(m, R.id.frame_tab_chat_chat));
		click(m, R.id.rb_chat);
		// Coming back to the chat tab leaves the passed room and shows the input form.
		assertTrue(shown(m, R.id.frame_tab_chat_input));
		assertFalse(m.cb_keytab.isChecked());
	}
}
