package com.zenvabex.framework.http;

/**
 * Per-request options, and the raw answer handed back to the callbacks.
 */
public class FFExtraParams {

	private boolean progressDialogcancelAble = true;
	/** A quiet request shows neither a progress dialog nor an error toast. */
	private boolean quiet = false;
	private Object obj;
	private String reponseString;

	public FFExtraParams setProgressDialogcancelAble(boolean progressDialogcancelAble) {
		this.progressDialogcancelAble = progressDialogcancelAble;
		return this;
	}

	public boolean isProgressDialogcancelAble() {
		return progressDialogcancelAble;
	}

	public FFExtraParams setQuiet(boolean quiet) {
		this.quiet = quiet;
		return this;
	}

	public boolean isQuiet() {
		return quiet;
	}

	public FFExtraParams setObj(Object obj) {
		this.obj = obj;
		return this;
	}

	public Object getObj() {
		return obj;
	}

	/**
	 * The raw response body; null when no answer arrived.
	 */
	public String getReponseString() {
		return reponseString;
	}

	void setReponseString(String reponseString) {
		this.reponseString = reponseString;
	}
}
