/*
 * Tests how incoming private messages are routed and stored, using AppTest and helpers from
 * PrivateChatTest. They check the order of IMMessageAgent's listeners and which open chat shows a
 * message. They also check unread counts and the recent-conversation list in ChatManager, the
 * paging of history, and that each logged-in account reads its own message store. Some tests go
 * through the screens and the server; the others call ChatManager and PublicDao directly on the
 * local database.
 */
package com.valrirex.valrirex;

import static com.valrirex.valrirex.PrivateChatTest.chatFromProfile;
import static com.valrirex.valrirex.PrivateChatTest.incoming;
import static com.valrirex.valrirex.PrivateChatTest.rows;
import static com.valrirex.valrirex.PrivateChatTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valrirex.valrirex.agents.IMMessageAgent;
import com.valrirex.valrirex.dbbean.ChatManager;
import com.valrirex.valrirex.dbbean.ChatMessage;
import com.valrirex.valrirex.dbbean.DBUser;
import com.valrirex.valrirex.dbbean.MainMessage;
import com.valrirex.valrirex.fragment.MessageFragment;
import com.zenvabex.framework.utils.PublicDao;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The rules under private chat: IMMessageAgent's routing and listener order, ChatManager's unread counts and recent list, each account's own store. */
public class ChatRulesTest extends AppTest {
	private static MainMessage recent(MainActivity main, int row) {
		// In these tests row 0 is not a conversation: with two peers the list counts 3, so
		// conversations start at row 1.
		return (MainMessage) ((ListView) main.findViewById(R.id.lv_msglist)).getAdapter().getItem(row);
	}

	@Test
	public void openChatReadsItsPeerOnlyAndTabComesFirst() throws Exception {
		String a = account("阿甲", "pw"), b = account("阿乙", "pw"), c = account("阿丙", "pw");
		server.store.befriend(user(a).id, user(b).id);
		server.store.befriend(user(a).id, user(c).id);
		MainActivity main = login(a, "pw");
		ChatActivity chat = chatFromProfile(user(b).id);
		// The message tab is the first listener, and the chat opened last is the last listener.
		assertTrue(IMMessageAgent.listeners.get(0) instanceof MessageFragment);
		assertEquals(chat.adapter, IMMessageAgent.listeners.get(IMMessageAgent.listeners.size() - 1));

		incoming(user(b), user(a), "一");
		incoming(user(c), user(a), "二");
		incoming(user(c), user(a), "三");
		// Only the message from b appears in the open chat with b; c's two messages do not.
		waitFor("shown", () -> rows(chat) == 1);
		waitFor("recent list", () -> ((ListView) main.findViewById(R.id.lv_msglist)).getAdapter().getCount() == 3
				&& "三".equals(recent(main, 2).getContent()));
		// Only c's two messages count as unread, because b's arrived while its chat was open.
		assertEquals(2, ChatManager.getChatMessagesNoReadNum());
		assertTrue(recent(main, 1).isReaded());
		assertFalse(recent(main, 2).isReaded());

		ChatActivity withC = chatFromProfile(user(c).id);
		waitFor("history", () -> rows(withC) == 2);
		// Opening the chat with c loads both messages and marks them read, bringing the count to
		// 0.
		waitFor("read", () -> ChatManager.getChatMessagesNoReadNum() == 0);
		assertTrue(ChatManager.getMainMessageList().stream().allMatch(MainMessage::isReaded));
	}

	@Test
	public void destroyedMessageTabStopsListening() throws Exception {
		login(account("阿甲", "pw"), "pw");
		// A second main screen replaces the static MessageFragment.instance with its own tab.
		ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
		MessageFragment tab = MessageFragment.instance;
		assertTrue(IMMessageAgent.listeners.contains(tab));
		// Destroying that screen removes its tab and its adapter from the listeners.
		second.destroy();
		assertFalse(IMMessageAgent.listeners.contains(tab));
		assertFalse(IMMessageAgent.listeners.contains(second.get().adapter));
	}

