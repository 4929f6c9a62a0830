/*
 * Gates the album activity's gallery and camera actions behind runtime permissions: storage read
 * and write for the gallery, and CAMERA alone for the camera. Each ...WithCheck method runs its
 * action when the set is already held. Otherwise it hands the activity a PermissionRequest for its
 * rationale or asks the system with its own request code. The activity forwards results to
 * onRequestPermissionsResult, which routes by that code to the action or its denial callback.
 */
package me.tenyears.futureline.permissions;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import me.tenyears.futureline.TenYearsAlbumActivity;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

public final class TenYearsAlbumActivityPermissionsDispatcher {
    private TenYearsAlbumActivityPermissionsDispatcher() {
    }

    /**
     * Codes 1 and 2 must differ, since they are the only thing that tells a gallery answer from a
     * camera answer.
     */
    private static final int REQUEST_SHOW_GALLERY = 1;
    private static final int REQUEST_SHOW_CAMERA = 2;

    private static final String[] PERMISSION_SHOW_GALLERY = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final String[] PERMISSION_SHOW_CAMERA = new String[]{Manifest.permission.CAMERA};

    /**
     * Example: if storage is not held and no rationale is due, the system dialog opens with code
     * 1, and the outcome arrives later through onRequestPermissionsResult.
     */
    public static void showGalleryWithCheck(TenYearsAlbumActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOW_GALLERY)) {
            target.showGallery();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHOW_GALLERY)) {
            target.showRationaleForGallery(new ShowGalleryPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_SHOW_GALLERY, REQUEST_SHOW_GALLERY);
        }
    }

    /**
     * Checks only CAMERA, so the camera can open even while storage is still refused.
     */
    public static void showCameraWithCheck(TenYearsAlbumActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOW_CAMERA)) {
            target.showCamera();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHOW_CAMERA)) {
            target.showRationaleForCamera(new ShowCameraPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_SHOW_CAMERA, REQUEST_SHOW_CAMERA);
        }
    }

    public static void onRequestPermissionsResult(TenYearsAlbumActivity target, int requestCode,
                                                  int[] grantResults) {
        // Codes other than 1 and 2 match no case and are ignored.
        switch (requestCode) {
            case REQUEST_SHOW_GALLERY:
                // When the app targets below API 23, the grant array is not relied on. The current
                // state is read instead, and a missing permission returns early after the denial
                // callback.
                if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOW_GALLERY)) {
                    target.onGalleryDenied(PERMISSION_SHOW_GALLERY);
                    return;
                }

                // Every entry in grantResults must be granted, so refusing only write storage
                // still denies the gallery.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.showGallery();
                } else {
                    target.onGalleryDenied(PERMISSION_SHOW_GALLERY);
                }
                break;
            case REQUEST_SHOW_CAMERA:
                // Follows the same early-return rule for old target SDKs, applied to CAMERA alone.
                if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOW_CAMERA)) {
                    target.onCameraDenied(PERMISSION_SHOW_CAMERA);
                    return;
                }

                // NOTE: permissions.length == 1
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.showCamera();
                } else {
                    target.onCameraDenied(PERMISSION_SHOW_CAMERA);
                }
                break;
        }
    }

    private static final class ShowGalleryPermissionRequest implements PermissionRequest {
        /**
         * Weak so that an open rationale does not keep the activity alive; a cleared reference
         * turns proceed and cancel into no-ops.
         */
        private final WeakReference<TenYearsAlbumActivity> weakTarget;

        private ShowGalleryPermissionRequest(TenYearsAlbumActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            TenYearsAlbumActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_SHOW_GALLERY, REQUEST_SHOW_GALLERY);
        }

        @Override
        public void cancel() {
            TenYearsAlbumActivity target = weakTarget.get();
            if (target == null) return;
            target.onGalleryDenied(PERMISSION_SHOW_GALLERY);
        }
    }

    private static final class ShowCameraPermissionRequest implements PermissionRequest {
        /**
         * The camera request holds the activity weakly in the same way. proceed reuses
         * REQUEST_SHOW_CAMERA so the reply reaches the camera case.
         */
        private final WeakReference<TenYearsAlbumActivity> weakTarget;

        private ShowCameraPermissionRequest(TenYearsAlbumActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            TenYearsAlbumActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_SHOW_CAMERA, REQUEST_SHOW_CAMERA);
        }

        @Override
        public void cancel() {
            TenYearsAlbumActivity target = weakTarget.get();
            if (target == null) return;
            target.onCameraDenied(PERMISSION_SHOW_CAMERA);
        }
    }
}
