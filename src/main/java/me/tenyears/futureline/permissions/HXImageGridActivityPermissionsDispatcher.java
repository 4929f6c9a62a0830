/*
 * Gates the image grid's camera action behind one combined set of four permissions: storage read
 * and write, camera and audio recording. showCameraWithCheck runs showCamera when all four are
 * held; otherwise it shows a rationale carrying a ShowCameraPermissionRequest or asks the system
 * directly under REQUEST_SHOW_CAMERA. The activity passes the result to
 * onRequestPermissionsResult, which calls showCamera only if every permission was granted.
 */
package me.tenyears.futureline.permissions;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import me.tenyears.futureline.HXImageGridActivity;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

public final class HXImageGridActivityPermissionsDispatcher {
    private HXImageGridActivityPermissionsDispatcher() {
    }

    private static final int REQUEST_SHOW_CAMERA = 1;
    /**
     * All four permissions are checked and requested together, so a single refused entry leads to
     * onCameraDenied.
     */
    private static final String[] PERMISSION_RECORD = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    public static void showCameraWithCheck(HXImageGridActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_RECORD)) {
            target.showCamera();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_RECORD)) {
            target.showRationaleForCamera(new ShowCameraPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_RECORD, REQUEST_SHOW_CAMERA);
        }
    }

    public static void onRequestPermissionsResult(HXImageGridActivity target, int requestCode,
                                                  int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SHOW_CAMERA:
                // When the app targets below API 23, the grant array is not relied on; the current
                // grant state is checked instead, and any missing entry means a denial.
                if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_RECORD)) {
                    target.onCameraDenied(PERMISSION_RECORD);
                    return;
                }

                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.showCamera();
                } else {
                    target.onCameraDenied(PERMISSION_RECORD);
                }
        }
    }

    private static final class ShowCameraPermissionRequest implements PermissionRequest {
        /**
         * Weak reference: if the activity has been collected, proceed and cancel return without
         * doing anything.
         */
        private final WeakReference<HXImageGridActivity> weakTarget;

        private ShowCameraPermissionRequest(HXImageGridActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            HXImageGridActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_RECORD, REQUEST_SHOW_CAMERA);
        }

        @Override
        public void cancel() {
            HXImageGridActivity target = weakTarget.get();
            if (target == null) return;
            target.onCameraDenied(PERMISSION_RECORD);
        }
    }
}
