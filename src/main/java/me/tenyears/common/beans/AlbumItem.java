/*
 * Holds one image for an album or preview screen; it is Serializable so it can be stored in an
 * intent or a bundle.
 */
package me.tenyears.common.beans;

import java.io.Serializable;

import me.tenyears.common.utils.CommonConst;

/**
 * 相册/预览中的一张图片：本地路径或网络地址，是否选中，所在相册目录名。
 */
public class AlbumItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String path;
	private boolean checked;
	/**
	 * When true, path holds a web address rather than a local file path.
	 */
	private boolean fromNetwork;
	private String bucketDisplayName;

	public AlbumItem() {
	}

	public AlbumItem(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isFromNetwork() {
		return fromNetwork;
	}

	public void setFromNetwork(boolean fromNetwork) {
		this.fromNetwork = fromNetwork;
	}

	public String getBucketDisplayName() {
		return bucketDisplayName;
	}

	public void setBucketDisplayName(String bucketDisplayName) {
		this.bucketDisplayName = bucketDisplayName;
	}

	/**
	 * 是否已是原图：本地图片总是原图；网络图片的地址带有不缩放标记（!nozoom）时为原图。
	 */
	public boolean originalLoaded() {
		// Local images count as full size. A network path counts only when it ends with the
		// no-zoom tag from CommonConst, and a null path gives false.
		return !fromNetwork || (path != null && path.endsWith(CommonConst.IMAGE_NO_ZOOM_TAG));
	}
}
