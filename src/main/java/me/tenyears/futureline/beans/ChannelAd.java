/*
 * Serializable holder for a channel ad: the channel name, an ad image string, a banner string and
 * a flag for whether to show the title. Each has a plain getter and setter.
 */
package me.tenyears.futureline.beans;

import java.io.Serializable;

public class ChannelAd implements Serializable {

	private static final long serialVersionUID = 1377437709547437201L;
	private String channelName;
	private String adImage;
	private String adBanner;
	private boolean showTitle;

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public String getAdImage() {
		return adImage;
	}

	public void setAdImage(String adImage) {
		this.adImage = adImage;
	}

	public String getAdBanner() {
		return adBanner;
	}

	public void setAdBanner(String adBanner) {
		this.adBanner = adBanner;
	}

	public boolean isShowTitle() {
		return showTitle;
	}

	public void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
	}
}
