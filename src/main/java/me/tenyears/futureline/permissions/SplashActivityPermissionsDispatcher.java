/*
 * Holds back the splash activity's chat setup until storage read and write are granted.
 * initChatWithCheck calls initChat at once, shows a rationale carrying a StoragePermissionRequest,
 * or asks the system under REQUEST_STORAGE. The activity forwards the result to
 * onRequestPermissionsResult, which calls initChat or onStorageDenied.
 */
package me.tenyears.futureline.permissions;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import me.tenyears.futureline.SplashActivity;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

public class SplashActivityPermissionsDispatcher {
    private static final int REQUEST_STORAGE = 1;
    private static final String[] PERMISSION_STORAGE = new String[] {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    private SplashActivityPermissionsDispatcher() {
    }

    public static void initChatWithCheck(SplashActivity target) {
        if(PermissionUtils.hasSelfPermissions(target, PERMISSION_STORAGE)) {
            target.initChat();
        } else if(PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STORAGE)) {
            target.showRationaleForStorage(new SplashActivityPermissionsDispatcher.StoragePermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_STORAGE, REQUEST_STORAGE);
        }

    }

    public static void onRequestPermissionsResult(SplashActivity target, int requestCode, int[] grantResults) {
        switch(requestCode) {
            case REQUEST_STORAGE:
                // When the app targets below API 23, the live grant state decides rather than the
                // grant array. A missing permission means onStorageDenied.
                if(PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_STORAGE)) {
                    target.onStorageDenied(PERMISSION_STORAGE);
                } else if(PermissionUtils.verifyPermissions(grantResults)) {
                    target.initChat();
                } else {
                    target.onStorageDenied(PERMISSION_STORAGE);
                }
            default:
        }
    }

    private static final class StoragePermissionRequest implements PermissionRequest {
        /**
         * Weak so that the rationale does not hold on to the activity; once the activity is
         * collected, proceed and cancel do nothing.
         */
        private final WeakReference<SplashActivity> weakTarget;

        private StoragePermissionRequest(SplashActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        /**
         * Reissues the same request code, so the answer reaches the REQUEST_STORAGE case.
         */
        public void proceed() {
            SplashActivity target = this.weakTarget.get();
            if(target != null) {
                ActivityCompat.requestPermissions(target, SplashActivityPermissionsDispatcher.PERMISSION_STORAGE, REQUEST_STORAGE);
            }

        }

        public void cancel() {
            SplashActivity target = this.weakTarget.get();
            if(target != null) {
                target.onStorageDenied(SplashActivityPermissionsDispatcher.PERMISSION_STORAGE);
            }

        }
    }
}
