package com.valrirex.valrirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrirex.server.Store;
import com.valrirex.valrirex.fragment.DynamicFragment;
import com.zenvabex.framework.appbase.SP;
import com.zenvabex.framework.select_picture.AllFolderImagesActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

public class PostTest extends AppTest {

	/** Calls a server path as the user with this token, as another device would. */
	static String api(String token, String path, Object... kv) throws Exception {
		StringBuilder sb = new StringBuilder("token=" + token);
		for (int i = 0; i < kv.length; i += 2)
			sb.append('&').append(kv[i]).append('=').append(URLEncoder.encode(String.valueOf(kv[i + 1]), "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
		c.setDoOutput(true);
		try (OutputStream o = c.getOutputStream()) {
			o.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
			return s.useDelimiter("\\A").next();
		}
	}

	/** Clicks the button of the activity whose text starts with this (a menu button). */
	static void clickText(Activity a, String text) {
		View v = find(a.getWindow().getDecorView(), text);
		assertTrue("no view " + text, v != null);
		v.performClick();
	}

	static View find(View v, String text) {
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
		dir.mkdirs();
		File f = new File(dir, name);
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", f);
		return f;
	}

	/** The activity started last for a result, opened, with the request code it was started for. */
	static Intent nextIntent() {
		return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Opens what `from` started for a result, lets `act` drive it and hands its result back. */
	static void result(Activity from, java.util.function.Consumer<Activity> act) throws Exception {
		Intent started = shadowOf(from).getNextStartedActivityForResult().intent;
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
		Activity a = open(cls, started);
		act.accept(a);
		assertTrue(a.isFinishing());
		shadowOf(from).receiveResult(started, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
	}

	static Store.User user(String phone) {
		return server.store.userByPhone(phone);
	}

	static DynamicFragment feed(MainActivity main) {
		click(main, R.id.rb_dynamic);
		return DynamicFragment.fragment;
	}

	static ListView list(MainActivity main) {
		return ((com.handmark.pulltorefresh.library.PullToRefreshListView) main.findViewById(R.id.lv_dynamic)).getRefreshableView();
	}

	@Test
	public void publishWithPicturesPlaceFriendAndTrain() throws Exception {
		String a = account("甲", "pw"), b = account("乙", "pw"), c = account("丙", "pw");
		server.store.befriend(user(a).id, user(b).id);
		server.store.befriend(user(a).id, user(c).id);
		MainActivity main = login(a, "pw");
		api(SP.getToken(), "/api/room/createroom", "type", 0, "name", "G101", "begin_num", 1, "end_num", 7, "begintime",
				System.currentTimeMillis() / 1000 + 86400);
		feed(main);
		click(main, R.id.iv_add_dynamic);
		AddDynamicActivity add = (AddDynamicActivity) next();
		waitFor("train", () -> add.findViewById(R.id.cb_train_vis).getVisibility() == View.VISIBLE);

		clickText(add, "发布");
		waitForToast("请选择图片");

		type(add, R.id.et_content, "出发啦");
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		picture(pictures, "one.jpg");
		picture(pictures, "two.jpg");
		click(add, R.id.tv_addDynamic1);
		ListView opts = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_dialog_select_opt);
		opts.performItemClick(null, 0, 0);
		result(add, pick -> {
			waitFor("gallery", () -> ((android.widget.GridView) pick.findViewById(R.id.gridview)).getCount() == 2);
			android.widget.GridView g = (android.widget.GridView) pick.findViewById(R.id.gridview);
			g.performItemClick(null, 0, 0);
			g.performItemClick(null, 1, 1);
			clickText(pick, "确定");
		});
		click(add, R.id.tv_addDynamic3);
		opts = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_dialog_select_opt);
		opts.performItemClick(null, 1, 1);
		Intent camera = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File shot = new File(((android.net.Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		picture(shot.getParentFile(), shot.getName());
		shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, add.findViewById(R.id.tv_addDynamic4).getVisibility());

		System.setProperty("ff.lat", "39.9087");
		System.setProperty("ff.lng", "116.3975");
		click(add, R.id.btn_location);
		result(add, loc -> {
			ListView l = (ListView) loc.findViewById(R.id.listView1);
			waitFor("places", () -> l.getCount() > 1);
			l.performItemClick(null, 1, 1);
		});
		String place = ((TextView) add.findViewById(R.id.btn_location)).getText().toString();
		assertTrue(place, place.contains("·"));

		((CheckBox) add.findViewById(R.id.permission)).setChecked(true);
		click(add, R.id.rb_part_vis);
		result(add, pick -> {
			ExpandableListView l = (ExpandableListView) pick.findViewById(R.id.listView1);
			waitFor("friends", () -> l.getExpandableListAdapter().getGroupCount() > 0);
			for (int i = 0; i < l.getExpandableListAdapter().getChildrenCount(0); i++) {
				View row = l.getExpandableListAdapter().getChildView(0, i, false, null, l);
				if (((TextView) row.findViewById(R.id.tv_name)).getText().toString().equals("乙"))
					row.findViewById(R.id.cb_check).performClick();
			}
			clickText(pick, "完成");
		});
		((CheckBox) add.findViewById(R.id.cb_train_vis)).setChecked(true);
		clickText(add, "发布");
		waitFor("published", add::isFinishing);

		ListView lv = list(main);
		waitFor("feed", () -> lv.getAdapter().getCount() > 0 && lv.getAdapter().getItem(0) != null);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("出发啦", ((TextView) row.findViewById(R.id.tv_content)).getText().toString());
		assertEquals(place, ((TextView) row.findViewById(R.id.tv_location)).getText().toString());
		assertEquals("G101", ((TextView) row.findViewById(R.id.tv_train_number)).getText().toString());
		for (int id : new int[] { R.id.imageView1, R.id.imageView2, R.id.imageView3 })
			assertTrue(row.findViewById(id).getTag().toString().startsWith(server.url() + "/files/"));
	}
}
