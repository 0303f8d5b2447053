// Stand-in for the LeanCloud SDK, talking to the project's replacement server (stubs/server).
// Builds the "where" of the server's /im/query: "objectId", "m" (+ "mExact"), "attr.<key>".
package com.avos.avoscloud.im.v2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.im.v2.callback.AVIMConversationQueryCallback;

import java.util.ArrayList;
import java.util.List;

public class AVIMConversationQuery {
	private final AVIMClient client;
	private final JSONObject where = new JSONObject();

	AVIMConversationQuery(AVIMClient client) {
		this.client = client;
	}

	/** "objectId" is the conversation id; any other key is a custom attribute */
	public AVIMConversationQuery whereEqualTo(String key, Object value) {
		where.put("objectId".equals(key) || key.startsWith("attr.") ? key : "attr." + key, value);
		return this;
	}

	/** with includeSelf, the members are exactly these and the querying client */
	public AVIMConversationQuery withMembers(List<String> members, boolean includeSelf) {
		where.put("m", members);
		where.put("mExact", includeSelf);
		return this;
	}

	/** the replacement server keeps no cache: every query goes to the network */
	public void setQueryPolicy(AVQuery.CachePolicy policy) {
	}

	public void findInBackground(final AVIMConversationQueryCallback cb) {
		new IMTask<List<AVIMConversation>>() {
			List<AVIMConversation> call() throws Exception {
				JSONArray items = JSON.parseArray(AVOSCloud.post("/im/query", "clientId", client.getClientId(), "where", where.toJSONString(), "limit", "10"));
				List<AVIMConversation> list = new ArrayList<AVIMConversation>();
				for (int i = 0; items != null && i < items.size(); i++) {
					list.add(new AVIMConversation(client, items.getJSONObject(i)));
				}
				return list;
			}

			void done(List<AVIMConversation> result, AVIMException e) {
				cb.done(result != null ? result : new ArrayList<AVIMConversation>(), e);
			}
		}.start();
	}
}
