/*
 * Runs requests through LoginActivity's post helper against the test server, and records each
 * callback outcome as a line in the calls list so the test can check order and text. It shows that
 * a failure's response text is toasted unless onFail returns true or the extra params are quiet,
 * and that an unreachable server gives the framework's own error toast. The other tests use
 * MyBaseAdapter's row binding and load-more footer directly, SP's stored user, token and client up
 * to logout, and FFImageLoader scaling a file picture into a fixed box.
 */
package com.valrirex.valrirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valrirex.valrirex.adapter.MyBaseAdapter;
import com.valrirex.valrirex.resultbean.LoginResult;
import com.zenvabex.framework.appbase.SP;
import com.zenvabex.framework.http.FFExtraParams;
import com.zenvabex.framework.http.FFNetWorkCallBack;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the account screens rest on: requests and their failures, the list adapter, the stored user, pictures in proportion. */
public class FrameworkTest extends AppTest {
	/**
	 * Filled by the callbacks from callBack; JUnit 4 makes a new test instance per test method, so
	 * the list starts empty in each test and its indexes count requests in the order they
	 * finished.
	 */
	private final List<String> calls = new ArrayList<String>();

	/**
	 * Success adds "ok " plus the version code from the parsed result, and failure adds "fail "
	 * plus the raw response text. The value of handled becomes onFail's return; the test shows
	 * that true stops the failure toast.
	 */
	private FFNetWorkCallBack<MainActivity.VersionResult> callBack(final boolean handled) {
		return new FFNetWorkCallBack<MainActivity.VersionResult>() {
			@Override
			public void onSuccess(MainActivity.VersionResult response, FFExtraParams extra) {
				calls.add("ok " + response.getData().getVersion_code());
			}

			@Override
			public boolean onFail(FFExtraParams extra) {
				calls.add("fail " + extra.getReponseString());
				return handled;
			}
		};
	}

	@Test
	public void requestsParseSuccessAndToastFailures() {
		LoginActivity a = open(LoginActivity.class);
		// Null second and third arguments mean no extra params; the test server answers with
		// version code 1, so the first entry is "ok 1".
		a.post("http://api.app.example/api/login/androidversion", null, null, MainActivity.VersionResult.class, callBack(false));
		waitFor("success", () -> calls.size() == 1);
		assertEquals("ok 1", calls.get(0));

		// a failing status: the server's text is toasted unless the caller handles it or the request is quiet
		a.post("http://api.app.example/api/login/login", null, null, MainActivity.VersionResult.class, callBack(false), "mobile", "1", "pwd", "x");
		waitForToast("手机号或密码错误");
		// The recorded failure text is the raw JSON, so it still carries the server's non-zero
		// status.
		assertTrue(calls.get(1).contains("\"status\":1"));
		// Clears the toast above so the zero count below covers only the next two requests.
		ShadowToast.reset();
		// The first request is handled by its callback (onFail returns true) and the second is
		// quiet, so neither may toast; together with the two earlier calls the list reaches four
		// entries.
		a.post("http://api.app.example/api/login/login", null, null, MainActivity.VersionResult.class, callBack(true), "mobile", "1");
		a.post("http://api.app.example/api/login/login", null, new FFExtraParams().setQuiet(true), MainActivity.VersionResult.class, callBack(false), "mobile", "1");
		waitFor("handled failures", () -> calls.size() == 4);
		assertEquals(0, ShadowToast.shownToastCount());

		// no server answering: the framework's own error text
		System.setProperty("ff.server", "http://127.0.0.1:1");
		a.post("http://api.app.example/api/login/androidversion", null, null, MainActivity.VersionResult.class, callBack(false));
		waitForToast("网络错误");
	}

	/**
	 * MyBaseAdapter fills this holder from each row; the test checks that tv_car_name is bound
	 * while lv_car_list stays null, so a holder field with no matching view in the row layout is
	 * left unset without an error.
	 */
	static class Holder {
		TextView tv_car_name;
		View lv_car_list;
	}

