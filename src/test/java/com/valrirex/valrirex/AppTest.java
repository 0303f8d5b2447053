package com.valrirex.valrirex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.valrirex.server.Api;
import com.valrirex.server.ApiError;
import com.valrirex.server.Server;
import com.valrirex.valrirex.agents.IMMessageAgent;
import com.zenvabex.framework.http.FFNetWork;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Base of the screen tests: the replacement server runs in-process and the app is pointed at it;
 * requests run on background threads, so tests idle the main looper until what they wait for shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static Server server;
	private static final AtomicInteger phones = new AtomicInteger();

	@Before
	public void startServer() {
		if (server == null) {
			server = Server.start(0);
		}
		System.setProperty("ff.server", server.url());
	}

	/**
	 * Requests still under way when a test ends would post their answers into the next test, to
	 * screens that are gone: they are waited for and their answers run here.
	 */
	@After
	public void finishRequests() throws Exception {
		Field f = FFNetWork.class.getDeclaredField("executor");
		f.setAccessible(true);
		ThreadPoolExecutor requests = (ThreadPoolExecutor) f.get(null);
		waitFor("requests", () -> requests.getActiveCount() == 0 && requests.getQueue().isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		IMMessageAgent.listeners.clear();
	}

	/** A new 11-digit phone number for each account a test makes. */
	protected static String newPhone() {
		return String.valueOf(13800000000L + System.nanoTime() % 1000000 * 100 + phones.incrementAndGet() % 100);
	}

	/** The server's IM service answers the next request to path with an error, as over a lost connection. */
	@SuppressWarnings("unchecked")
	protected static void failOnce(String path) throws Exception {
		Field f = Server.class.getDeclaredField("raws");
		f.setAccessible(true);
		Map<String, Api> raws = (Map<String, Api>) f.get(server);
		Api api = raws.get(path);
		raws.put(path, r -> {
			raws.put(path, api);
			throw new ApiError("connection lost");
		});
	}

	/** Idles the main looper until the condition holds; fails after ten seconds. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static void waitForToast(String text) {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	protected static <T extends Activity> T open(Class<T> cls) {
		return open(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	/** Opens, in Robolectric, the activity that the app started last. */
	protected static Activity next() throws ClassNotFoundException {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return open(cls, intent);
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** Registers an account on the server, as the register screen does, and returns its phone. */
	protected static String account(String name, String password) {
		String phone = newPhone();
		server.store.addUser(phone, password, name);
		return phone;
	}

	/** Logs in through the login screen and returns the main screen it opens. */
	protected static MainActivity login(String phone, String password) throws ClassNotFoundException {
		LoginActivity login = open(LoginActivity.class);
		type(login, R.id.et_phone, phone);
		type(login, R.id.et_password, password);
		click(login, R.id.btn_login);
		waitFor("login", () -> shadowOf(login).peekNextStartedActivity() != null);
		return (MainActivity) next();
	}
}
