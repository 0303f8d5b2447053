// Stand-in for the LeanCloud SDK, talking to the project's replacement server (stubs/server).
// A message as the server's IM service stores it: {messageId, conversationId, from, timestamp, type, text, attrs, fileUrl, duration}.
package com.avos.avoscloud.im.v2;

import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.im.v2.messages.AVIMAudioMessage;
import com.avos.avoscloud.im.v2.messages.AVIMImageMessage;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;

import java.util.Map;

public class AVIMMessage {
	protected String type;
	protected String messageId;
	protected String conversationId;
	protected String from;
	protected long timestamp;
	protected String text;
	protected Map<String, Object> attrs;
	/** set for file messages created from a local file; uploaded at send */
	protected String localPath;
	protected String fileUrl;
	protected double duration;

	public String getFrom() {
		return from;
	}

	/** milliseconds */
	public long getTimestamp() {
		return timestamp;
	}

	JSONObject toJson() {
		JSONObject j = new JSONObject();
		j.put("type", type);
		j.put("text", text);
		j.put("attrs", attrs);
		j.put("fileUrl", fileUrl);
		j.put("duration", duration);
		return j;
	}

	/** takes the fields the server assigned (id, sender, time, conversation, file URL) */
	void fill(JSONObject j) {
		messageId = j.getString("messageId");
		conversationId = j.getString("conversationId");
		from = j.getString("from");
		timestamp = j.getLongValue("timestamp");
		if (j.getString("fileUrl") != null) {
			fileUrl = j.getString("fileUrl");
		}
	}

	static AVIMMessage fromJson(JSONObject j) {
		String type = j.getString("type");
		AVIMMessage m = "audio".equals(type) ? new AVIMAudioMessage() : "image".equals(type) ? new AVIMImageMessage() : new AVIMTextMessage();
		m.fill(j);
		m.text = j.getString("text");
		m.attrs = j.getJSONObject("attrs");
		m.duration = j.getDoubleValue("duration");
		return m;
	}
}
