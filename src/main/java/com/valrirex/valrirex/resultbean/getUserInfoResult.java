package com.valrirex.valrirex.resultbean;

import com.j256.ormlite.table.DatabaseTable;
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
		private int is_friend;
		private int age;
		private int sex;
		private String city;
		private int friend_num;
		private List<String> show_pic;
		private List<Tour> tour;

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

		public List<Tour> getTour() {
			return tour;
		}

		public void setTour(List<Tour> tour) {
			this.tour = tour;
		}
	}

	/**
	 * The caller's friendship with the user: remark, and disturb "1"/"0".
	 */
	public static class FriendMsg {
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

	/**
	 * A trip: type 0 is a train, any other value a flight; date is yyyy-MM-dd, time HH:mm.
	 */
	public static class Tour {
		private int type;
		private String name;
		private String from;
		private String to;
		private String carriage;
		private String date;
		private String time;
		private String seat_num;
		private String seat_level;

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getFrom() {
			return from;
		}

		public void setFrom(String from) {
			this.from = from;
		}

		public String getTo() {
			return to;
		}

		public void setTo(String to) {
			this.to = to;
		}

		public String getCarriage() {
			return carriage;
		}

		public void setCarriage(String carriage) {
			this.carriage = carriage;
		}

		public String getDate() {
			return date;
		}

		public void setDate(String date) {
			this.date = date;
		}

		public String getTime() {
			return time;
		}

		public void setTime(String time) {
			this.time = time;
		}

		public String getSeat_num() {
			return seat_num;
		}

		public void setSeat_num(String seat_num) {
			this.seat_num = seat_num;
		}

		public String getSeat_level() {
			return seat_level;
		}

		public void setSeat_level(String seat_level) {
			this.seat_level = seat_level;
		}
	}
}
