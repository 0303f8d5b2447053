/*
 * A plain answer bean for friend/getallgroup: the JSON body fills data, whose two lists are the
 * grouped friends and the friends outside any group.
 */
package com.valrirex.valrirex.resultbean;

import com.valrirex.valrirex.dbbean.Friend;
import com.valrirex.valrirex.dbbean.FriendGroup;

import java.util.List;

/**
 * Answer of friend/getallgroup: the user's groups and the friends in no group.
 */
public class UserListResult extends BaseResult {
	private UserListData data;

	public UserListData getData() {
		return data;
	}

	public void setData(UserListData data) {
		this.data = data;
	}

	public static class UserListData {
		private List<FriendGroup> group;
		/**
		 * Friends that belong to no FriendGroup; group holds the named groups, each with its own
		 * members.
		 */
		private List<Friend> default_group;

		public List<FriendGroup> getGroup() {
			return group;
		}

		public void setGroup(List<FriendGroup> group) {
			this.group = group;
		}

		public List<Friend> getDefault_group() {
			return default_group;
		}

		public void setDefault_group(List<Friend> default_group) {
			this.default_group = default_group;
		}
	}
}
