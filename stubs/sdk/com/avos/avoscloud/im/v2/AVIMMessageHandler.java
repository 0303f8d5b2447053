// Stand-in for the LeanCloud SDK, talking to the project's replacement server (stubs/server).
// The app registers one through AVIMMessageManager; AVIMClient hands it each polled message on the main thread.
package com.avos.avoscloud.im.v2;

public abstract class AVIMMessageHandler {
	public abstract void onMessage(AVIMMessage message, AVIMConversation conversation, AVIMClient client);
}
