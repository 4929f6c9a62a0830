// Stand-in for the EaseMob chat SDK (v2) class com.easemob.chat.VideoMessageBody: a video message's
// content: the video file, its thumbnail, its length in seconds and its size in bytes.
package com.easemob.chat;

import java.io.File;

public class VideoMessageBody extends MessageBody {
	private final String localUrl;
	private final String localThumb;
	private final int length;
	private final long fileLength;

	public VideoMessageBody(File videoFile, String thumbPath, int length, long fileLength) {
		this.localUrl = videoFile.getAbsolutePath();
		this.localThumb = thumbPath;
		this.length = length;
		this.fileLength = fileLength;
	}

	public String getLocalUrl() {
		return localUrl;
	}

	/** The thumbnail's path, or null when none could be made. */
	public String getLocalThumb() {
		return localThumb;
	}

	public int getLength() {
		return length;
	}

	public long getVideoFileLength() {
		return fileLength;
	}
}
