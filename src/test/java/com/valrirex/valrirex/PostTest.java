/*
 * Robolectric tests of the posts feature, run against the test server that AppTest exposes as
 * `server`. The tests create accounts and friendships directly in `server.store`. They act as
 * other devices through `api`, which POSTs form fields with a token and requires a JSON answer
 * with status 0. They drive the app's screens through AppTest's `click`, `type`, `next`, `open`
 * and `waitFor`. Screens started for a result go through `result`, which opens the started intent,
 * lets a callback work it until it finishes and hands its result back. Each test checks both the
 * rows the app binds and what the server returns to each viewer.
 */
package com.valrirex.valrirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valrirex.server.Store;
import com.valrirex.valrirex.resultbean.BaseResult;
import com.valrirex.valrirex.resultbean.DynamicDetial;
import com.zenvabex.framework.appbase.SP;
import com.zenvabex.framework.http.FFExtraParams;
import com.zenvabex.framework.http.FFNetWork;
import com.zenvabex.framework.http.FFNetWorkCallBack;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;

public class PostTest extends AppTest {

	/** Calls a server path as the user with this token, as another device would. */
	static String api(String token, String path, Object... kv) throws Exception {
		// The token always comes first, and `kv` is read in pairs: key at an even index, value at
		// the next one. For example, api("t1", "/x", "uid", 5) sends "token=t1&uid=5". Only values
		// are URL-encoded; keys are appended as given. An odd-length `kv` fails on `kv[i + 1]`.
		StringBuilder sb = new StringBuilder("token=" + token);
		for (int i = 0; i < kv.length; i += 2)
			sb.append('&').append(kv[i]).append('=').append(URLEncoder.encode(String.valueOf(kv[i + 1]), "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
		// Enabling output makes HttpURLConnection send the body as a POST when the stream is
		// opened.
		c.setDoOutput(true);
		try (OutputStream o = c.getOutputStream()) {
			o.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
			// The "\A" delimiter matches only at the start of input, so `next()` returns the whole
			// body as one token; an empty body would throw NoSuchElementException.
			String answer = s.useDelimiter("\\A").next();
			// The server's reply is the assertion message, so a failure shows it; only a body
			// whose text begins exactly with {"status":0 passes.
			assertTrue(answer, answer.startsWith("{\"status\":0"));
			return answer;
		}
	}

	/** The user's current token, one made as a login on another device would when there is none. */
	static String token(String phone) {
		Store.User u = user(phone);
		// The made-up token is written into the store's user record, so later calls for the same
		// phone return the same string.
		if (u.token == null)
			u.token = "t" + phone;
		return u.token;
	}

	/** Clicks the button of the activity whose text starts with this (a menu button). */
	static void clickText(Activity a, String text) {
		View v = find(a.getWindow().getDecorView(), text);
		assertTrue("no view " + text, v != null);
		v.performClick();
	}

	static View find(View v, String text) {
		// Depth-first, in child order. Only Buttons match, which makes the TextView cast hold. The
		// first match wins, and null means no button in the tree has that prefix.
		if (v instanceof android.widget.Button && ((TextView) v).getText().toString().startsWith(text))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	static File picture(File dir, String name) throws Exception {
		// The result of mkdirs is ignored, so an existing directory is fine.
		dir.mkdirs();
		File f = new File(dir, name);
		// A new TYPE_INT_RGB image has all-zero pixels, so every call writes the same 8x8 black
		// JPEG under the given name.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", f);
		return f;
	}

	/** Opens what `from` started for a result, lets `act` drive it and hands its result back. */
	static void result(Activity from, java.util.function.Consumer<Activity> act) throws Exception {
		// Takes the next intent `from` started for a result. Its component's class is loaded by
		// name so the same activity class can be opened with that exact intent.
		Intent started = shadowOf(from).getNextStartedActivityForResult().intent;
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
		Activity a = open(cls, started);
		act.accept(a);
		// `act` must make the activity finish; otherwise there is no result to hand back and the
		// test stops here.
		assertTrue(a.isFinishing());
		// Passes the finished activity's result code and data to `from`, which runs its
		// onActivityResult as if the user had returned.
		shadowOf(from).receiveResult(started, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
	}

	static Store.User user(String phone) {
		return server.store.userByPhone(phone);
	}

	static void feed(MainActivity main) {
		click(main, R.id.rb_dynamic);
	}

	static ListView list(MainActivity main) {
		// The pull-to-refresh widget wraps a plain ListView, and rows, counts and items are read
		// from that inner view.
		return ((PullToRefreshListView) main.findViewById(R.id.lv_dynamic)).getRefreshableView();
	}

	/**
	 * A publishes with three pictures, a place, the train flag, and visibility limited to friend
	 * B. C, also A's friend, must not see the post.
	 */
	@Test
	public void publishWithPicturesPlaceFriendAndTrain() throws Exception {
		String a = account("甲", "pw"), b = account("乙", "pw"), c = account("丙", "pw");
		server.store.befriend(user(a).id, user(b).id);
		server.store.befriend(user(a).id, user(c).id);
		MainActivity main = login(a, "pw");
		// A joins G101 before opening the form, and the wait below requires the train checkbox to
		// be visible.
		board(SP.getToken());
		feed(main);
		click(main, R.id.iv_add_dynamic);
		AddDynamicActivity add = (AddDynamicActivity) next();
		waitFor("train", () -> add.findViewById(R.id.cb_train_vis).getVisibility() == View.VISIBLE);

		clickText(add, "发布");
		// With no picture chosen, publishing is refused with this toast.
		waitForToast("请选择图片");

		type(add, R.id.et_content, "出发啦");
		// Two JPEGs in the public Pictures directory are what the gallery grid waits for (count
		// 2).
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		picture(pictures, "one.jpg");
		picture(pictures, "two.jpg");
		click(add, R.id.tv_addDynamic1);
		ListView opts = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_dialog_select_opt);
		// Option 0 of the picture dialog starts the gallery picker for a result, which `result`
		// then drives.
		opts.performItemClick(null, 0, 0);
		result(add, pick -> {
			waitFor("gallery", () -> ((GridView) pick.findViewById(R.id.gridview)).getCount() == 2);
			GridView g = (GridView) pick.findViewById(R.id.gridview);
			g.performItemClick(null, 0, 0);
			g.performItemClick(null, 1, 1);
			clickText(pick, "确定");
		});
		click(add, R.id.tv_addDynamic3);
		opts = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_dialog_select_opt);
		// Option 1 starts the camera intent instead. The test writes a JPEG at the EXTRA_OUTPUT
		// path itself and returns RESULT_OK with no data, as a camera app would.
		opts.performItemClick(null, 1, 1);
		Intent camera = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File shot = new File(((android.net.Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		picture(shot.getParentFile(), shot.getName());
		shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
		// A third picture makes the fourth slot visible.
		assertEquals(View.VISIBLE, add.findViewById(R.id.tv_addDynamic4).getVisibility());
		// Tapping an already filled slot opens the big picture view rather than the picture
		// dialog.
		click(add, R.id.tv_addDynamic3);
		viewBig(add);

		// The coordinates are set as system properties before the place list opens.
		System.setProperty("ff.lat", "39.9087");
		System.setProperty("ff.lng", "116.3975");
		place(add, 1);
		// Row 0 clears the place, so the button falls back to its 定位 label.
		place(add, 0);
		assertEquals("定位", text(add, R.id.btn_location));
		place(add, 2);
		// The chosen place's label is kept to compare with the feed row later.
		String place = text(add, R.id.btn_location);
		assertTrue(place, place.contains("·"));

		((CheckBox) add.findViewById(R.id.permission)).setChecked(true);
		// With the permission box checked, choosing partial visibility opens the friend picker for
		// a result.
		click(add, R.id.rb_part_vis);
		result(add, pick -> {
			ExpandableListView l = (ExpandableListView) pick.findViewById(R.id.listView1);
			waitFor("friends", () -> l.getExpandableListAdapter().getGroupCount() > 0);
			for (int i = 0; i < l.getExpandableListAdapter().getChildrenCount(0); i++) {
				// Each row of group 0 is built fresh by the adapter, and only the row named 乙 gets
				// its checkbox clicked.
				View row = l.getExpandableListAdapter().getChildView(0, i, false, null, l);
				if (text(row, R.id.tv_name).equals("乙"))
					row.findViewById(R.id.cb_check).performClick();
			}
			clickText(pick, "完成");
		});
		((CheckBox) add.findViewById(R.id.cb_train_vis)).setChecked(true);
		clickText(add, "发布");
		waitFor("published", add::isFinishing);

		// Asked as B, A's list holds exactly this post; asked as C, the data array is empty.
		assertEquals(1, JSON.parseObject(api(token(b), "/api/show/myshowlist", "uid", user(a).id)).getJSONArray("data").size());
		assertEquals("[]", JSON.parseObject(api(token(c), "/api/show/myshowlist", "uid", user(a).id)).getString("data"));
		ListView lv = list(main);
		// The first item is required to be non-null as well, since the feed can hold null items
		// where no post is bound.
		waitFor("feed", () -> lv.getAdapter().getCount() > 0 && lv.getAdapter().getItem(0) != null);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("出发啦", text(row, R.id.tv_content));
		assertEquals(place, text(row, R.id.tv_location));
		// G101 is the train that `board` joined.
		assertEquals("G101", text(row, R.id.tv_train_number));
		// All three picture views are tagged with addresses under the server's /files/ path, so
		// all three uploads reached the server.
		for (int id : new int[] { R.id.imageView1, R.id.imageView2, R.id.imageView3 })
			assertTrue(row.findViewById(id).getTag().toString().startsWith(server.url() + "/files/"));
	}

	/** Joins the user of this token to tomorrow's G101 from its first to its last station. */
	static void board(String token) throws Exception {
		// begintime is in seconds: milliseconds / 1000 plus 86400 s puts it one day ahead.
		// Stations run from 1 to 7.
		api(token, "/api/room/createroom", "type", 0, "name", "G101", "begin_num", 1, "end_num", 7, "begintime",
				System.currentTimeMillis() / 1000 + 86400);
	}

	static void scrollDown(ListView lv) {
		// getCount includes any loading row, so this targets the very last row. An empty list
		// passes -1.
		scrollTo(lv, lv.getCount() - 1);
	}

	/** Lays the list out at phone size, scrolled to this row, so the rows on screen are bound as when a user scrolls. */
	static void scrollTo(ListView lv, int row) {
		// Selecting first, then measuring and laying out at 1080x1920, makes the list call getView
		// for the rows now on screen.
		lv.setSelection(row);
		lv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 1080, 1920);
	}

	static List<String> contents(ListView lv) {
		List<String> l = new ArrayList<String>();
		// Null items (rows with no post) are skipped. Every other item must be a DynamicDetial.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (lv.getAdapter().getItem(i) != null)
				l.add(((DynamicDetial) lv.getAdapter().getItem(i)).getContent());
		return l;
	}

	/** Idles until the feed stops loading (no footer row is left to bind) and returns its posts. */
	static List<String> loadAll(ListView lv) {
		waitFor("whole feed", () -> {
			// Each poll scrolls to the bottom again, so every loading row that comes into view
			// gets bound. The wait ends once the last item is a real post.
			scrollDown(lv);
			return lv.getCount() > 0 && lv.getAdapter().getItem(lv.getCount() - 1) != null;
		});
		return contents(lv);
	}

	/**
	 * A posts one post visible only to B on G101, then 11 public ones. Each viewer's feed, the
	 * paging, the pull refresh and the train tab are checked against what that viewer may see.
	 */
	@Test
	public void feedsShowWhatEachViewerMaySeePagedToTheEnd() throws Exception {
		String a = account("甲", "pw"), b = account("乙", "pw"), c = account("丙", "pw");
		server.store.befriend(user(a).id, user(b).id);
		server.store.befriend(user(a).id, user(c).id);
		String ta = token(a);
		board(ta);
		api(ta, "/api/show/addshow", "content", "仅乙", "rights", 2, "rights_users", user(b).id, "train_name", "G101");
		for (int i = 1; i <= 11; i++)
			api(ta, "/api/show/addshow", "content", "公开" + i, "rights", 0);

		MainActivity main = login(b, "pw");
		feed(main);
		ListView lv = list(main);
		// The first page holds 10 posts, newest first, so 公开11 leads it.
		waitFor("first page", () -> {
			scrollDown(lv);
			return contents(lv).size() == 10;
		});
		assertEquals("公开11", contents(lv).get(0));
		List<String> all = loadAll(lv);
		// After all pages load there are 12 posts: 11 public ones plus the B-only post, which is
		// the oldest and so last.
		assertEquals(12, all.size());
		assertEquals("仅乙", all.get(11));

		api(ta, "/api/show/addshow", "content", "新的", "rights", 0);
		pull(main, lv);
		// A pull reloads from the top, and the newest post (新的) must lead.
		waitFor("reload", () -> contents(lv).size() > 0 && contents(lv).get(0).equals("新的"));

		board(token(b));
		board(token(c));
		api(token(c), "/api/show/addshow", "content", "丙在车上", "rights", 0, "train_name", "G101");
		click(main, R.id.rb_dynamic_train);
		// The train tab lists only posts tied to G101, newest first: C's post, then the B-only
		// post.
		assertEquals(java.util.Arrays.asList("丙在车上", "仅乙"), loadAll(lv));

		main = login(c, "pw");
		feed(main);
		all = loadAll(list(main));
		// C sees 13 posts (the 11 public ones, 新的 and C's own) but not the post restricted to B.
		assertEquals(13, all.size());
		assertTrue(all.contains("丙在车上") && !all.contains("仅乙"));
	}

	/** Scrolls the feed to its top and drags it down by 300 px. */
	static void pull(MainActivity main, ListView lv) {
		// Scrolling to the top comes first, because a downward drag refreshes the list only from
		// there.
		scrollTo(lv, 0);
		View v = main.findViewById(R.id.lv_dynamic);
		long t = android.os.SystemClock.uptimeMillis();
		// The touches go to the pull-to-refresh wrapper, not the inner list: down at y=10, moves
		// to 160 and 310 every 50 ms, then up at 310.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 500, 160, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 500, 310, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 500, 310, 0));
	}

	static String text(View parent, int id) {
		// A missing view or one that is not a TextView fails here with an exception.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** Writes the text into the open comment dialog and confirms it. */
	static void answer(String text) {
		// Uses the dialog shown most recently, which must be the one the last click opened.
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.editText1)).setText(text);
		d.findViewById(R.id.dialog_name_btn_confirm).performClick();
	}

	/** Taps the clickable part of the text view that shows this text. */
	static void tap(TextView tv, String text) {
		// The text must be Spanned. The first ClickableSpan whose covered text equals `text`
		// exactly is clicked, so a comment's span is matched with its leading colon, as in ":再看".
		android.text.Spanned sp = (android.text.Spanned) tv.getText();
		for (ClickableSpan span : sp.getSpans(0, sp.length(), ClickableSpan.class))
			if (sp.subSequence(sp.getSpanStart(span), sp.getSpanEnd(span)).toString().equals(text)) {
				span.onClick(tv);
				return;
			}
		throw new AssertionError("no " + text + " in " + sp);
	}

	/** The feed's first row, bound anew. */
	static View row(ListView lv) {
		// A null convertView gives a freshly bound view, reflecting the item's current state
		// rather than a recycled row.
		return lv.getAdapter().getView(0, null, lv);
	}

	/**
	 * B likes, unlikes and comments on A's post in the feed and in two detail screens. A then
	 * replies to B's comment and deletes both posts, from detail and from the feed.
	 */
	@Test
	public void likeCommentReplyAndDeleteInFeedAndDetail() throws Exception {
		String a = account("甲", "pw"), b = account("乙", "pw");
		server.store.befriend(user(a).id, user(b).id);
		api(token(a), "/api/show/addshow", "content", "第一条", "rights", 0);
		api(token(a), "/api/show/addshow", "content", "第二条", "rights", 0);

		MainActivity main = login(b, "pw");
		feed(main);
		ListView lv = list(main);
		waitFor("feed", () -> {
			scrollDown(lv);
			return contents(lv).size() == 2;
		});
		// B is not the author, so the delete control is hidden.
		assertEquals(View.GONE, row(lv).findViewById(R.id.tv_del).getVisibility());
		row(lv).findViewById(R.id.cb_prise).performClick();
		waitFor("liked", () -> text(row(lv), R.id.tv_prise_num).equals("1") && ((CheckBox) row(lv).findViewById(R.id.cb_prise)).isChecked());
		row(lv).findViewById(R.id.cb_prise).performClick();
		waitFor("unliked", () -> text(row(lv), R.id.tv_prise_num).equals("0") && !((CheckBox) row(lv).findViewById(R.id.cb_prise)).isChecked());
		row(lv).findViewById(R.id.iv_comment).performClick();
		answer("真好");
		waitFor("commented", () -> text(row(lv), R.id.tv_commet_num).equals("1"));

		lv.performItemClick(row(lv), 0, 0);
		DynamicActivity d = (DynamicActivity) next();
		assertEquals(View.GONE, d.findViewById(R.id.tv_del).getVisibility());
		click(d, R.id.cb_prise);
		waitFor("liked here", () -> text(d, R.id.tv_prise_num).equals("1") && ((CheckBox) d.findViewById(R.id.cb_prise)).isChecked());
		// A second detail screen opened by id alone must load the post from the server, and it
		// shows B's like in the liker list.
		DynamicActivity d2 = open(DynamicActivity.class, new Intent(d, DynamicActivity.class).putExtra("id",
				((DynamicDetial) d.getIntent().getSerializableExtra("data")).getId()));
		View v2 = d2.getWindow().getDecorView();
		waitFor("opened again", () -> text(v2, R.id.tv_prise_users).contains("乙"));
		click(d2, R.id.cb_prise);
		waitFor("unliked here", () -> text(v2, R.id.tv_prise_num).equals("0") && !((CheckBox) d2.findViewById(R.id.cb_prise)).isChecked());
		click(d2, R.id.iv_comment);
		answer("再看");
		// Both of B's comments are listed in order. The liker list is hidden once no likes are
		// left.
		waitFor("commented here", () -> text(v2, R.id.tv_comment_users).equals("乙:真好\n乙:再看") && v2.findViewById(R.id.tv_prise_users).getVisibility() == View.GONE);
		tap((TextView) d2.findViewById(R.id.tv_comment_users), ":再看");
		// Replying to one's own comment is refused with a toast.
		waitForToast("不可以回复自己的评论");

		main = login(a, "pw");
		feed(main);
		ListView la = list(main);
		waitFor("A's feed", () -> {
			scrollDown(la);
			return contents(la).size() == 2;
		});
		la.performItemClick(row(la), 0, 0);
		DynamicActivity mine = (DynamicActivity) next();
		tap((TextView) mine.findViewById(R.id.tv_comment_users), ":真好");
		// Tapping someone else's comment opens the reply dialog, titled 回复:.
		assertEquals("回复:", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_title));
		answer("谢谢");
		// A reply is listed as "replier 回复 author:text" after the other comments.
		waitFor("replied", () -> text(mine, R.id.tv_comment_users).endsWith("\n甲 回复 乙:谢谢"));
		click(mine, R.id.tv_del);
		waitFor("deleted here", mine::isFinishing);

		View second = la.getAdapter().getView(1, null, la);
		assertEquals("第一条", text(second, R.id.tv_content));
		second.findViewById(R.id.tv_del).performClick();
		waitFor("deleted in feed", () -> !contents(la).contains("第一条"));
		// With both posts deleted, B's view of A's posts is empty.
		assertEquals("[]", JSON.parseObject(api(token(b), "/api/show/myshowlist", "uid", user(a).id)).getString("data"));
	}

	/**
	 * B likes and comments on A's post. A's badge counts both, the message list shows and opens
	 * them, and clearing empties it.
	 */
	@Test
	public void notificationsCountListOpenAndClear() throws Exception {
		String a = account("甲", "pw"), b = account("乙", "pw");
		server.store.befriend(user(a).id, user(b).id);
		MainActivity main = login(a, "pw");
		api(token(a), "/api/show/addshow", "content", "看这里", "rights", 0);
		feed(main);
		View tab = main.getWindow().getDecorView();
		// With nothing unread, the no-message icon is shown.
		waitFor("no badge", () -> tab.findViewById(R.id.ib_none_message).getVisibility() == View.VISIBLE);
		// Without a uid, the list is A's own posts, and the first entry's id is the post B acts
		// on.
		int id = JSON.parseObject(api(token(a), "/api/show/myshowlist")).getJSONArray("data").getJSONObject(0).getIntValue("id");
		api(token(b), "/api/show/liked", "id", id);
		api(token(b), "/api/show/comment", "show_id", id, "content", "不错");
		// Polling delivers the pushes the like and the comment produced, so the badge can update.
		com.avos.avoscloud.PushService.pollNow();
		waitFor("badge", () -> tab.findViewById(R.id.fl_msg_num).getVisibility() == View.VISIBLE && text(tab, R.id.tv_num).equals("2"));

		click(main, R.id.fl_msg_num);
		DynamicMessagesActivity m = (DynamicMessagesActivity) next();
		ListView l = (ListView) m.findViewById(R.id.lv_dynamic_messages);
		waitFor("messages", () -> l.getAdapter().getCount() == 2);
		// Newest first: the comment (row 0) comes before the like (row 1).
		assertEquals("评论了你的动态：不错", text(l.getAdapter().getView(0, null, l), R.id.tv_content));
		assertEquals("乙", text(l.getAdapter().getView(1, null, l), R.id.tv_name));
		l.performItemClick(null, 1, 1);
		DynamicActivity d = (DynamicActivity) next();
		waitFor("post", () -> text(d, R.id.tv_content).equals("看这里"));
		// Clearing toasts and closes the list, and reopening it finds nothing to show.
		clickText(m, "清空");
		waitForToast("已清空...");
		assertTrue(m.isFinishing());
		open(DynamicMessagesActivity.class);
		waitForToast("没有消息");
	}

	/** Waits until the big picture shows a decoded image, then taps it. */
	static void viewBig(Activity from) throws Exception {
		BigPicActivity big = (BigPicActivity) next();
		ImageView iv = (ImageView) big.findViewById(R.id.imageView1);
		// The image is checked only once it is a BitmapDrawable, that is, after the picture has
		// been decoded and set.
		waitFor("picture", () -> iv.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
		iv.performClick();
		assertTrue(big.isFinishing());
	}

	/**
	 * A has 11 text posts plus a post with four pictures sent through the app's network class. B
	 * opens A's profile and the page of A's posts.
	 */
	@Test
	public void usersPostsPageOpenAndShowPictures() throws Exception {
		String a = account("甲", "pw"), b = account("乙", "pw");
		server.store.befriend(user(a).id, user(b).id);
		for (int i = 1; i <= 11; i++)
			api(token(a), "/api/show/addshow", "content", "第" + i + "条", "rights", 0);
		File dir = new File(System.getProperty("java.io.tmpdir"), "posttest");
		File[] files = new File[4];
		for (int i = 0; i < 4; i++)
			files[i] = picture(dir, "p" + i + ".jpg");
		AtomicBoolean sent = new AtomicBoolean();
		// Extra form fields follow the files as key/value pairs, and `sent` is set only in
		// onSuccess.
		new FFNetWork(null).upload("http://api.demo.example/api/show/addshow", null, null,
				new FFNetWorkCallBack<BaseResult>() {
					public void onSuccess(BaseResult r, FFExtraParams e) {
						sent.set(true);
					}

					public boolean onFail(FFExtraParams e) {
						return false;
					}
				}, BaseResult.class, files, "token", token(a), "content", "四张图", "rights", 0);
		waitFor("upload", sent::get);

		login(b, "pw");
		UserInfoActivity info = open(UserInfoActivity.class, new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class).putExtra("uid", user(a).id));
		waitFor("profile", () -> info.getContainer().getVisibility() == View.VISIBLE);
		click(info, R.id.ll_dynamic_container);
		UserDynamicActivity ud = (UserDynamicActivity) next();
		assertEquals("甲的动态", ud.getTitleTextView().getText().toString());
		ListView lv = (ListView) ud.findViewById(R.id.lv_dynamic);
		List<String> all = loadAll(lv);
		// 12 posts, newest first: the picture post leads and 第1条 is last.
		assertEquals(12, all.size());
		assertEquals("四张图", all.get(0));
		assertEquals("第1条", all.get(11));
		View row = lv.getAdapter().getView(0, null, lv);
		// The row states the total picture count, 4.
		assertEquals("共4张图片", text(row, R.id.tv_num));
		// Position 11 is the last post, and clicking it opens that post's detail.
		lv.performItemClick(null, 11, 11);
		DynamicActivity d = (DynamicActivity) next();
		waitFor("post", () -> text(d, R.id.tv_content).equals("第1条"));
		row.findViewById(R.id.imageView2).performClick();
		viewBig(ud);
	}

	/** Picks the place in this row of 定位 (0: 不显示位置). */
	static void place(Activity add, int row) throws Exception {
		// The place list opens for a result, and `result` returns the chosen row to the form.
		click(add, R.id.btn_location);
		result(add, loc -> {
			ListView l = (ListView) loc.findViewById(R.id.listView1);
			// The list must have more than two rows, so rows 0 to 2 exist.
			waitFor("places", () -> l.getCount() > 2);
			l.performItemClick(null, row, row);
		});
	}
}
