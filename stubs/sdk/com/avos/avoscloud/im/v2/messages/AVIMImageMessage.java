// Stand-in for the LeanCloud SDK, talking to the project's replacement server (stubs/server).
package com.avos.avoscloud.im.v2.messages;

import com.avos.avoscloud.im.v2.AVIMMessage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AVIMImageMessage extends AVIMMessage {
	public AVIMImageMessage() {
		type = "image";
	}

	/** the file is uploaded to the server when the message is sent */
	public AVIMImageMessage(String localPath) throws IOException {
		this();
		if (!new File(localPath).isFile()) {
			throw new FileNotFoundException(localPath);
		}
		this.localPath = localPath;
	}

	/** the server's URL once sent (or received) */
	public String getFileUrl() {
		return fileUrl;
	}
}
