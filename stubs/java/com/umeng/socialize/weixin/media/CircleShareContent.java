// Stand-in for the Umeng social SDK (com.umeng.socialize.weixin.media.CircleShareContent), which
// no registry serves. What is shared to WeChat Moments.
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.UMImage;

public class CircleShareContent extends BaseShareContent {

	public CircleShareContent() {
	}

	public CircleShareContent(UMImage shareImage) {
		super(shareImage);
	}
}
