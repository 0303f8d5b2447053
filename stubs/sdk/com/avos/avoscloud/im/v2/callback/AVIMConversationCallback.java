// Stand-in for the LeanCloud SDK, talking to the project's replacement server (stubs/server).
package com.avos.avoscloud.im.v2.callback;

import com.avos.avoscloud.im.v2.AVIMException;

public abstract class AVIMConversationCallback {
	public abstract void done(AVIMException e);
}
