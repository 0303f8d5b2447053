package com.valrirex.valrirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.valrirex.server.Store;
import com.valrirex.valrirex.adapter.ChatAdapter;
import com.valrirex.valrirex.dbbean.ChatMessage;
import com.valrirex.valrirex.dbbean.MainMessage;
import com.zenvabex.framework.select_picture.AllFolderImagesActivity;
import com.zenvabex.framework.utils.FFUtils;
import com.zenvabex.framework.utils.PublicDao;
import com.zenvabex.framework.widgets.RecordButton;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Predicate;

public class PrivateChatTest extends AppTest {
	/** A 1x1 PNG, a picture on the device. */
	private static final byte[] PNG = java.util.Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");

	private static Store.User user(String phone) {
		return server.store.userByPhone(phone);
	}

	/** Opens the profile of uid and taps 发消息. */
	private static ChatActivity chatFromProfile(int uid) throws Exception {
		UserInfoActivity info = open(UserInfoActivity.class, new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class).putExtra("uid", uid));
		waitFor("profile", () -> {
			click(info, R.id.btn_send_msg);
			return shadowOf(info).peekNextStartedActivity() != null;
		});
		return (ChatActivity) next();
	}

	private static int rows(ChatActivity chat) {
		return chat.adapter.adapter.getCount();
	}

	private static ChatMessage row(ChatActivity chat, int i) {
		return chat.adapter.adapter.getItem(i);
	}

	private static View find(View v, Predicate<View> p) {
		if (p.test(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), p);
				if (f != null)
					return f;
			}
		return null;
	}

	private static void sendText(ChatActivity chat, String text) {
		int n = rows(chat);
		type(chat, R.id.et_chat, text);
		click(chat, R.id.btn_send);
		waitFor("sent " + text, () -> rows(chat) == n + 1);
	}

	private static void sendPicture(ChatActivity chat) throws Exception {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "trip.png"))) {
			out.write(PNG);
		}
		click(chat, R.id.ib_puls);
		click(chat, R.id.v_pic_album);
		ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		AllFolderImagesActivity picker = open(AllFolderImagesActivity.class, pick.intent);
		GridView grid = picker.findViewById(R.id.gridview);
		waitFor("pictures", () -> grid.getAdapter().getCount() == 1);
		grid.performItemClick(null, 0, 0);
		find(picker.getWindow().getDecorView(), v -> v instanceof TextView && "发送(1)".equals(((TextView) v).getText().toString())).performClick();
		int n = rows(chat);
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		waitFor("picture sent", () -> rows(chat) == n + 1);
	}

	private static void sendVoice(ChatActivity chat) throws Exception {
		click(chat, R.id.ib_voice);
		RecordButton speak = chat.findViewById(R.id.btn_speak);
		assertEquals(View.VISIBLE, speak.getVisibility());
		speak.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// the microphone: the recorder's output file gets its sound
		java.lang.reflect.Field f = RecordButton.class.getDeclaredField("mFile");
		f.setAccessible(true);
		File file = new File((String) f.get(speak));
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("#!AMR\n".getBytes());
		}
		Thread.sleep(1600);
		int n = rows(chat);
		speak.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		waitFor("voice sent", () -> rows(chat) == n + 1);
		assertFalse(file.exists());
	}

	@Test
	public void friendsChatWithTextEmojiPictureAndVoice() throws Exception {
		String a = account("阿甲", "pw"), b = account("阿乙", "pw");
		server.store.befriend(user(a).id, user(b).id);
		login(a, "pw");
		ChatActivity chat = chatFromProfile(user(b).id);
		sendText(chat, "你好");
		click(chat, R.id.iv_emoji);
		GridView emoji = (GridView) find(chat.findViewById(R.id.fl_emojicontainer), v -> v instanceof GridView);
		emoji.performItemClick(null, 0, 0);
		emoji.performItemClick(null, 1, 0);
		find(chat.findViewById(R.id.fl_emojicontainer), v -> v instanceof TextView && "⌫".equals(((TextView) v).getText().toString())).performClick();
		assertEquals("😀", ((TextView) chat.findViewById(R.id.et_chat)).getText().toString());
		sendText(chat, ((TextView) chat.findViewById(R.id.et_chat)).getText().toString());
		sendPicture(chat);
		sendVoice(chat);
		assertEquals(ChatMessage.TYPE_IMAGE, row(chat, 2).getType());
		assertTrue(row(chat, 2).getFile().startsWith(server.url()));
		assertEquals(ChatMessage.TYPE_AUDIO, row(chat, 3).getType());

		ChatActivity again = open(ChatActivity.class, chat.getIntent());
		waitFor("history", () -> rows(again) == 4);
		assertEquals("😀", row(again, 1).getContent());

		// B's phone: its own local history
		PublicDao.deleteAll(ChatMessage.class);
		PublicDao.deleteAll(MainMessage.class);
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
			;
		MainActivity main = login(b, "pw");
		ListView recent = main.findViewById(R.id.lv_msglist);
		waitFor("recent conversation", () -> {
			AVIMClient.pollNow();
			return recent.getAdapter().getCount() == 2 && ((MainMessage) recent.getAdapter().getItem(1)).getContent().equals("语音");
		});
		MainMessage top = (MainMessage) recent.getAdapter().getItem(1);
		assertEquals(user(a).id, top.getUser().getId());
		assertFalse(top.isReaded());
		TextView badge = main.findViewById(R.id.bottom_home_sum);
		waitFor("unread count", () -> "4".equals(badge.getText().toString()));
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());

		recent.performItemClick(null, 1, 0);
		ChatActivity received = (ChatActivity) next();
		waitFor("received", () -> rows(received) == 4);
		assertEquals("你好", row(received, 0).getContent());
		assertEquals("😀", row(received, 1).getContent());
		ListView lv = received.findViewById(R.id.lv_chat);
		ImageView picture = received.adapter.adapter.getView(2, null, lv).findViewById(R.id.iv_content);
		waitFor("picture from server", () -> picture.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == FFUtils.getPx(120));
		ChatMessage voice = row(received, 3);
		org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
				org.robolectric.shadows.util.DataSource.toDataSource(com.zenvabex.framework.http.FFNetWork.resolve(voice.getFile())),
				new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(2000, 0));
		received.adapter.adapter.getView(3, null, lv).findViewById(R.id.tv_content).performClick();
		waitFor("voice playing", () -> voice.isPlaying);
	}
}
