package com.valrirex.valrirex.resultbean;

/**
 * Answer of room/createroom: the room the user is now in.
 */
public class ScanTicketResult extends BaseResult {
	private ScanTicketData data;

	public ScanTicketData getData() {
		return data;
	}

	public void setData(ScanTicketData data) {
		this.data = data;
	}

	/**
	 * A room: type 0 is a train, any other value a flight; object_id is its IM conversation;
	 * offtime is the arrival in epoch seconds.
	 */
	public static class ScanTicketData {
		public int id;
		public String object_id;
		private String name;
		private int type;
		private long offtime;
		private int user_nums;

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getObject_id() {
			return object_id;
		}

		public void setObject_id(String object_id) {
			this.object_id = object_id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public long getOfftime() {
			return offtime;
		}

		public void setOfftime(long offtime) {
			this.offtime = offtime;
		}

		public int getUser_nums() {
			return user_nums;
		}

		public void setUser_nums(int user_nums) {
			this.user_nums = user_nums;
		}
	}
}
