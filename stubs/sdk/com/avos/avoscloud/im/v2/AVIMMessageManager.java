// Stand-in for the LeanCloud SDK, talking to the project's replacement server (stubs/server).
package com.avos.avoscloud.im.v2;

public class AVIMMessageManager {
	static volatile AVIMMessageHandler defaultHandler;

	public static void registerDefaultMessageHandler(AVIMMessageHandler handler) {
		defaultHandler = handler;
	}
}
