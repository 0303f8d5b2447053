package com.valrirex.valrirex.resultbean;

/**
 * Answer of show/comment: the whole post with its comments updated.
 */
public class CommentResult extends BaseResult {
	private DynamicDetial data;

	public DynamicDetial getData() {
		return data;
	}

	public void setData(DynamicDetial data) {
		this.data = data;
	}
}
