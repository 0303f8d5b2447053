/*
 * Holds one post as the server sends it: author, text, images, place, like count, likers and
 * comments. The nested classes hold one liker and one comment. Every class here is Serializable,
 * so the post together with both nested lists can travel as an intent extra. The lists are
 * declared as interfaces, so the instances placed in them decide whether serializing succeeds.
 */
package com.valrirex.valrirex.resultbean;

import java.io.Serializable;
import java.util.List;

/**
 * One post. Serializable because it is handed to DynamicActivity as the "data" extra.
 * createtime is in seconds; rights "0" is public; del 1 means the viewer may delete it.
 */
public class DynamicDetial implements Serializable {
	/**
	 * A fixed serialVersionUID lets a serialized post be read back as long as field changes stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private int uid;
	private String name;
	private String pic;
	private int sex;
	private String content;
	/**
	 * Java serialization needs the runtime list instance to be Serializable, as ArrayList is, or
	 * writing the post throws.
	 */
	private List<String> image;
	/**
	 * Seconds must be multiplied by 1000 for Java millisecond times, so 1,000 s becomes 1,000,000
	 * ms.
	 */
	private long createtime;
	private String position;
	private String train_name;
	private String rights;
	private int del;
	private int love_num;
	/**
	 * Kept apart from love_num, so the count and the liker list can differ.
	 */
	private int is_loved;
	private List<UserDynamicLoveUser> loved_name;
	private List<UserDynamicComment> comment;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public List<String> getImage() {
		return image;
	}

	public void setImage(List<String> image) {
		this.image = image;
	}

	public long getCreatetime() {
		return createtime;
	}

	public void setCreatetime(long createtime) {
		this.createtime = createtime;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getTrain_name() {
		return train_name;
	}

	public void setTrain_name(String train_name) {
		this.train_name = train_name;
	}

	public String getRights() {
		return rights;
	}

	public void setRights(String rights) {
		this.rights = rights;
	}

	public int getDel() {
		return del;
	}

	public void setDel(int del) {
		this.del = del;
	}

	public int getLove_num() {
		return love_num;
	}

	public void setLove_num(int love_num) {
		this.love_num = love_num;
	}

	public int getIs_loved() {
		return is_loved;
	}

	public void setIs_loved(int is_loved) {
		this.is_loved = is_loved;
	}

	public List<UserDynamicLoveUser> getLoved_name() {
		return loved_name;
	}

	public void setLoved_name(List<UserDynamicLoveUser> loved_name) {
		this.loved_name = loved_name;
	}

	public List<UserDynamicComment> getComment() {
		return comment;
	}

	public void setComment(List<UserDynamicComment> comment) {
		this.comment = comment;
	}

	/**
	 * Property names here are camelCase, unlike the underscore names used elsewhere in this class.
	 */
	public static class UserDynamicLoveUser implements Serializable {
		private static final long serialVersionUID = 1L;

		private int userId;
		private String userName;

		public int getUserId() {
			return userId;
		}

		public void setUserId(int userId) {
			this.userId = userId;
		}

		public String getUserName() {
			return userName;
		}

		public void setUserName(String userName) {
			this.userName = userName;
		}
	}

	/**
	 * reply is the uid of the author of the comment replied to, 0 for a top-level comment.
	 */
	public static class UserDynamicComment implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * The comment's own id, not the post's.
		 */
		private int id;
		private int uid;
		private String user_name;
		private int reply;
		private String reply_name;
		private String content;

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public int getUid() {
			return uid;
		}

		public void setUid(int uid) {
			this.uid = uid;
		}

		public String getUser_name() {
			return user_name;
		}

		public void setUser_name(String user_name) {
			this.user_name = user_name;
		}

		public int getReply() {
			return reply;
		}

		public void setReply(int reply) {
			this.reply = reply;
		}

		public String getReply_name() {
			return reply_name;
		}

		public void setReply_name(String reply_name) {
			this.reply_name = reply_name;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}
	}
}
