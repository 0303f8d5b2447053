// Stand-in for the LeanCloud SDK, talking to the project's replacement server (stubs/server).
package com.avos.avoscloud.im.v2;

public class AVIMException extends Exception {
	public AVIMException(String message) {
		super(message);
	}
}
