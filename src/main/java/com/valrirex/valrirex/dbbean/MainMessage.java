package com.valrirex.valrirex.dbbean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 最近会话: one row per peer, keyed by the peer's user id, so a new message replaces the row.
 */
@DatabaseTable
public class MainMessage {
	@DatabaseField(id = true)
	private int id;
	/**
	 * Only the user id is stored, so reads need refresh() for the other fields.
	 */
	@DatabaseField(columnName = "user_id", foreign = true)
	private DBUser user;
	@DatabaseField
	private String content;
	@DatabaseField
	private long time;
	@DatabaseField
	private boolean isReaded;

	public MainMessage() {
	}

	public MainMessage(ChatMessage message) {
		this.user = message.getUser();
		this.id = user.getId();
		this.content = message.getContent();
		this.time = message.getTime();
		this.isReaded = message.isReaded();
	}

	public DBUser getUser() {
		return user;
	}

	public void setUser(DBUser user) {
		this.user = user;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public boolean isReaded() {
		return isReaded;
	}

	public void setReaded(boolean isReaded) {
		this.isReaded = isReaded;
	}
}
