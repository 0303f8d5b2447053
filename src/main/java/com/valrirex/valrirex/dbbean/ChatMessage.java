/*
 * ORMLite entity for one chat message, linked to its DBUser through the user_id column that
 * ChatManager filters on. setMsg fills content, type, file and duration from an incoming AVIM
 * message. isReaded starts true, so a message counts as unread only when it is explicitly set
 * false. isPlaying and isTouPiao carry no DatabaseField and are never stored.
 */
package com.valrirex.valrirex.dbbean;

import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.messages.AVIMAudioMessage;
import com.avos.avoscloud.im.v2.messages.AVIMImageMessage;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class ChatMessage {
    /**
     * Type codes stored in the type column; TYPE_ADD rows are kept out of the recent list by
     * ChatManager.saveChat.
     */
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_IMAGE = 2;
    public static final int TYPE_ADD = 3;

    /**
     * Generated on insert; history paging orders and bounds on this id.
     */
    @DatabaseField(generatedId = true)
    private int id;
    /**
     * 消息内容
     */
    @DatabaseField
    private String content;
    /**
     * 时间
     */
    @DatabaseField
    private long time;
    /**
     * 聊天类型  0，文本，1语音，2图片，3添加
     */
    @DatabaseField
    private int type;

    /**
     * 文件路径
     */
    @DatabaseField
    private String file;
    /**
     * 消息时长
     */
    @DatabaseField
    private String duration;

    /**
     * 是否来自自己
     */
    @DatabaseField
    private boolean isFromMe;

    //是否被读取
    @DatabaseField
    private boolean isReaded = true;
    
    public boolean isFromMe() {
		return isFromMe;
	}
	public void setFromMe(boolean isFromMe) {
		this.isFromMe = isFromMe;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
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
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public void setMsg(AVIMMessage msg) {
		// Message classes other than these three leave all fields unchanged.
		if (msg instanceof AVIMTextMessage) {
			this.content = ((AVIMTextMessage) msg).getText();
			// Only the string "3" gives TYPE_ADD: attrs {"type":"3"} give 3, while an integer 3
			// fails equals and gives TYPE_TEXT.
			if(((AVIMTextMessage) msg).getAttrs()!=null&&((AVIMTextMessage) msg).getAttrs().get("type")!=null && "3".equals(((AVIMTextMessage) msg).getAttrs().get("type"))){
				this.type =  TYPE_ADD;
			}else{
				this.type = TYPE_TEXT;
			}
		} else if (msg instanceof AVIMAudioMessage ) {
			this.content = "语音";
			// The int cast drops any fraction and a double quote is appended, so a length of 4 is
			// stored as 4".
			this.duration = ((int) ((AVIMAudioMessage) msg).getDuration()) + "\"";
			setFile(((AVIMAudioMessage) msg).getFileUrl());
			this.type = TYPE_AUDIO;
		} else if (msg instanceof AVIMImageMessage ) {
			this.content = "图片";
			setFile(((AVIMImageMessage) msg).getFileUrl());
			this.type = TYPE_IMAGE;
		}
	}
	
    /**
     * canBeNull is false, so setUser must be called before the message is saved.
     */
    @DatabaseField(columnName = "user_id", foreign = true, canBeNull = false)
    private DBUser user;

    public DBUser getUser() {
        return user;
    }

    public void setUser(DBUser user) {
        this.user = user;
    }

    //是否正在播放
    public boolean isPlaying = false;
	public String getDuration() {
		return duration;
	}
	public void setDuration(String audioLength) {
		this.duration = audioLength;
	}
	public String getFile() {
		return file;
	}
	public void setFile(String file) {
		this.file = file;
	}

    /**
     * Runtime-only flag with no database column.
     */
    public boolean isTouPiao = false;


}
