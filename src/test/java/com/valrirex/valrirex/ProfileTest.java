/*
 * Robolectric tests of the user tab. They cover editing the name, city, age, sex and signature
 * through its dialogs, and changing the avatar from the device's pictures or the camera through
 * the crop screen. They also cover listing and deleting trips, logging out, and what the wheel
 * dialogs contain and preselect. Each test makes accounts and logs in with the inherited AppTest
 * helpers, drives the views directly, and checks the outcome on screen, in SP and in the server's
 * store. The static helpers are shared building blocks: spin, row and rowHeight assume wheel rows
 * of equal height, measured from the first row, so the dialog must be laid out before they are
 * used.
 */
package com.valrirex.valrirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrirex.valrirex.widgets.WhellViews;
import com.zenvabex.framework.appbase.SP;
import com.zenvabex.framework.select_picture.AllFolderImagesActivity;
import com.zenvabex.framework.select_picture.CutImageActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;

import javax.imageio.ImageIO;

public class ProfileTest extends AppTest {

	/** The user tab of the main screen, opened and loaded. */
	static View userTab(MainActivity main) {
		click(main, R.id.rb_user);
		View tab = main.findViewById(R.id.fragment_user);
		// The tab counts as loaded only once its name label matches the name stored in SP; until
		// then the fragment may still show stale or empty fields.
		waitFor("profile", () -> SP.getUser().getName().equals(text(tab, R.id.tv_name)));
		return tab;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static Dialog dialog() {
		// Idling the main looper first runs any posted show() calls, so the latest dialog is the
		// one the preceding click opened.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	/** Turns the wheel to the given item row (padding rows not counted) and lets it report. */
	static void spin(WhellViews wv, int row) {
		// The wheel's rows must be laid out before rowHeight can measure them; a height of zero
		// would make every scroll land on row 0.
		shadowOf(Looper.getMainLooper()).idle();
		// The scroll offset is the row index times the row height: row 2 with 60-pixel rows
		// scrolls to 120.
		wv.scrollTo(0, row * rowHeight(wv));
		// A synthetic ACTION_UP ends the touch so the wheel settles on the row under the offset
		// and reports its selection to the dialog.
		wv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// Idling for a second lets the wheel's delayed settle and report callbacks run before the
		// confirm button is pressed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void editProfile() throws Exception {
		String phone = account("小红", "pw");
		View tab = userTab(login(phone, "pw"));

		tab.findViewById(R.id.tv_name).performClick();
		Dialog d = dialog();
		((TextView) d.findViewById(R.id.editText1)).setText("");
		// An empty name is refused with a toast and the dialog stays open, so the same dialog is
		// refilled and confirmed again below.
		d.findViewById(R.id.dialog_name_btn_confirm).performClick();
		waitForToast("请输入昵称!");
		((TextView) d.findViewById(R.id.editText1)).setText("大红");
		d.findViewById(R.id.dialog_name_btn_confirm).performClick();
		waitFor("name", () -> "大红".equals(text(tab, R.id.tv_name)));

		tab.findViewById(R.id.rl_location).performClick();
		d = dialog();
		// Padding rows are not counted, so row 2 of the sorted list 北京, 长春, 长沙 is 长沙, which the
		// city label must then show.
		spin((WhellViews) d.findViewById(R.id.wheel_view_wv), 2);
		d.findViewById(R.id.dialog1_name_btn_confirm).performClick();
		waitFor("city", () -> "长沙".equals(text(tab, R.id.tv_location)));

		tab.findViewById(R.id.rl_age_gender).performClick();
		d = dialog();
		// On the sex wheel, row 1 is stored as sex 1, as the SP check after the restart confirms.
		spin((WhellViews) d.findViewById(R.id.wheel_view_wv2), 1);
		// The age list starts at 12, so row 13 gives 12 + 13 = 25.
		spin((WhellViews) d.findViewById(R.id.wheel_view_wv3), 13);
		d.findViewById(R.id.dialog5_name_btn_confirm).performClick();
		waitFor("age", () -> "25".equals(text(tab, R.id.tv_age)));

		tab.findViewById(R.id.tv_personalized_signature).performClick();
		d = dialog();
		((TextView) d.findViewById(R.id.editText1)).setText("在路上");
		d.findViewById(R.id.dialog_name_btn_confirm).performClick();
		waitFor("signature", () -> "在路上".equals(text(tab, R.id.tv_personalized_signature)));

		// a restart reads it all back, from SP and the server
		View again = userTab(open(MainActivity.class));
		// A freshly opened main screen must rebuild all four labels without any of the edits above
		// still in memory.
		assertEquals("大红|长沙|25|在路上", text(again, R.id.tv_name) + "|" + text(again, R.id.tv_location) + "|"
				+ text(again, R.id.tv_age) + "|" + text(again, R.id.tv_personalized_signature));
		// Besides the labels, SP must hold the chosen name, city, age and sex; the sex value 1
		// comes from row 1 of the sex wheel.
		assertEquals("大红|长沙|25|1", SP.getUser().getName() + "|" + SP.getUser().getCity() + "|" + SP.getUser().getAge() + "|" + SP.getUser().getSex());
		// and a friend sees it on the profile
		String friend = account("朋友", "pw");
		// Friendship is set straight in the store, so the friend's view of the profile can be
		// checked without going through a friend request.
		server.store.befriend(server.store.userByPhone(phone).id, server.store.userByPhone(friend).id);
		login(friend, "pw");
		// The profile screen picks which user to show from the uid extra; here it is the first
		// user's store id.
		UserInfoActivity info = open(UserInfoActivity.class, new Intent(tab.getContext(), UserInfoActivity.class).putExtra("uid", server.store.userByPhone(phone).id));
		View root = info.findViewById(R.id.container_root);
		waitFor("friend's view", () -> "大红".equals(text(root, R.id.tv_name)));
		assertEquals("长沙|25|在路上", text(root, R.id.tv_location) + "|" + text(root, R.id.tv_age) + "|" + text(root, R.id.tv_personalized_signature));
	}

	/** The picture that the user tab shows, as the URL its loader was given. */
	static Object shown(View tab) {
		// The image loader tags the view with the URL it was asked to load, so comparing tags
		// checks which picture is shown without decoding any bitmap.
		return tab.findViewById(R.id.iv_me_picture).getTag(R.id.ff_tag_imageLoader);
	}

	static void clickText(View v, String text) {
		// The walk is depth first and does not stop at the first match: every TextView under v
		// whose text equals the string is clicked.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			v.performClick();
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				clickText(((ViewGroup) v).getChildAt(i), text);
	}

	/** Opens the crop screen that `from` started, confirms it and hands its result back. */
	static void crop(Activity from) {
		// The crop screen is the next activity that `from` started for a result; its intent is
		// replayed into a real CutImageActivity.
		IntentForResult cut = shadowOf(from).getNextStartedActivityForResult();
		CutImageActivity c = open(CutImageActivity.class, cut.intent);
		clickText(c.getWindow().getDecorView(), "确定");
		// The crop's result code and data are handed back to the activity that asked for them, as
		// the framework would do on return.
		shadowOf(from).receiveResult(cut.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		// Draining the application's queue of started activities keeps later calls to started()
		// and next() from finding these old intents.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
			; // the screens opened for results are done with
	}

	@Test
	public void changeAvatar() throws Exception {
		String phone = account("小白", "pw");
		MainActivity main = login(phone, "pw");
		View tab = userTab(main);
		// The picker lists the public Pictures directory, so a 300x200 PNG written there is the
		// only picture it can show.
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "a.png");
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", file);

		// from the device's pictures, through the crop
		tab.findViewById(R.id.iv_me_picture).performClick();
		// In the select dialog's list, item 0 opens the device's pictures and item 1 the camera,
		// as the two paths below use them.
		shadowOf((ListView) dialog().findViewById(R.id.lv_dialog_select_opt)).performItemClick(0);
		IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		AllFolderImagesActivity picker = open(AllFolderImagesActivity.class, pick.intent);
		GridView grid = picker.findViewById(R.id.gridview);
		waitFor("pictures", () -> grid.getCount() > 0);
		// Picking the first grid cell makes the picker start the crop, which crop(picker) then
		// completes.
		grid.performItemClick(null, 0, 0);
		crop(picker);
		// The picker's own result, set after the crop, is forwarded to the main screen, which then
		// uploads the picture.
		shadowOf(main).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// The pic field may still be null while the upload runs, so it is null-checked before
		// being compared with the loader's URL.
		waitFor("upload", () -> server.store.userByPhone(phone).pic != null && server.store.userByPhone(phone).pic.equals(shown(tab)));
		String first = server.store.userByPhone(phone).pic;
		BufferedImage got = ImageIO.read(new URL(first));
		// The 300x200 source yields a 200x200 upload because the crop is square and bounded by the
		// shorter side.
		assertEquals("200x200", got.getWidth() + "x" + got.getHeight()); // the square the crop cut

		// from the camera, through the crop
		tab.findViewById(R.id.iv_me_picture).performClick();
		shadowOf((ListView) dialog().findViewById(R.id.lv_dialog_select_opt)).performItemClick(1);
		IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		// The camera app is played here by writing a 200x300 JPEG to the path the app passed in
		// EXTRA_OUTPUT.
		ImageIO.write(new BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB), "jpg",
				new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		// The camera result carries no data intent; the app reads the picture from the path it
		// chose itself.
		shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
		crop(main);
		// A second upload must give a URL different from the first, and the tab must show the new
		// one.
		waitFor("second upload", () -> !first.equals(server.store.userByPhone(phone).pic) && server.store.userByPhone(phone).pic.equals(shown(tab)));

		// the camera answers a main screen made anew meanwhile, which has lost the picture's path
		tab.findViewById(R.id.iv_me_picture).performClick();
		shadowOf((ListView) dialog().findViewById(R.id.lv_dialog_select_opt)).performItemClick(1);
		camera = shadowOf(main).getNextStartedActivityForResult();
		// The result goes to a newly opened MainActivity that never started the camera, so it has
		// no saved path and must report the failure.
		shadowOf(open(MainActivity.class)).receiveResult(camera.intent, Activity.RESULT_OK, null);
		waitFor("no picture", () -> ShadowToast.showedToast("保存图片失败！"));
		// The camera intent of this attempt is still queued, and clearing it keeps it out of later
		// lookups.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

		// a friend's list shows it
		String friend = account("朋友", "pw");
		server.store.befriend(server.store.userByPhone(phone).id, server.store.userByPhone(friend).id);
		MainActivity other = login(friend, "pw");
		// The rb_msg tab holds the friend list, where each group's children are friends.
		click(other, R.id.rb_msg);
		ExpandableListView list = other.findViewById(R.id.el_frend_list);
		waitFor("friends", () -> list.getExpandableListAdapter().getGroupCount() > 0);
		// The child view is built straight from the adapter, since an ExpandableListView under
		// Robolectric may not have created its rows yet.
		View row = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
		assertEquals(server.store.userByPhone(phone).pic, row.findViewById(R.id.iv_avatar).getTag(R.id.ff_tag_imageLoader));
	}

	/** Joins the user to a room through the server, as the chat tab does: a trip is recorded. */
	static void join(String token, String type, String name, Object... stations) throws Exception {
		// The trip starts tomorrow at 12:00 local time, given in epoch seconds as the room API
		// expects.
		long begin = LocalDate.now().plusDays(1).atTime(12, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
		// These are the fixed form fields as alternating keys and values; the caller's station
		// pairs are appended after them.
		Object[] kv = { "type", type, "name", name, "begintime", begin, "carriage", 5, "seat_num", "12A", "seat_level", "二等座" };
		Object[] all = java.util.Arrays.copyOf(kv, kv.length + stations.length);
		System.arraycopy(stations, 0, all, kv.length, stations.length);
		// PostTest.api is given the token, the path and the merged key-value list.
		PostTest.api(token, "/api/room/createroom", all);
	}

	static String rows(ListView lv) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Each row is built fresh from the adapter, so the result holds for every item and
			// does not depend on which rows the ListView has laid out.
			View row = lv.getAdapter().getView(i, null, lv);
			// Only rows with a departure city count; a pinyin label is appended when the row has
			// one, so a train row reads 北京南beijingnan; and a flight row 北京;.
			if (row.findViewById(R.id.tv_from_city) != null)
				b.append(text(row, R.id.tv_from_city)).append(row.findViewById(R.id.tv_from_city_pinyin) != null ? text(row, R.id.tv_from_city_pinyin) : "").append(';');
		}
		return b.toString();
	}

	/** Long-presses the row, picks the item of the menu and confirms. */
	static void delete(ListView lv, int position, int item) {
		// The long-click listener is called directly with a null view; only the position matters
		// to it.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, position, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// The confirm dialog is shown by a post, so the looper is idled before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		// In this confirm dialog the negative button is the one that goes ahead with the deletion.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
	}

	@Test
	public void trips() throws Exception {
		String phone = account("旅人", "pw");
		MainActivity main = login(phone, "pw");
		// The train trip is G101 from station 1 to 5 and the flight is CA1501; both are recorded
		// on the server before the tab is opened.
		join(SP.getToken(), "0", "G101", "begin_num", 1, "end_num", 5);
		join(SP.getToken(), "1", "CA1501");
		View tab = userTab(main);
		// imageView5 and imageView6 are shown and imageView7 hidden when the user has exactly
		// these two trips.
		waitFor("card", () -> tab.findViewById(R.id.imageView5).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, tab.findViewById(R.id.imageView6).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.imageView7).getVisibility());

		tab.findViewById(R.id.ll_lvcheng_container).performClick();
		Activity travel = next();
		ListView lv = travel.findViewById(R.id.lv_travel);
		// Both trips list together under the all filter; the train filter then keeps only the
		// pinyin row and the flight filter only the plain one.
		String all = "北京;北京南beijingnan;";
		waitFor("trips", () -> all.equals(rows(lv)));
		click(travel, R.id.rb_train);
		assertEquals("北京南beijingnan;", rows(lv));
		click(travel, R.id.rb_fly);
		assertEquals("北京;", rows(lv));
		// Menu item 0 on the flight filter removes the one flight trip.
		delete(lv, 0, 0);
		waitFor("one deleted", () -> "".equals(rows(lv)));
		click(travel, R.id.rb_all);
		assertEquals("北京南beijingnan;", rows(lv));
		click(travel, R.id.rb_train);
		// Menu item 1 on the train filter leaves no trips at all, as the all filter and the
		// server's empty tour list confirm.
		delete(lv, 0, 1);
		waitFor("all deleted", () -> "".equals(rows(lv)));
		click(travel, R.id.rb_all);
		assertEquals("", rows(lv));
		assertEquals(0, server.store.tours.apply(server.store.userByPhone(phone).id).size());
	}

