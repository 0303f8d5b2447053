/*
 * A plain answer bean whose data is a list of Friend rows for the requested chat users.
 */
package com.valrirex.valrirex.resultbean;

import com.valrirex.valrirex.dbbean.Friend;

import java.util.List;

public class getChatUsersByClientIdResult extends BaseResult {
	private List<Friend> data;

	public List<Friend> getData() {
		return data;
	}

	public void setData(List<Friend> data) {
		this.data = data;
	}
}
