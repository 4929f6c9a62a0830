// Stand-in for the Umeng social SDK (com.umeng.socialize.media.BaseShareContent), which no
// registry serves. What one platform is given to share: title, text, link and picture.
package com.umeng.socialize.media;

public abstract class BaseShareContent implements UMediaObject {

	private String title;
	private String shareContent;
	private String targetUrl;
	private UMImage shareImage;

	protected BaseShareContent() {
	}

	protected BaseShareContent(UMImage shareImage) {
		this.shareImage = shareImage;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getShareContent() {
		return shareContent;
	}

	public void setShareContent(String shareContent) {
		this.shareContent = shareContent;
	}

	public String getTargetUrl() {
		return targetUrl;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	public UMImage getShareImage() {
		return shareImage;
	}

	public void setShareImage(UMImage shareImage) {
		this.shareImage = shareImage;
	}
}
