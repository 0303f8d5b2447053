// Stand-in for the LeanCloud SDK, talking to the project's replacement server (stubs/server).
// A conversation of the server's IM service: {objectId, name, members, attributes, transient}.
package com.avos.avoscloud.im.v2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;
import com.avos.avoscloud.im.v2.messages.AVIMAudioMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AVIMConversation {
	private final AVIMClient client;
	private final String conversationId;
	private volatile JSONObject attributes;
	private final boolean isTransient;

	AVIMConversation(AVIMClient client, JSONObject json) {
		this.client = client;
		this.conversationId = json.getString("objectId");
		this.attributes = json.getJSONObject("attributes");
		this.isTransient = json.getBooleanValue("transient");
	}

	public String getConversationId() {
		return conversationId;
	}

	public boolean isTransient() {
		return isTransient;
	}

	/** nested objects are fastjson JSONObjects, so toString() gives JSON */
	public Object getAttribute(String key) {
		JSONObject a = attributes;
		return a == null ? null : a.get(key);
	}

	public void join(AVIMConversationCallback cb) {
		update("/im/join", cb);
	}

	public void quit(AVIMConversationCallback cb) {
		update("/im/quit", cb);
	}

	private void update(final String path, final AVIMConversationCallback cb) {
		new IMTask<Object>() {
			Object call() throws Exception {
				attributes = JSON.parseObject(AVOSCloud.post(path, "clientId", client.getClientId(), "id", conversationId)).getJSONObject("attributes");
				return null;
			}

			void done(Object result, AVIMException e) {
				if (cb != null) {
					cb.done(e);
				}
			}
		}.start();
	}

	/** uploads the file of a file message first; on success the message holds the server's id, sender, time and file URL */
	public void sendMessage(final AVIMMessage message, final AVIMConversationCallback cb) {
		new IMTask<Object>() {
			Object call() throws Exception {
				if (message.localPath != null && message.fileUrl == null) {
					message.fileUrl = JSON.parseObject(AVOSCloud.upload("/im/upload", new File(message.localPath))).getString("url");
				}
				if (message instanceof AVIMAudioMessage) {
					message.duration = ((AVIMAudioMessage) message).getDuration();
				}
				String answer = AVOSCloud.post("/im/send", "clientId", client.getClientId(), "id", conversationId, "msg", message.toJson().toJSONString());
				message.fill(JSON.parseObject(answer));
				return null;
			}

			void done(Object result, AVIMException e) {
				if (cb != null) {
					cb.done(e);
				}
			}
		}.start();
	}

	/** the last limit messages, oldest first; on failure no list, with the error */
	public void queryMessages(final int limit, final AVIMMessagesQueryCallback cb) {
		new IMTask<List<AVIMMessage>>() {
			List<AVIMMessage> call() throws Exception {
				JSONArray items = JSON.parseArray(AVOSCloud.post("/im/messages", "clientId", client.getClientId(), "id", conversationId, "limit", "" + limit));
				List<AVIMMessage> list = new ArrayList<AVIMMessage>();
				for (int i = 0; items != null && i < items.size(); i++) {
					list.add(AVIMMessage.fromJson(items.getJSONObject(i)));
				}
				return list;
			}

			void done(List<AVIMMessage> result, AVIMException e) {
				cb.done(result, e);
			}
		}.start();
	}
}
