// Stand-in for the LeanCloud SDK, talking to the project's replacement server (stubs/server).
package com.avos.avoscloud.im.v2.messages;

import com.avos.avoscloud.im.v2.AVIMMessage;

import java.util.Map;

public class AVIMTextMessage extends AVIMMessage {
	public AVIMTextMessage() {
		type = "text";
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/** the live map: changes to it are sent */
	public Map<String, Object> getAttrs() {
		return attrs;
	}

	public void setAttrs(Map<String, Object> attrs) {
		this.attrs = attrs;
	}
}
