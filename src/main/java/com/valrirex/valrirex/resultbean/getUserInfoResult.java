/*
 * Beans for a user's profile answer: data is a DBUser subclass that adds the profile-only values,
 * and FriendMsg holds the caller's settings for that friend. Because getUserInfoData is also
 * tagged with the users table, the same object can be both parsed from the answer and saved
 * locally. Only its inherited columns reach the row, so the extra values live only as long as the
 * object.
 */
package com.valrirex.valrirex.resultbean;

import com.j256.ormlite.table.DatabaseTable;
import com.valrirex.valrirex.UserTravelActivity;
import com.valrirex.valrirex.dbbean.DBUser;

import java.util.List;

/**
 * Answer of user/getusermsg: a user's profile as seen by the caller.
 */
public class getUserInfoResult extends BaseResult {
	private getUserInfoData data;

	public getUserInfoData getData() {
		return data;
	}

	public void setData(getUserInfoData data) {
		this.data = data;
	}

	/**
	 * Saved locally into the users table; only the columns declared in DBUser are stored.
	 * friendMsg is null when the two are not friends (is_friend 0).
	 */
	@DatabaseTable(tableName = "users")
	public static class getUserInfoData extends DBUser {
		private FriendMsg friendMsg;
		/**
		 * Read together with friendMsg: 0 means friendMsg comes back null, so callers should check
		 * this before reading the remark or disturb value.
		 */
		private int is_friend;
		/**
		 * These fields carry no ORMLite column annotation, so under the users table they travel
		 * with the answer but are not written to the saved row.
		 */
		private int age;
		private int sex;
		private String city;
		private int friend_num;
		private List<String> show_pic;
		/**
		 * Travel entries reuse the list-item type of UserTravelActivity, so the profile can show
		 * them the same way that screen does.
		 */
		private List<UserTravelActivity.TravelListDataItem> tour;

		public FriendMsg getFriendMsg() {
			return friendMsg;
		}

		public void setFriendMsg(FriendMsg friendMsg) {
			this.friendMsg = friendMsg;
		}

		public int getIs_friend() {
			return is_friend;
		}

		public void setIs_friend(int is_friend) {
			this.is_friend = is_friend;
		}

		public int getAge() {
			return age;
		}

		public void setAge(int age) {
			this.age = age;
		}

		public int getSex() {
			return sex;
		}

		public void setSex(int sex) {
			this.sex = sex;
		}

		public String getCity() {
			return city;
		}

		public void setCity(String city) {
			this.city = city;
		}

		public int getFriend_num() {
			return friend_num;
		}

		public void setFriend_num(int friend_num) {
			this.friend_num = friend_num;
		}

		public List<String> getShow_pic() {
			return show_pic;
		}

		public void setShow_pic(List<String> show_pic) {
			this.show_pic = show_pic;
		}

		public List<UserTravelActivity.TravelListDataItem> getTour() {
			return tour;
		}

		public void setTour(List<UserTravelActivity.TravelListDataItem> tour) {
			this.tour = tour;
		}
	}

	/**
	 * The caller's friendship with the user: remark, and disturb "1"/"0".
	 */
	public static class FriendMsg {
		/**
		 * The caller's own name for this friend, which a screen may show instead of the user's
		 * name.
		 */
		private String remark;
		private String disturb;

		public String getRemark() {
			return remark;
		}

		public void setRemark(String remark) {
			this.remark = remark;
		}

		public String getDisturb() {
			return disturb;
		}

		public void setDisturb(String disturb) {
			this.disturb = disturb;
		}
	}
}