	@Test
	public void addFriendNoticeStaysOutOfRecentList() {
		DBUser peer = new DBUser();
		peer.setId(7);
		peer.setName("阿乙");
		PublicDao.saveOrUpdate(peer);
		ChatMessage text = new ChatMessage(), notice = new ChatMessage();
		text.setUser(peer);
		text.setContent("早");
		text.setReaded(false);
		notice.setUser(peer);
		notice.setType(ChatMessage.TYPE_ADD);
		notice.setReaded(false);
		ChatManager.saveChat(text);
		// saveChat returns null for an add-friend notice and makes no recent row for it, but the
		// notice still counts as unread, which gives 2.
		assertEquals(null, ChatManager.saveChat(notice));
		assertEquals(1, ChatManager.getMainMessageList().size());
		assertEquals("早", ChatManager.getMainMessageList().get(0).getContent());
		assertEquals(2, ChatManager.getChatMessagesNoReadNum());
		// setReaded clears the unread messages of both kinds for that peer.
		ChatManager.setReaded(peer);
		assertEquals(0, ChatManager.getChatMessagesNoReadNum());
	}

	@Test
	public void earlierHistoryIsTheThirtyUpToTheId() {
		DBUser peer = new DBUser();
		peer.setId(8);
		PublicDao.saveOrUpdate(peer);
		for (int i = 1; i <= 40; i++) {
			ChatMessage m = new ChatMessage();
			m.setUser(peer);
			m.setContent("" + i);
			ChatManager.saveChat(m);
		}
		// Of the forty messages saved in order, asking up to 35 gives the thirty that end at 35 in
		// ascending order, 6 through 35, so the bound is inclusive.
		List<ChatMessage> page = ChatManager.getChatMessagesByUserHistory(peer, 35);
		assertEquals(30, page.size());
		assertEquals("6", page.get(0).getContent());
		assertEquals("35", page.get(29).getContent());
	}

	@Test
	public void recentRowWithoutItsUserIsPassedOver() throws Exception {
		String a = account("阿甲", "pw"), b = account("阿乙", "pw");
		server.store.befriend(user(a).id, user(b).id);
		MainActivity main = login(a, "pw");
		// Saves a recent row with no user; onCheck reloads the list, which then counts 2.
		PublicDao.saveOrUpdate(new MainMessage());
		MessageFragment.instance.onCheck();
		ListView list = main.findViewById(R.id.lv_msglist);
		waitFor("offline row", () -> list.getAdapter().getCount() == 2);
		// Clicking the row without a user starts no activity.
		list.performItemClick(null, 1, 0);
		assertEquals(null, shadowOf(main).peekNextStartedActivity());
		incoming(user(b), user(a), "一");
		// A real message still adds its row after the row without a user.
		waitFor("recent list", () -> list.getAdapter().getCount() == 3);
	}

	/** Logs out on the user tab of the main screen, then logs in as the given account. */
	private static MainActivity logoutAndLogin(MainActivity main, String phone) throws Exception {
		ProfileTest.clickText(ProfileTest.userTab(main), "退出登录");
		// Drains every intent started so far, so that login's call to next() opens the main screen
		// rather than a screen started by the logout.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
			;
		return login(phone, "pw");
	}

	/** The message tab's one conversation, once the 消息 badge counts its unread message. */
	private static String onlyConversation(MainActivity main) {
		ListView list = main.findViewById(R.id.lv_msglist);
		TextView badge = main.findViewById(R.id.bottom_home_sum);
		waitFor("conversation", () -> list.getAdapter().getCount() > 1);
		// The badge is refreshed explicitly before the test waits for it to show.
		main.refreshMessage();
		waitFor("badge", () -> badge.getVisibility() == View.VISIBLE);
		// Exactly one conversation follows row 0, and the badge shows one unread message.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("1", badge.getText().toString());
		return recent(main, 1).getContent();
	}

	@Test
	public void chatStoreBelongsToTheLoggedInAccount() throws Exception {
		String a = account("郑可欣", "pw"), b = account("何牧之", "pw"), c = account("乙", "pw");
		server.store.befriend(user(a).id, user(b).id);
		server.store.befriend(user(c).id, user(b).id);
		MainActivity main = login(a, "pw");
		incoming(user(b), user(a), "到哪一站了？");
		// After switching to c, only c's message is listed, not the one sent to a.
		main = logoutAndLogin(main, c);
		incoming(user(b), user(c), "你好");
		assertEquals("你好", onlyConversation(main));
		main = logoutAndLogin(main, a);
		// When a logs in again, a's earlier message is back, because each account's messages are
		// kept in its own store.
		assertEquals("到哪一站了？", onlyConversation(main));
	}
}
