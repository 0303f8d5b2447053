/*
 * Robolectric tests of one-to-one chat and of the notifications for incoming messages. Messages
 * travel through the test server's IM part, `server.im`, and a logged-in device stores them only
 * when AVIMClient.pollNow() runs. To play another user in the same process, a test logs in that
 * account, and `SP.setClient` selects the local store of that user's phone. Chat rows are read
 * from `chat.adapter.adapter`. `incoming` and `notified` pair up: the first waits until a message
 * is stored, the second reads the notifications it raised and clears them. `Rings` answers
 * MediaStore queries so the ringtone picker has sounds.
 */
package com.valrirex.valrirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.valrirex.server.Store;
import com.valrirex.valrirex.adapter.ChatAdapter;
import com.valrirex.valrirex.dbbean.ChatMessage;
import com.valrirex.valrirex.dbbean.DBUser;
import com.valrirex.valrirex.dbbean.MainMessage;
import com.zenvabex.framework.select_picture.AllFolderImagesActivity;
import com.zenvabex.framework.utils.FFUtils;
import com.zenvabex.framework.utils.PublicDao;
import com.zenvabex.framework.widgets.RecordButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Predicate;

public class PrivateChatTest extends AppTest {
	/** A 1x1 PNG, a picture on the device. */
	private static final byte[] PNG = java.util.Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");

	static Store.User user(String phone) {
		return server.store.userByPhone(phone);
	}