	@Test
	public void adapterBindsHoldersAndPagesWithFooter() {
		LoginActivity a = open(LoginActivity.class);
		final List<String> loads = new ArrayList<String>();
		final List<String> data = new ArrayList<String>(Arrays.asList("G101", "D5606"));
		MyBaseAdapter<Holder, String> adapter = new MyBaseAdapter<Holder, String>(a, Holder.class, R.layout.item_select_car, data) {
			@Override
			public void initView(Holder holder, int position, String item) {
				holder.tv_car_name.setText(item);
			}

			@Override
			public void loadMore() {
				loads.add("load");
			}
		};
		FrameLayout parent = new FrameLayout(a);
		View row = adapter.getView(1, null, parent);
		assertEquals("D5606", ((Holder) row.getTag()).tv_car_name.getText().toString());
		assertNull(((Holder) row.getTag()).lv_car_list);
		// Position 2 is past the two data items, and getItem gives null instead of throwing.
		assertNull(adapter.getItem(2));
		assertEquals(2, adapter.getCount());

		adapter.setLoadMore(true);
		adapter.setHasMore(true);
		// With load-more on and more to come, the count is the data plus one footer row: 2 + 1 =
		// 3.
		assertEquals(3, adapter.getCount());
		// The footer's view type lies past the types reported by getViewTypeCount1, so a list
		// never recycles a data row as the footer.
		assertTrue(adapter.getItemViewType(2) >= adapter.getViewTypeCount1());
		View footer = adapter.getView(2, null, parent);
		// The footer is bound twice before the looper runs, yet only one load follows, so a footer
		// that is already loading does not ask again.
		adapter.getView(2, footer, parent);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, loads.size());
		// After a failed load, the next bind shows the retry text on the footer.
		adapter.loadFaile();
		adapter.getView(2, footer, parent);
		assertEquals("加载失败，点击重试", ((TextView) footer.findViewById(R.id.tv_message)).getText().toString());
		// Clicking the failed footer and binding it again starts one more load, which makes two.
		footer.performClick();
		adapter.getView(2, footer, parent);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, loads.size());
		adapter.setHasMore(false);
		// With no more pages the footer row goes away and the count is back to the data size.
		assertEquals(2, adapter.getCount());
		adapter.reset();
		// reset empties the same list object that was passed in and turns hasMore back on, ready
		// for page one.
		assertTrue(adapter.getData() == data && data.isEmpty() && adapter.isHasMore());
	}

	@Test
	public void storedUserKeepsTokenUntilLogout() {
		open(LoginActivity.class);
		LoginResult.LoginData user = new LoginResult.LoginData();
		user.setId(7);
		user.setName("旧名");
		user.setToken("t1");
		// setToken stores the whole user together with its token, and the calls below read it
		// back.
		SP.setToken(user);
		SP.setClient("c7");
		SP.getUser().setName("not stored");
		SP.setName("新名");
		assertEquals("新名", SP.getUser().getName());
		assertEquals("t1", SP.getToken());
		assertEquals("c7", SP.getClienet());
		// logout clears both the token and the client id, so both then read as null.
		SP.logout();
		assertNull(SP.getToken());
		assertNull(SP.getClienet());
	}

	@Test
	public void picturesFitTheirBoxInProportion() throws Exception {
		java.io.File file = java.io.File.createTempFile("portrait", ".png");
		// A 300x600 portrait fitted into 120x120 scales by min(120/300, 120/600) = 0.2, giving
		// 60x120, so both sides keep their ratio.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(300, 600, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", file);
		android.widget.ImageView iv = new android.widget.ImageView(org.robolectric.RuntimeEnvironment.getApplication());
		com.zenvabex.framework.imageloader.FFImageLoader.load_base(null, file.getPath(), iv, true, 120, 120, 0, false, null);
		android.graphics.Bitmap shown = ((android.graphics.drawable.BitmapDrawable) iv.getDrawable()).getBitmap();
		assertEquals("60x120", shown.getWidth() + "x" + shown.getHeight());
	}
}
