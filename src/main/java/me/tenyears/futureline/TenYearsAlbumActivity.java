package me.tenyears.futureline;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.support.annotation.NonNull;

import java.util.ArrayList;

import me.tenyears.common.activities.AlbumActivity;
import me.tenyears.common.beans.AlbumItem;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.futureline.permissions.TenYearsAlbumActivityPermissionsDispatcher;

import permissions.dispatcher.PermissionRequest;

/**
 * The app's album: the common album whose crop and preview screens are the app's subclasses, with
 * the storage (gallery) and camera runtime permissions asked through its dispatcher. Result under
 * request code 20001.
 */
public class TenYearsAlbumActivity extends AlbumActivity {

	public static void startActivity(Activity currentActivity, int maxPictureCount, float croppedRatio) {
		AlbumActivity.startActivity(currentActivity, maxPictureCount, croppedRatio, TenYearsAlbumActivity.class);
	}

	@Override
	protected void startPreviewActivity(ArrayList<AlbumItem> items, int index) {
		TenYearsPicturePreviewActivity.startActivity(this, items, index, maxPictureCount, selectedCount, 0);
	}

	@Override
	protected void startCropActivity(String picturePath, float croppedRatio) {
		TenYearsPictureCropActivity.startActivity(this, picturePath, croppedRatio);
	}

	/**
	 * Below API 23 storage is granted at install. Otherwise the pictures are loaded by showGallery
	 * once the permission is held.
	 */
	@Override
	protected boolean checkPermissionBeforeLoadPictures() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		TenYearsAlbumActivityPermissionsDispatcher.showGalleryWithCheck(this);
		return false;
	}

	@Override
	protected boolean checkPermissionBeforeTakePicture() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		TenYearsAlbumActivityPermissionsDispatcher.showCameraWithCheck(this);
		return false;
	}

	public void showGallery() {
		loadPictures();
	}

	public void showCamera() {
		takePicture();
	}

	public void showRationaleForGallery(PermissionRequest request) {
		request.proceed();
	}

	public void showRationaleForCamera(PermissionRequest request) {
		request.proceed();
	}

	/**
	 * Without storage the album has nothing to show, so the screen closes.
	 */
	public void onGalleryDenied(String[] permissions) {
		ToastUtil.showWarningToast(this, R.string.no_permission_operation);
		finish();
	}

	public void onCameraDenied(String[] permissions) {
		ToastUtil.showWarningToast(this, R.string.no_permission_operation);
	}

	@TargetApi(23)
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		TenYearsAlbumActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}
}
