/*
 * Server answer whose data is a list of posts, null when absent.
 */
package com.valrirex.valrirex.resultbean;

import java.util.List;

public class DynamicListResult extends BaseResult {
	private List<DynamicDetial> data;

	public List<DynamicDetial> getData() {
		return data;
	}

	public void setData(List<DynamicDetial> data) {
		this.data = data;
	}
}