	/** Opens the profile of uid and taps 发消息. */
	static ChatActivity chatFromProfile(int uid) throws Exception {
		UserInfoActivity info = open(UserInfoActivity.class, new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class).putExtra("uid", uid));
		// The button is clicked again on each poll until an activity start is recorded, since a
		// tap on a not-yet-loaded profile starts nothing.
		waitFor("profile", () -> {
			click(info, R.id.btn_send_msg);
			return shadowOf(info).peekNextStartedActivity() != null;
		});
		ChatActivity chat = (ChatActivity) next();
		// as a user would, type once the chat has opened its conversation
		waitFor("conversation", () -> chat.adapter.getConversation() != null);
		return chat;
	}

	static int rows(ChatActivity chat) {
		// Counts only the rows in the chat's list adapter.
		return chat.adapter.adapter.getCount();
	}

	private static ChatMessage row(ChatActivity chat, int i) {
		return chat.adapter.adapter.getItem(i);
	}

	private static View find(View v, Predicate<View> p) {
		// Depth-first and pre-order, with the root tested too. The first view passing `p` is
		// returned, or null if none does.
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
		// The count is taken before typing, and the wait needs exactly one more row. A send that
		// adds two rows at once would not match.
		int n = rows(chat);
		type(chat, R.id.et_chat, text);
		click(chat, R.id.btn_send);
		waitFor("sent " + text, () -> rows(chat) == n + 1);
	}

	private static void sendPicture(ChatActivity chat) throws Exception {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		// Writes the PNG as the only picture the gallery lists, and the grid waits for a count of
		// 1.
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
		// The send button's label carries the number selected, so "发送(1)" exists only once one
		// picture is chosen.
		find(picker.getWindow().getDecorView(), v -> v instanceof TextView && "发送(1)".equals(((TextView) v).getText().toString())).performClick();
		int n = rows(chat);
		// RESULT_OK is passed with the picker's data whatever code the picker itself set.
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		waitFor("picture sent", () -> rows(chat) == n + 1);
	}

	private static void sendVoice(ChatActivity chat) throws Exception {
		click(chat, R.id.ib_voice);
		// The voice button swaps the text field for the hold-to-talk RecordButton.
		RecordButton speak = chat.findViewById(R.id.btn_speak);
		assertEquals(View.VISIBLE, speak.getVisibility());
		speak.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// the microphone: the recorder's output file gets its sound
		java.lang.reflect.Field f = RecordButton.class.getDeclaredField("mFile");
		// `mFile` is private, so reflection gives the recorder's output path.
		f.setAccessible(true);
		File file = new File((String) f.get(speak));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// "#!AMR\n" is the AMR file header, so the recording file holds an AMR header.
			out.write("#!AMR\n".getBytes());
		}
		// Holds the press for 1.6 s before the release below.
		Thread.sleep(1600);
		int n = rows(chat);
		speak.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		waitFor("voice sent", () -> rows(chat) == n + 1);
		// After sending, the local recording file is gone.
		assertFalse(file.exists());
	}

	/**
	 * A sends B text, an emoji, a picture and a voice note. The history reloads, and on B's side
	 * the conversation, unread count, notification, picture and voice playback are checked.
	 */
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
		// Two emoji are added, then the ⌫ key removes the last one, leaving only 😀.
		emoji.performItemClick(null, 1, 0);
		find(chat.findViewById(R.id.fl_emojicontainer), v -> v instanceof TextView && "⌫".equals(((TextView) v).getText().toString())).performClick();
		assertEquals("😀", ((TextView) chat.findViewById(R.id.et_chat)).getText().toString());
		sendText(chat, ((TextView) chat.findViewById(R.id.et_chat)).getText().toString());
		sendPicture(chat);
		sendVoice(chat);
		assertEquals(ChatMessage.TYPE_IMAGE, row(chat, 2).getType());
		// The picture row holds the server address after upload, not the local path.
		assertTrue(row(chat, 2).getFile().startsWith(server.url()));
		assertEquals(ChatMessage.TYPE_AUDIO, row(chat, 3).getType());

		ChatActivity again = open(ChatActivity.class, chat.getIntent());
		// A chat reopened with the same intent reloads all four messages from stored history.
		waitFor("history", () -> rows(again) == 4);
		assertEquals("😀", row(again, 1).getContent());

		// B's phone: B's own store, where A is known from B's friends list
		com.zenvabex.framework.appbase.SP.setClient(user(b).clientid);
		DBUser known = new DBUser();
		known.setId(user(a).id);
		known.setName("阿甲");
		known.setClientid(user(a).clientid);
		PublicDao.saveOrUpdate(known);
		// Drains the application's record of started activities, so only starts after B's login
		// remain queued.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
			;
		MainActivity main = login(b, "pw");
		ListView recent = main.findViewById(R.id.lv_msglist);
		waitFor("recent conversation", () -> {
			AVIMClient.pollNow();
			// Row 1 must be A's conversation, summarised by its last message, the voice note (语音).
			return recent.getAdapter().getCount() == 2 && ((MainMessage) recent.getAdapter().getItem(1)).getContent().equals("语音");
		});
		MainMessage top = (MainMessage) recent.getAdapter().getItem(1);
		assertEquals(user(a).id, top.getUser().getId());
		assertFalse(top.isReaded());
		TextView badge = main.findViewById(R.id.bottom_home_sum);
		// All four messages count as unread, but a single notification is shown.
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
		// The shadow media player can prepare only sources registered beforehand, so the voice
		// note's resolved address gets a 2000 ms entry before the tap.
		org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
				org.robolectric.shadows.util.DataSource.toDataSource(com.zenvabex.framework.http.FFNetWork.resolve(voice.getFile())),
				new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(2000, 0));
		received.adapter.adapter.getView(3, null, lv).findViewById(R.id.tv_content).performClick();
		waitFor("voice playing", () -> voice.isPlaying);
	}

	/** The device's notification sounds, as MediaStore lists them. */
	public static class Rings extends android.content.ContentProvider {
		/**
		 * Row i has _id i + 1, so the two sounds are ids 1 and 2.
		 */
		static final String[] TITLES = { "叮咚", "清脆" };

		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
			// A null projection gives the columns _id and title.
			String[] cols = projection != null ? projection : new String[] { "_id", "title" };
			android.database.MatrixCursor c = new android.database.MatrixCursor(cols);
			String last = uri.getLastPathSegment();
			// Only paths under /internal/ yield rows; any other path gets an empty cursor. If the
			// last segment is a number, only the row with that id is kept: .../media/2 returns
			// just 清脆.
			for (int i = 0; uri.getPath().startsWith("/internal/") && i < TITLES.length; i++) {
				if (last.matches("[0-9]+") && Integer.parseInt(last) != i + 1)
					continue;
				Object[] row = new Object[cols.length];
				for (int k = 0; k < cols.length; k++)
					row[k] = cols[k].equals("_id") ? (Object) (i + 1) : cols[k].startsWith("title") ? TITLES[i] : "content://media/internal/audio/media";
				c.addRow(row);
			}
			return c;
		}

		/**
		 * The remaining provider methods change nothing and report nothing.
		 */
		public boolean onCreate() { return true; }
		public String getType(android.net.Uri uri) { return null; }
		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues v) { return null; }
		public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
		public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
	}

	/** B's message reaches the logged-in A through the IM service; waits until A has stored it. */
	static void incoming(Store.User from, Store.User to, String text) {
		com.alibaba.fastjson.JSONObject attrs = new com.alibaba.fastjson.JSONObject(), m = new com.alibaba.fastjson.JSONObject();
		// The conversation carries customConversationType 1 and has both client ids as members.
		attrs.put("customConversationType", 1);
		m.put("type", "text");
		m.put("text", text);
		String id = server.im.createConversation(java.util.Arrays.asList(from.clientid, to.clientid), null, attrs, false);
		// Counts the stored messages before sending. The wait polls the IM client until at least
		// one more is stored.
		int before = PublicDao.findAll(ChatMessage.class).size();
		server.im.send(id, from.clientid, m);
		waitFor("message " + text, () -> {
			AVIMClient.pollNow();
			return PublicDao.findAll(ChatMessage.class).size() > before;
		});
	}

	private static android.app.Notification notified() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		java.util.List<android.app.Notification> all = shadowOf(nm).getAllNotifications();
		// Dismissing everything after reading means the next call sees only notifications raised
		// since. Null means none was shown.
		com.zenvabex.framework.appbase.APP.dismissAllNotify();
		return all.isEmpty() ? null : all.get(0);
	}

	/**
	 * A writes to C, who is not a friend. A notice row joins the sent text, and the notice also
	 * reaches C.
	 */
	@Test
	public void notFriendsChatShowsNoticeRowAndSendsIt() throws Exception {
		String a = account("阿甲", "pw"), c = account("阿丙", "pw");
		login(a, "pw");
		ChatActivity chat = chatFromProfile(user(c).id);
		type(chat, R.id.et_chat, "在吗");
		click(chat, R.id.btn_send);
		waitFor("notice row", () -> rows(chat) == 2);
		// the report's answer and the text's send come back in either order
		int at = row(chat, 0).getType() == ChatMessage.TYPE_ADD ? 0 : 1;
		assertEquals(ChatMessage.TYPE_ADD, row(chat, at).getType());
		assertEquals("在吗", row(chat, 1 - at).getContent());
		TextView notice = chat.adapter.adapter.getView(at, null, chat.findViewById(R.id.lv_chat)).findViewById(R.id.tv_nam);
		assertEquals("您与阿丙还不是好友，时光易逝，把握机会......", notice.getText().toString());
		login(c, "pw");
		waitFor("notice received", () -> {
			AVIMClient.pollNow();
			// C's store must hold a notice that C did not send.
			return PublicDao.findAll(ChatMessage.class).stream().anyMatch(m -> m.getType() == ChatMessage.TYPE_ADD && !m.isFromMe());
		});
	}

	/**
	 * Message notifications, the notification sound and do-not-disturb for one friend are each
	 * switched from settings or the profile. Each switch is checked by the notification the next
	 * incoming message raises.
	 */
	@Test
	public void settingsGovernNotifications() throws Exception {
		String a = account("阿甲", "pw"), b = account("阿乙", "pw"), c = account("阿丙", "pw");
		server.store.befriend(user(a).id, user(b).id);
		server.store.befriend(user(a).id, user(c).id);
		login(a, "pw");
		incoming(user(b), user(a), "早");
		android.app.Notification n = notified();
		// By default the title is the sender's name and the text is the message.
		assertEquals("阿乙", n.extras.getString(android.app.Notification.EXTRA_TITLE));
		assertEquals("早", n.extras.getString(android.app.Notification.EXTRA_TEXT));

		SettingUserActivity set = open(SettingUserActivity.class);
		click(set, R.id.btn_switch_message_information);
		incoming(user(b), user(a), "午");
		n = notified();
		// With message details off, the text is a generic line instead of the message.
		assertEquals("您收到了一条新消息", n.extras.getString(android.app.Notification.EXTRA_TEXT));
		click(set, R.id.btn_switch_on_message);
		incoming(user(b), user(a), "晚");
		// With message notifications off, nothing is shown. The switch is turned back on right
		// after.
		assertEquals(null, notified());
		click(set, R.id.btn_switch_on_message);

		// Registers `Rings` under the media authority, so the picker's MediaStore queries reach
		// it.
		Robolectric.setupContentProvider(Rings.class, "media");
		java.util.List<DataSource> played = new java.util.concurrent.CopyOnWriteArrayList<>();
		for (int i = 1; i <= 2; i++)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(set, android.net.Uri.parse("content://media/internal/audio/media/" + i)), new ShadowMediaPlayer.MediaInfo(500, 0));
		// Every player the app creates records its data source once prepared, so `played` lists
		// each sound actually started.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> player.setOnPreparedListener(mp -> played.add(shadow.getDataSource())));
		click(set, R.id.tv_voice_select);
		ShadowActivity.IntentForResult pick = shadowOf(set).getNextStartedActivityForResult();
		VoiceSelectActivity voice = open(VoiceSelectActivity.class, pick.intent);
		ListView rings = voice.findViewById(R.id.listView1);
		// The picker lists three rows, and row 2 holds the second sound.
		waitFor("rings", () -> rings.getAdapter().getCount() == 3);
		rings.performItemClick(null, 2, 0);
		DataSource ring = DataSource.toDataSource(set, android.net.Uri.parse("content://media/internal/audio/media/2"));
		waitFor("preview", () -> played.contains(ring));
		played.clear();
		// After the preview is checked, the list is cleared so the later ring check sees only
		// playback after this point. Checking row 2's box and confirming returns the choice.
		rings.getAdapter().getView(2, null, rings).findViewById(R.id.cb).performClick();
		find(voice.getWindow().getDecorView(), v -> v instanceof TextView && "完成".equals(((TextView) v).getText().toString())).performClick();
		shadowOf(set).receiveResult(pick.intent, shadowOf(voice).getResultCode(), shadowOf(voice).getResultIntent());
		assertEquals("清脆", ((TextView) set.findViewById(R.id.tv_voice_select)).getText().toString());
		// The chosen ring is id 2, shown by its title 清脆.
		assertEquals(2, VoiceSelectActivity.getCurrentRing());

		UserInfoActivity info = open(UserInfoActivity.class, new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class).putExtra("uid", user(b).id));
		waitFor("profile", () -> info.getContainer().getVisibility() == View.VISIBLE);
		click(info, R.id.tv_no_disturbing);
		// Do-not-disturb is stored on the server as "1" in the A–B friendship.
		waitFor("do not disturb", () -> "1".equals(server.store.friendship(user(a).id, user(b).id).disturb));
		// a friend push reloads the friend list (and saves it) before the next messages
		com.valrirex.valrirex.fragment.MessageFragment.friendData.clear();
		com.valrirex.valrirex.fragment.MessageFragment.onPush();
		waitFor("friends reloaded", () -> !com.valrirex.valrirex.fragment.MessageFragment.friendData.isEmpty());
		incoming(user(b), user(a), "免打扰");
		// B is muted, so B's message raises no notification.
		assertEquals(null, notified());
		incoming(user(c), user(a), "你好");
		assertNotNull(notified());
		waitFor("ring", () -> played.contains(ring));
		// C's message plays the chosen ring, and only that one source played since the list was
		// cleared.
		assertEquals(1, new java.util.HashSet<>(played).size());
	}

	/**
	 * Opening the plus panel or the emoji panel and pressing back closes the panel and hides the
	 * plus area.
	 */
	@Test
	public void backClosesOpenPanel() throws Exception {
		String a = account("阿甲", "pw"), b = account("阿乙", "pw");
		login(a, "pw");
		ChatActivity chat = chatFromProfile(user(b).id);
		for (int panel : new int[] { R.id.ib_puls, R.id.iv_emoji }) {
			click(chat, panel);
			// onKeyDown returns true when the chat handles back itself, here by closing the panel.
			assertTrue(chat.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK)));
			assertEquals(ChatAdapter.STATUS_INPUT_NONEVIS, chat.adapter.getStatus());
			assertEquals(View.GONE, chat.findViewById(R.id.rl_plus).getVisibility());
		}
		// Back closed panels only, so the chat stays open.
		assertFalse(chat.isFinishing());
	}
}