	@Test
	public void logout() throws Exception {
		String a = account("甲", "pw"), b = account("乙", "pw");
		MainActivity main = login(a, "pw");
		join(SP.getToken(), "1", "CA1501");
		View tab = userTab(main);
		waitFor("A's trip", () -> tab.findViewById(R.id.imageView5).getVisibility() == View.VISIBLE);
		// The settings screen is opened so the test can check that logging out finishes it along
		// with the main screen.
		tab.findViewById(R.id.user_ib_userinfo).performClick();
		Activity settings = next();

		// The logout text is searched for under the tab's view tree; clickText clicks every view
		// whose text matches.
		clickText(tab, "退出登录");
		assertTrue(main.isFinishing() && settings.isFinishing());
		assertEquals(LoginActivity.class, next().getClass());
		// Logging out clears both the token and the client id kept in SP.
		assertNull(SP.getToken());
		assertNull(SP.getClienet());

		View other = userTab(login(b, "pw"));
		assertEquals("乙", text(other, R.id.tv_name));
		// The second user gets the client id the server holds for that user, and none of the first
		// user's trip card.
		assertEquals(server.store.userByPhone(b).clientid, SP.getClienet());
		assertEquals(View.GONE, other.findViewById(R.id.imageView5).getVisibility());
	}

