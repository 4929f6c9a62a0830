/*
 * Gates the avatar activity's gallery action behind storage read and write permissions.
 * showGalleryWithCheck does one of three things: it runs showGallery at once, asks the activity to
 * show a rationale that carries a ShowGalleryPermissionRequest, or opens the system request. The
 * activity must forward its permission result to onRequestPermissionsResult, which matches
 * REQUEST_SHOW_GALLERY and calls showGallery or onGalleryDenied.
 */
package me.tenyears.futureline.permissions;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import me.tenyears.futureline.AvatarEditActivity;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

public final class AvatarEditActivityPermissionsDispatcher {
    private AvatarEditActivityPermissionsDispatcher() {
    }

    /**
     * Request code that ties the system's answer back to this check. The rationale's proceed path
     * reuses it, so both request routes end in the same switch case.
     */
    private static final int REQUEST_SHOW_GALLERY = 1;
    private static final String[] PERMISSION_SHOW_GALLERY = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static void showGalleryWithCheck(AvatarEditActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOW_GALLERY)) {
            target.showGallery();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHOW_GALLERY)) {
            target.showRationaleForGallery(new ShowGalleryPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_SHOW_GALLERY, REQUEST_SHOW_GALLERY);
        }
    }

    public static void onRequestPermissionsResult(AvatarEditActivity target, int requestCode,
                                                  int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SHOW_GALLERY:
                // When the app targets below API 23, the grant array is not relied on. The live
                // grant state is checked again, and a missing permission counts as a denial.
                if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOW_GALLERY)) {
                    target.onGalleryDenied(PERMISSION_SHOW_GALLERY);
                    return;
                }

                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.showGallery();
                } else {
                    target.onGalleryDenied(PERMISSION_SHOW_GALLERY);
                }
        }
    }

    private static final class ShowGalleryPermissionRequest implements PermissionRequest {
        private final WeakReference<AvatarEditActivity> weakTarget;

        private ShowGalleryPermissionRequest(AvatarEditActivity target) {
            // Holds the activity weakly so that a pending rationale does not keep a finished
            // activity alive. If the reference has been cleared, proceed and cancel do nothing.
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            AvatarEditActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_SHOW_GALLERY, REQUEST_SHOW_GALLERY);
        }

        @Override
        public void cancel() {
            AvatarEditActivity target = weakTarget.get();
            if (target == null) return;
            target.onGalleryDenied(PERMISSION_SHOW_GALLERY);
        }
    }
}
