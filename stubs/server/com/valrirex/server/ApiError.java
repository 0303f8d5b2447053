/* The project's replacement for the backend (stubs/server): a failure answer (status and Chinese msg of the envelope). */
package com.valrirex.server;

public class ApiError extends Exception {
	public final int status;

	public ApiError(int status, String msg) {
		super(msg);
		this.status = status;
	}

	public ApiError(String msg) {
		this(1, msg);
	}
}
