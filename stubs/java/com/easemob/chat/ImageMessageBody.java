// Stand-in for the EaseMob chat SDK (v2) class com.easemob.chat.ImageMessageBody: a picture message's
// content. Without a file server the picture stays where it is, so its local path is all there is.
package com.easemob.chat;

import java.io.File;

public class ImageMessageBody extends MessageBody {
	private final String localUrl;

	public ImageMessageBody(File imageFile) {
		this.localUrl = imageFile.getAbsolutePath();
	}

	public String getLocalUrl() {
		return localUrl;
	}
}
