// Stand-in for the LeanCloud SDK, talking to the project's replacement server (stubs/server).
package com.avos.avoscloud.im.v2.messages;

import com.avos.avoscloud.im.v2.AVIMMessage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AVIMAudioMessage extends AVIMMessage {
	public AVIMAudioMessage() {
		type = "audio";
	}

	/** the file is uploaded to the server when the message is sent */
	public AVIMAudioMessage(String localPath) throws IOException {
		this();
		if (!new File(localPath).isFile()) {
			throw new FileNotFoundException(localPath);
		}
		this.localPath = localPath;
	}

	public void setText(String text) {
		this.text = text;
	}

	/** seconds: the stored duration, else the first number in the text (the recorder's length) */
	public double getDuration() {
		if (duration > 0 || text == null) {
			return duration;
		}
		Matcher m = Pattern.compile("[0-9]+(\\.[0-9]+)?").matcher(text);
		return m.find() ? Double.parseDouble(m.group()) : 0;
	}

	/** the server's URL once sent (or received) */
	public String getFileUrl() {
		return fileUrl;
	}
}
