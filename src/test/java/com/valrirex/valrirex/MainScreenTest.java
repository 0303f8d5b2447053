/*
 * Logs a user in and checks the main screen: each tab shows only its own page, the badge appears
 * after the poll timer picks up a friend request, and a server version code different from the
 * app's brings up a three-button update prompt.
 */
package com.valrirex.valrirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** The main screen: its four tabs, the version check and the badge poll. */
public class MainScreenTest extends AppTest {
	@Test
	public void tabsSwitchPagesAndPollShowsBadge() throws Exception {
		String phone = account("甲", "pw");
		MainActivity main = login(phone, "pw");
		int[] tabs = { R.id.rb_chat, R.id.rb_msg, R.id.rb_dynamic, R.id.rb_user };
		int[] pages = { R.id.fragment_chat, R.id.fragment_msg, R.id.fragment_dynamic, R.id.fragment_user };
		// Every tab click must leave its own page VISIBLE and the other three GONE.
		for (int i = tabs.length - 1; i >= 0; i--) {
			click(main, tabs[i]);
			for (int j = 0; j < pages.length; j++) {
				assertEquals(i == j ? View.VISIBLE : View.GONE, main.findViewById(pages[j]).getVisibility());
			}
		}
		TextView badge = main.findViewById(R.id.bottom_home_sum);
		waitFor("badge hidden", () -> badge.getVisibility() == View.GONE);
		// the server's version code equals the app's: no prompt
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		String other = server.store.addUser(newPhone(), "pw", "乙").phone;
		// A second user sends a request through the API, which the poll should turn into the badge
		// count.
		PostTest.api(PostTest.token(other), "/api/friend/friendapply", "uid", server.store.userByPhone(phone).id, "msg", "hi");
		// Advancing the main looper by 30 seconds lets the poll timer fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		waitFor("badge", () -> badge.getVisibility() == View.VISIBLE);
		assertEquals("1", badge.getText().toString());
	}

	@Test
	public void differentVersionPromptsWithThreeButtons() throws Exception {
		server.store.versionCode = 2;
		try {
			login(account("丙", "pw"), "pw");
			waitFor("prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(shadowOf(prompt).getTitle().toString().contains("更新了"));
			assertEquals("升级", prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
			assertEquals("忽略此版本", prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
			assertEquals("下次提醒", prompt.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		} finally {
			// Restored in finally so later tests see matching versions and get no prompt.
			server.store.versionCode = 1;
		}
	}
}
