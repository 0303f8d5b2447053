/*
 * Edge cases of the chat tab's room rules. They cover the countdown format, the station and seat
 * pickers' bounds, a room that opens even when its message history fails to load, and pushes that
 * must change the screen only for the room the user is in. push builds the payload a push would
 * carry and hands it straight to the app's receiver, and roll turns a wheel by an offset worked
 * out from its laid-out height.
 */
package com.valrirex.valrirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.valrirex.valrirex.RoomTest.enter;
import static com.valrirex.valrirex.RoomTest.joinTrain;
import static com.valrirex.valrirex.RoomTest.pick;
import static com.valrirex.valrirex.RoomTest.shown;
import static com.valrirex.valrirex.RoomTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import com.alibaba.fastjson.JSONObject;
import com.valrirex.valrirex.fragment.ChatFragment;
import com.valrirex.valrirex.widgets.MyEnsureDialog;
import com.valrirex.valrirex.widgets.WhellViews;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class RoomRulesTest extends AppTest {

	/**
	 * kv holds alternating keys and values; an odd length would fail on kv[i + 1].
	 */
	static void push(MainActivity m, String type, Object... kv) {
		JSONObject data = new JSONObject();
		for (int i = 0; i < kv.length; i += 2)
			data.put((String) kv[i], kv[i + 1]);
		JSONObject p = new JSONObject();
		p.put("type", type);
		p.put("data", data);
		// The payload goes under the extra com.avos.avoscloud.Data as a JSON string of type and
		// data, the form the receiver reads.
		new MyCustomReceiver().onReceive(m, new Intent().putExtra("com.avos.avoscloud.Data", p.toJSONString()));
		// The receiver's UI work is posted, so the looper is idled before the caller asserts
		// anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void roll(WhellViews w, int row) {
		// The row height is the column's height divided by its row count: with 1000 pixels and 10
		// rows, row 8 scrolls to 800.
		w.scrollTo(0, row * w.getChildAt(0).getHeight() / ((android.view.ViewGroup) w.getChildAt(0)).getChildCount());
		w.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void countdownSeatWheelAndStationBounds() throws Exception {
		MainActivity m = enter(account("甲", "pw"));
		ChatFragment f = ChatFragment.instance;
		// 3725 seconds is 1 h, 2 min and 5 s, since 3600 + 120 + 5 = 3725.
		assertEquals("01:02:05", f.getTime(3725));
		// Hours do not wrap at 24: 90000 seconds is shown as 25 hours.
		assertEquals("25:00:00", f.getTime(90000));
		assertEquals("您已到站", f.getTime(0));
		assertTrue(shown(m, R.id.tv_word));
		type(m, R.id.et_train_number, "G101");
		click(m, R.id.tv_train_end_city);
		waitFor("stations", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		// From the preset first station every later one may be the end; the start lists those before the end.
		assertEquals(6, shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems().length);
		// The third end station is picked, so the start picker then lists only the three stations
		// before it.
		pick(2);
		click(m, R.id.tv_train_start_city);
		assertEquals(Arrays.asList("北京南", "天津南", "济南西"), Arrays.asList(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems()));
		click(m, R.id.et_train_seat);
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idle();
		// After row 128 of the wv2 wheel is confirmed, the seat field must read --.
		roll((WhellViews) d.findViewById(R.id.wheel_view_wv2), 128);
		d.findViewById(R.id.dialog5_name_btn_confirm).performClick();
		assertEquals("--", text(m, R.id.et_train_seat));
		click(m, R.id.et_train_seat);
		d = ShadowDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idle();
		// After row 8 of the wv3 wheel is confirmed, the seat field must read 无座.
		roll((WhellViews) d.findViewById(R.id.wheel_view_wv3), 8);
		d.findViewById(R.id.dialog5_name_btn_confirm).performClick();
		assertEquals("无座", text(m, R.id.et_train_seat));
		// A train the timetable has no stations for: both pickers open empty.
		Field trains = Class.forName("com.valrirex.server.Rooms").getDeclaredField("trains");
		trains.setAccessible(true);
		((Map<String, Object>) trains.get(null)).put("K0", new ArrayList<Object>());
		type(m, R.id.et_train_number, "K0");
		click(m, R.id.tv_train_start_city);
		// For K0 the end picker still becomes enabled; its station list is just empty.
		waitFor("no stations", () -> m.findViewById(R.id.tv_train_end_city).isEnabled());
		click(m, R.id.tv_train_end_city);
		assertEquals(0, shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems().length);
	}

	@Test
	public void roomOpensWhenItsHistoryFails() throws Exception {
		MainActivity m = enter(account("甲", "pw"));
		// The first request for the history fails, so the room must open with a toast and no rows
		// rather than stay on the form.
		failOnce("/im/messages");
		joinTrain(m, 8);
		waitForToast("聊天室打开失败！");
		assertEquals(0, RoomTest.rows(m));
	}

	@Test
	public void pushesReachOnlyTheCurrentRoom() throws Exception {
		MainActivity m = enter(account("甲", "pw"));
		joinTrain(m, 7);
		int id = ChatFragment.train.getId();
		String conv = ChatFragment.train.getObject_id();
		// This refresh names another conversation and these vote and out pushes name room id + 1,
		// so none of them may change the count, open a vote dialog or leave the chat.
		push(m, "refresh", "object_id", "x", "num", 9);
		push(m, "vote", "id", 1, "room_id", id + 1, "from_name", "乙", "to_name", "丙", "msg", "恶意广告");
		push(m, "out", "room_id", id + 1);
		assertEquals("1", text(m, R.id.tv_online_number));
		assertFalse(ShadowDialog.getLatestDialog() instanceof MyEnsureDialog);
		assertTrue(shown(m, R.id.frame_tab_chat_chat));
		// A refresh carrying this room's conversation id sets the online count to its num.
		push(m, "refresh", "object_id", conv, "num", 4);
		assertEquals("4", text(m, R.id.tv_online_number));
		push(m, "vote", "id", 1, "room_id", id, "from_name", "乙", "to_name", "丙", "msg", "恶意广告");
		assertTrue(ShadowDialog.getLatestDialog() instanceof MyEnsureDialog);
		// After the count of 4, the vote dialog reports 3 other members, one fewer than that
		// count.
		assertEquals("其他成员：3", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv2));
		// An out push for this room's id puts the tab back on the input form.
		push(m, "out", "room_id", id);
		assertTrue(shown(m, R.id.frame_tab_chat_input));
	}
}
