package com.valrirex.valrirex.resultbean;

import com.valrirex.valrirex.dbbean.Friend;

import java.util.List;

public class SearchFriendResult extends BaseResult {
	private List<SearchFriend> data;

	public List<SearchFriend> getData() {
		return data;
	}

	public void setData(List<SearchFriend> data) {
		this.data = data;
	}

	/**
	 * A found user; length is the distance text shown as it is.
	 */
	public static class SearchFriend extends Friend {
		private String length;

		public String getLength() {
			return length;
		}

		public void setLength(String length) {
			this.length = length;
		}
	}
}
