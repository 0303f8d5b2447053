package com.valrirex.valrirex.resultbean;

import com.zenvabex.framework.http.FFBaseBean;

/**
 * Envelope of every server answer: status 0 is success, any other value a failure whose msg is
 * shown; 15 means there is no more data to load. Subclasses declare their own data.
 */
public class BaseResult extends FFBaseBean {
	private int status;
	private String msg;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
