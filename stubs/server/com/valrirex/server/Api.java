/* The project's replacement for the backend (stubs/server): a handler of one path of the replacement server. */
package com.valrirex.server;

public interface Api {
	/** The returned value becomes the envelope's data with status 0. */
	Object handle(Req r) throws ApiError;
}
