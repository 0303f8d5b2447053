/*
 * Checks rules the post screens rely on, using PostTest's helpers for API calls, tokens, users and
 * the feed. Visibility is read from the server's post list for each viewer, while like failures,
 * expanded text, picture slots and the add screen's state are driven through the activities.
 * Results come back through Robolectric's started-activity and dialog shadows, so each step can be
 * checked without real pickers or cameras.
 */
package com.valrirex.valrirex;

import static com.valrirex.valrirex.PostTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** The rules the post screens rest on: who sees a post, the like flip on failure, the expanded text by id, the picture slots. */
public class PostRulesTest extends AppTest {

	@Test
	public void rightsDecideWhoSeesAPost() throws Exception {
		String a = account("甲", "pw"), b = account("乙", "pw"), c = account("丙", "pw");
		api(token(a), "/api/show/addshow", "content", "公开", "rights", 0);
		api(token(a), "/api/show/addshow", "content", "私密", "rights", 1);
		api(token(a), "/api/show/addshow", "content", "仅乙", "rights", 2, "rights_users", user(b).id);
		api(token(a), "/api/show/addshow", "content", "除乙", "rights", 3, "rights_users", user(b).id);
		// Rights 0 to 3 give public, private, only the listed users and all but the listed users.
		// The author sees all four posts, newest first; B sees only 仅乙 and 公开, and C sees 除乙 and
		// 公开.
		assertEquals(Arrays.asList("除乙", "仅乙", "私密", "公开"), seen(a, a));
		assertEquals(Arrays.asList("仅乙", "公开"), seen(b, a));
		assertEquals(Arrays.asList("除乙", "公开"), seen(c, a));
	}

	/**
	 * Collects post contents, in server order, from the author's list as the viewer sees it.
	 */
	static ArrayList<String> seen(String viewer, String author) throws Exception {
		ArrayList<String> l = new ArrayList<String>();
		for (Object o : JSON.parseObject(api(token(viewer), "/api/show/myshowlist", "uid", user(author).id)).getJSONArray("data"))
			l.add(((com.alibaba.fastjson.JSONObject) o).getString("content"));
		return l;
	}

	@Test
	public void failedLikeKeepsBoxAndCountAndLongTextStaysOpenByPost() throws Exception {
		String a = account("甲", "pw"), b = account("乙", "pw");
		server.store.befriend(user(a).id, user(b).id);
		// 2000 characters is long enough for the post to be cut short with a 全部 toggle.
		char[] c = new char[2000];
		Arrays.fill(c, '长');
		api(token(a), "/api/show/addshow", "content", new String(c), "rights", 0);
		MainActivity main = login(b, "pw");
		feed(main);
		ListView lv = list(main);
		waitFor("feed", () -> {
			scrollDown(lv);
			return contents(lv).size() == 1;
		});
		assertEquals("全部", text(row(lv), R.id.tv_display_all));
		row(lv).findViewById(R.id.tv_display_all).performClick();
		assertEquals("收起", text(row(lv), R.id.tv_display_all));
		// After a shorter post is added and the feed reloads, the long post moves to position 1
		// but must stay expanded, so the open state follows the post id and not the row position.
		api(token(a), "/api/show/addshow", "content", "短", "rights", 0);
		pull(main, lv);
		waitFor("reload", () -> contents(lv).size() == 2);
		assertEquals(View.GONE, row(lv).findViewById(R.id.tv_display_all).getVisibility());
		View second = lv.getAdapter().getView(1, null, lv);
		assertEquals("收起", text(second, R.id.tv_display_all));

		// In the author's list, newest first, index 1 is the long post; deleting it makes the like
		// below fail.
		int id = JSON.parseObject(api(token(a), "/api/show/myshowlist")).getJSONArray("data").getJSONObject(1).getIntValue("id");
		api(token(a), "/api/show/delshow", "id", id);
		second.findViewById(R.id.cb_prise).performClick();
		waitForToast("动态不存在");
		second = lv.getAdapter().getView(1, null, lv);
		// After the failed like, a fresh bind shows the box unchecked and the count back at 0.
		assertFalse(((CheckBox) second.findViewById(R.id.cb_prise)).isChecked());
		assertEquals("0", text(second, R.id.tv_prise_num));
	}

	@Test
	public void pictureSlotsOfferTheNextAndStopAtNine() throws Exception {
		login(account("甲", "pw"), "pw");
		AddDynamicActivity add = open(AddDynamicActivity.class);
		ArrayList<String> eight = new ArrayList<String>();
		for (int i = 0; i < 8; i++)
			eight.add(picture(new File(System.getProperty("java.io.tmpdir"), "slots"), i + ".jpg").getPath());
		// The dialog's first option opens the picker, which may take up to nine pictures while
		// every slot is empty.
		click(add, R.id.tv_addDynamic1);
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_dialog_select_opt)).performItemClick(null, 0, 0);
		Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(9, pick.getIntExtra("max", 0));
		shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("data", eight));
		// A TRUE tag marks the slot that offers the next add; filled slots carry FALSE, so with
		// eight pictures slot 9 is the add slot.
		assertEquals(Boolean.FALSE, add.findViewById(R.id.tv_addDynamic8).getTag());
		assertEquals(Boolean.TRUE, add.findViewById(R.id.tv_addDynamic9).getTag());
		click(add, R.id.tv_addDynamic9);
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_dialog_select_opt)).performItemClick(null, 0, 0);
		pick = shadowOf(add).getNextStartedActivityForResult().intent;
		// The picker allows only the remaining slot: 9 - 8 = 1.
		assertEquals(1, pick.getIntExtra("max", 0));
		shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("data", new ArrayList<String>(eight.subList(0, 1))));
		assertEquals(Boolean.FALSE, add.findViewById(R.id.tv_addDynamic9).getTag());
		// With all nine filled, slot 9 stays visible as a picture and no add slot is left.
		assertEquals(View.VISIBLE, add.findViewById(R.id.tv_addDynamic9).getVisibility());
		click(add, R.id.tv_addDynamic9);
		// Clicking a filled slot opens the picture in BigPicActivity instead of the picker.
		assertEquals(BigPicActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cancelledFriendChoiceAndRecreationKeepTheAddScreenRight() throws Exception {
		login(account("甲", "pw"), "pw");
		ActivityController<AddDynamicActivity> c = Robolectric.buildActivity(AddDynamicActivity.class).setup();
		AddDynamicActivity add = c.get();
		click(add, R.id.rb_private);
		click(add, R.id.rb_part_invis);
		// Private is set first; each cancelled friend choice must leave the label shown below.
		shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals("私密", text(add, R.id.permission));
		click(add, R.id.rb_part_vis);
		shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals("公开", text(add, R.id.permission));

		click(add, R.id.tv_addDynamic1);
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_dialog_select_opt)).performItemClick(null, 1, 1);
		Uri out = shadowOf(add).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The screen is recreated before the photo exists, so the output path must survive
		// recreation.
		add = c.recreate().get();
		picture(new File(out.getPath()).getParentFile(), out.getLastPathSegment());
		// Request code 200 with null data: the screen must read the photo from the saved path and
		// fill slot 1.
		add.onActivityResult(200, Activity.RESULT_OK, null);
		assertEquals(Boolean.FALSE, add.findViewById(R.id.tv_addDynamic1).getTag());
	}
}
