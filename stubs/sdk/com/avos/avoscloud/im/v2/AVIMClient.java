// Stand-in for the LeanCloud SDK, talking to the project's replacement server (stubs/server).
// open() connects the client id (/im/open) and polls its inbox (/im/poll) every second until close();
// each polled message goes, on the main thread, to the handler registered with AVIMMessageManager.
package com.avos.avoscloud.im.v2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.LogUtil;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AVIMClient {
	private static final int MAX_ERRORS = 5;
	private static final Map<String, AVIMClient> clients = new HashMap<String, AVIMClient>();
	private final String clientId;
	private volatile boolean opened;
	/** each open() starts a new poll loop; an older loop sees the change and ends */
	private volatile int generation;

	private AVIMClient(String clientId) {
		this.clientId = clientId;
	}

	/** one instance per id, reopenable after close() */
	public static synchronized AVIMClient getInstance(String clientId) {
		AVIMClient client = clients.get(clientId);
		if (client == null) {
			client = new AVIMClient(clientId);
			clients.put(clientId, client);
		}
		return client;
	}

	public String getClientId() {
		return clientId;
	}

	public void open(final AVIMClientCallback cb) {
		new IMTask<Object>() {
			Object call() throws Exception {
				AVOSCloud.post("/im/open", "clientId", clientId);
				opened = true;
				startPoll();
				return null;
			}

			void done(Object result, AVIMException e) {
				if (cb != null) {
					cb.done(AVIMClient.this, e);
				}
			}
		}.start();
	}

	public void close(final AVIMClientCallback cb) {
		opened = false;
		generation++;
		IMTask.onMain(new Runnable() {
			@Override
			public void run() {
				if (cb != null) {
					cb.done(AVIMClient.this, null);
				}
			}
		});
	}

	public AVIMConversationQuery getQuery() {
		return new AVIMConversationQuery(this);
	}

	public void createConversation(final List<String> members, final String name, final Map<String, Object> attributes,
			final boolean isTransient, final boolean isUnique, final AVIMConversationCreatedCallback cb) {
		new IMTask<AVIMConversation>() {
			AVIMConversation call() throws Exception {
				String answer = AVOSCloud.post("/im/create", "clientId", clientId, "members", JSON.toJSONString(members), "name", name,
						"attrs", attributes == null ? null : JSON.toJSONString(attributes), "transient", "" + isTransient, "unique", "" + isUnique);
				return new AVIMConversation(AVIMClient.this, JSON.parseObject(answer));
			}

			void done(AVIMConversation result, AVIMException e) {
				if (cb != null) {
					cb.done(result, e);
				}
			}
		}.start();
	}

	/** fetches the inbox of every open client once, on the calling thread; the messages are then handed over on the main thread */
	public static void pollNow() {
		List<AVIMClient> open = new ArrayList<AVIMClient>();
		synchronized (AVIMClient.class) {
			for (AVIMClient client : clients.values()) {
				if (client.opened) {
					open.add(client);
				}
			}
		}
		for (AVIMClient client : open) {
			try {
				client.poll();
			} catch (Exception e) {
				LogUtil.log.e("AVIMClient", "" + e);
			}
		}
	}

	private void startPoll() {
		final int gen = ++generation;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				int errors = 0;
				while (opened && gen == generation && errors < MAX_ERRORS) {
					try {
						poll();
						errors = 0;
					} catch (Exception e) {
						errors++;
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, "avos-im-poll-" + clientId);
		t.setDaemon(true);
		t.start();
	}

	private void poll() throws Exception {
		JSONArray items = JSON.parseArray(AVOSCloud.post("/im/poll", "clientId", clientId));
		for (int i = 0; items != null && i < items.size(); i++) {
			JSONObject item = items.getJSONObject(i);
			final AVIMConversation conversation = new AVIMConversation(this, item.getJSONObject("conversation"));
			final AVIMMessage message = AVIMMessage.fromJson(item.getJSONObject("message"));
			IMTask.onMain(new Runnable() {
				@Override
				public void run() {
					AVIMMessageHandler handler = AVIMMessageManager.defaultHandler;
					if (handler != null) {
						handler.onMessage(message, conversation, AVIMClient.this);
					}
				}
			});
		}
	}
}
