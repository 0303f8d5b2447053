package com.zenvabex.framework.http;

/**
 * Answers of one request, on the main thread. T is read from the subclass's type argument when
 * no Class is passed, so callers subclass it with a concrete type.
 */
public abstract class FFNetWorkCallBack<T> {

	public abstract void onSuccess(T response, FFExtraParams extra);

	/**
	 * Returning false lets the framework show its standard message (the server's msg, or the
	 * network error); true means the caller has handled the failure.
	 */
	public abstract boolean onFail(FFExtraParams extra);
}