	static String items(WhellViews wv) {
		// The wheel's first child is the column of row views, padding rows included.
		ViewGroup rows = (ViewGroup) wv.getChildAt(0);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < rows.getChildCount(); i++)
			b.append(((TextView) rows.getChildAt(i)).getText()).append(',');
		return b.toString();
	}

	/** The row that the wheel shows, from its scroll position. */
	static int row(WhellViews wv) {
		// Integer division maps the scroll offset back to a row: an offset of 13 row heights gives
		// 13, and offsets between rows round down.
		return wv.getScrollY() / rowHeight(wv);
	}

	/** The height of the wheel's rows, as laid out in its dialog. */
	static int rowHeight(WhellViews wv) {
		// All rows are taken to be as tall as the first row, which is a padding row.
		return ((ViewGroup) wv.getChildAt(0)).getChildAt(0).getHeight();
	}

	@Test
	public void wheelsSortCitiesAndFindTheStoredAge() throws Exception {
		String phone = account("小蓝", "pw");
		// Age and sex are set in the store before login, so the app can only learn them from the
		// server.
		server.store.userByPhone(phone).age = 25;
		server.store.userByPhone(phone).sex = 1;
		MainActivity main = login(phone, "pw");
		View tab = userTab(main);

		// cities in pinyin order, the wheel padded by three empty rows
		tab.findViewById(R.id.rl_location).performClick();
		String cities = items((WhellViews) dialog().findViewById(R.id.wheel_view_wv));
		// The city list is sorted by pinyin and has three empty rows at each end, so the first and
		// last real city can sit in the middle of the wheel.
		assertTrue(cities, cities.startsWith(",,,北京,长春,长沙,成都,大连,") && cities.endsWith(",西安,厦门,郑州,重庆,,,,"));
		// confirming the unturned wheel keeps the city it shows
		dialog().findViewById(R.id.dialog1_name_btn_confirm).performClick();
		waitFor("city", () -> "成都".equals(text(tab, R.id.tv_location)));
		assertEquals("成都", server.store.userByPhone(phone).city);

		// ages 12 to 61 with a trailing space; the stored age and sex are preselected
		tab.findViewById(R.id.rl_age_gender).performClick();
		Dialog d = dialog();
		WhellViews ages = (WhellViews) d.findViewById(R.id.wheel_view_wv3);
		// Each age row has a trailing space, and a single empty row pads each end of the age
		// wheel.
		assertTrue(items(ages).startsWith(",12 ,13 ,") && items(ages).endsWith(",60 ,61 ,,"));
		// Ages 12 to 61 make 50 rows, plus the 2 padding rows.
		assertEquals(50 + 2, ((ViewGroup) ages.getChildAt(0)).getChildCount());
		// The stored age 25 is preselected at row 13, since 12 + 13 = 25.
		assertEquals(13, row(ages));
		assertEquals(1, row((WhellViews) d.findViewById(R.id.wheel_view_wv2)));
		// confirming unturned wheels keeps them
		d.findViewById(R.id.dialog5_name_btn_confirm).performClick();
		// The dialog closes only after saving, so its closing marks when the store can be checked.
		waitFor("saved", () -> !d.isShowing());
		assertEquals(25, server.store.userByPhone(phone).age);
		assertEquals(1, server.store.userByPhone(phone).sex);

		// an age off the list shows the first row
		server.store.userByPhone(phone).age = 70;
		// Age 70 is outside 12 to 61; the label still shows it, but the wheel falls back to row 0.
		View again = userTab(open(MainActivity.class));
		waitFor("age 70", () -> "70".equals(text(again, R.id.tv_age)));
		again.findViewById(R.id.rl_age_gender).performClick();
		assertEquals(0, row((WhellViews) dialog().findViewById(R.id.wheel_view_wv3)));
	}
}
