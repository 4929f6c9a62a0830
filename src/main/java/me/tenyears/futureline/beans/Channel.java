package me.tenyears.futureline.beans;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * A dream channel. image is the tile picture and banner the wide one; adImage/adBanner come
 * from the online channel ads (RuntimeInfo) and take their place while ads are shown, with
 * showTitle telling whether the title stays visible over the ad. imageResId is the local icon.
 */
public class Channel extends RootObject implements Statsable {

	private static final long serialVersionUID = 8329751140664812837L;

	private String title;
	private String image;
	private String banner;
	private String adImage;
	private String adBanner;
	private boolean showTitle = true;
	private int imageResId;
	private Stats stats;

	public Channel() {}

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}
	public String getBanner() {
		return banner;
	}
	public void setBanner(String banner) {
		this.banner = banner;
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
	@JSONField(serialize = false, deserialize = false)
	public int getImageResId() {
		return imageResId;
	}
	@JSONField(serialize = false, deserialize = false)
	public void setImageResId(int imageResId) {
		this.imageResId = imageResId;
	}
	@Override
	public Stats getStats() {
		return stats;
	}
	@Override
	public void setStats(Stats stats) {
		this.stats = stats;
	}

	/**
	 * The ad image while ads are shown and the channel has one, else the channel's image.
	 */
	public String findImage(boolean showAd) {
		return showAd && !isEmpty(adImage) ? adImage : image;
	}

	/**
	 * The ad banner while ads are shown and the channel has one, else the channel's banner, else
	 * its image.
	 */
	public String findBannerOrImage(boolean showAd) {
		if (showAd && !isEmpty(adBanner))
			return adBanner;
		return isEmpty(banner) ? image : banner;
	}

	private static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}
}
