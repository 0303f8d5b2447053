package com.valrirex.valrirex.dbbean;

import java.util.List;

/**
 * A friend group as the server sends it; checked is selection state on screen only.
 */
public class FriendGroup {
	private int id;
	private String name;
	private List<Friend> friends;
	private boolean checked;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Friend> getFriends() {
		return friends;
	}

	public void setFriends(List<Friend> friends) {
		this.friends = friends;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
