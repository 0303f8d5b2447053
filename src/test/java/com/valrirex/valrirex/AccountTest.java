/*
 * Robolectric tests that drive the account screens against AppTest's in-process server. They cover
 * the launcher entry, registration with a code and countdown, login checks and stored credentials,
 * password reset, and the terms page. Each test types into fields, clicks views, and then checks
 * toasts, started intents and the server's store. It waits wherever a request goes to the server.
 */
package com.valrirex.valrirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.zenvabex.framework.appbase.SP;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;

/** The account screens: start, register, log in, reset password, terms. */
public class AccountTest extends AppTest {
	@Test
	public void startShowsLoginScreen() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Checks that the package's launch intent names LoginActivity.
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		Activity login = open(LoginActivity.class, launch);
		for (int id : new int[] { R.id.et_phone, R.id.et_password, R.id.btn_login, R.id.tv_register, R.id.tv_forget }) {
			assertTrue(login.findViewById(id).isShown());
		}
	}

	@Test
	public void registerGetsCodeCountsDownAndLogsIn() throws Exception {
		LoginActivity login = open(LoginActivity.class);
		click(login, R.id.tv_register);
		RegistActivity regist = (RegistActivity) next();
		// Ten digits are rejected by the screen before any request is made.
		type(regist, R.id.et_phone, "1380000000");
		click(regist, R.id.btn_getcode);
		assertEquals("达令，请输入11位手机号哦~", ShadowToast.getTextOfLatestToast());

		String phone = newPhone();
		type(regist, R.id.et_phone, phone);
		Button getCode = regist.findViewById(R.id.btn_getcode);
		getCode.performClick();
		// The button turns disabled once the code request is answered and the countdown starts.
		waitFor("code", () -> !getCode.isEnabled());
		assertEquals("60秒后重试", getCode.getText().toString());
		// Advancing the main looper clock by one second moves the countdown one step, from 60 to
		// 59.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("59秒后重试", getCode.getText().toString());

		type(regist, R.id.et_nick_name, "小红");
		type(regist, R.id.et_code, "wrong");
		type(regist, R.id.et_password1, "pw1");
		type(regist, R.id.et_password2, "pw1");
		click(regist, R.id.btn_regist);
		// A wrong code is rejected on the screen by comparing it with the code the screen
		// received.
		assertEquals("亲验证码输入错误，再确认一下哦！", ShadowToast.getTextOfLatestToast());
		type(regist, R.id.et_code, code(regist));
		type(regist, R.id.et_password2, "pw2");
		click(regist, R.id.btn_regist);
		assertEquals("达令，两次密码好像不一致哦~", ShadowToast.getTextOfLatestToast());
		// Neither failed attempt has created an account on the server.
		assertNull(server.store.userByPhone(phone));

		type(regist, R.id.et_password2, "pw1");
		click(regist, R.id.btn_regist);
		waitFor("main screen", () -> shadowOf(regist).peekNextStartedActivity() != null);
		assertTrue(next() instanceof MainActivity);
		assertEquals("小红", server.store.userByPhone(phone).name);
		// Registering finishes both the register screen and the login screen under it.
		assertTrue(regist.isFinishing());
		assertTrue(login.isFinishing());
	}

	@Test
	public void loginChecksInputAndShowsServerMessage() throws Exception {
		String phone = account("小明", "secret");
		LoginActivity login = open(LoginActivity.class);
		type(login, R.id.et_phone, "1380000000");
		click(login, R.id.btn_login);
		assertEquals("请输入11位手机号码", ShadowToast.getTextOfLatestToast());
		type(login, R.id.et_phone, phone);
		// A password of only spaces is treated as no password.
		type(login, R.id.et_password, "  ");
		click(login, R.id.btn_login);
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		type(login, R.id.et_password, "wrong");
		click(login, R.id.btn_login);
		// The server's rejection arrives asynchronously as a toast, and no screen is opened.
		waitForToast("手机号或密码错误");
		assertNull(shadowOf(login).peekNextStartedActivity());
		assertFalse(login.isFinishing());

		MainActivity main = login(phone, "secret");
		assertTrue(main != null);
		// After login, the token and the client id that the server holds for the user are stored
		// in SP.
		assertEquals(server.store.userByPhone(phone).token, SP.getToken());
		assertEquals(server.store.userByPhone(phone).clientid, SP.getClienet());
	}

	@Test
	public void resetPasswordReplacesTheOldOne() throws Exception {
		String phone = account("小刚", "old");
		LoginActivity login = open(LoginActivity.class);
		type(login, R.id.et_phone, phone);
		click(login, R.id.tv_forget);
		ResetPasswordActivity reset = (ResetPasswordActivity) next();
		// The reset screen is opened with the phone already typed on the login screen.
		assertEquals(phone, ((TextView) reset.findViewById(R.id.et_phone)).getText().toString());
		Button getCode = reset.findViewById(R.id.btn_getcode);
		getCode.performClick();
		waitFor("code", () -> !getCode.isEnabled());
		type(reset, R.id.et_code, code(reset));
		type(reset, R.id.et_password1, "new");
		type(reset, R.id.et_password2, "new");
		click(reset, R.id.btn_submit);
		waitFor("main screen", () -> shadowOf(reset).peekNextStartedActivity() != null);
		assertTrue(next() instanceof MainActivity);

		LoginActivity again = open(LoginActivity.class);
		type(again, R.id.et_phone, phone);
		type(again, R.id.et_password, "old");
		click(again, R.id.btn_login);
		// After the reset, the old password is refused and the new one logs in.
		waitForToast("手机号或密码错误");
		assertTrue(login(phone, "new") != null);
	}

	@Test
	public void termsPageIsServed() throws Exception {
		RegistActivity regist = open(RegistActivity.class);
		click(regist, R.id.rl_tiaokuan);
		ServiceProvisionActivity terms = (ServiceProvisionActivity) next();
		assertEquals("服务条款", terms.getTitle().toString());
		String url = shadowOf((WebView) terms.findViewById(R.id.wb_service_provision)).getLastLoadedUrl();
		// The WebView is pointed at the server's terms page.
		assertEquals(server.url() + "/api/login/terms.html", url);
		// Fetches the same URL over HTTP to check that the server really serves the page.
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("服务条款"));
		}
	}

	/** The code the server sent, as the screen received it. */
	private static String code(Activity a) throws Exception {
		// Reads the screen's private field named "code" by reflection, so renaming that field
		// breaks these tests.
		Field f = a.getClass().getDeclaredField("code");
		f.setAccessible(true);
		return (String) f.get(a);
	}
}
