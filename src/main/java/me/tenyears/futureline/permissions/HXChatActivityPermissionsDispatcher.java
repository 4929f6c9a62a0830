/*
 * Gates five chat actions behind runtime permissions for the chat activity: camera, gallery,
 * video, video player and voice. Each ...WithCheck method either asks the system for its
 * permission set or hands the activity a PermissionRequest for its rationale UI, always with a
 * request code unique to that action. The activity forwards the system result to
 * onRequestPermissionsResult, which uses that code to choose between the action and its denial
 * callback. Gallery, video and player share the storage set but keep separate codes, so each
 * result reaches the right action.
 */
package me.tenyears.futureline.permissions;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import me.tenyears.futureline.HXChatActivity;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

public class HXChatActivityPermissionsDispatcher {
    /**
     * Request codes 1 to 5 must stay distinct because onRequestPermissionsResult switches on them.
     * A code that matches no case is ignored.
     */
    private static final int REQUEST_SHOW_CAMERA = 1;
    private static final int REQUEST_SHOW_GALLERY = 2;
    private static final int REQUEST_SHOW_VIDEO = 3;
    private static final int REQUEST_SHOW_VOICE = 4;
    private static final int REQUEST_SHOW_PLAYER = 5;

    /**
     * Storage read and write, used by gallery, video and video player alike. Once both are granted
     * for one of these actions, the hasSelfPermissions check lets the other two run at once.
     */
    private static final String[] PERMISSION_STORAGE = new String[] {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    private static final String[] PERMISSION_SHOW_CAMERA = new String[] {"android.permission.CAMERA"};
    /**
     * Public, unlike the other sets, so code outside this class can read the voice permission
     * list.
     */
    public static final String[] PERMISSION_SHOW_VOICE = new String[] {"android.permission.RECORD_AUDIO"};

    private HXChatActivityPermissionsDispatcher() {
    }

    /**
     * Runs showVideo only when both storage permissions are held. Otherwise it either shows a
     * rationale carrying a ShowVideoPermissionRequest or opens the system request directly, and in
     * both cases the answer returns under REQUEST_SHOW_VIDEO.
     */
    public static void showVideoWithCheck(HXChatActivity target) {
        if(PermissionUtils.hasSelfPermissions(target, PERMISSION_STORAGE)) {
            target.showVideo();
        } else if(PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STORAGE)) {
            target.showRationaleForGallery(new HXChatActivityPermissionsDispatcher.ShowVideoPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_STORAGE, REQUEST_SHOW_VIDEO);
        }

    }

    /**
     * Makes the same three-way choice as the video check, but success opens the player and the
     * request code is REQUEST_SHOW_PLAYER.
     */
    public static void showVideoPlayerWithCheck(HXChatActivity target) {
        if(PermissionUtils.hasSelfPermissions(target, PERMISSION_STORAGE)) {
            target.showVideoPlayer();
        } else if(PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STORAGE)) {
            target.showRationaleForVideoPlayer(new ShowVideoPlayerPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_STORAGE, REQUEST_SHOW_PLAYER);
        }
    }

    public static void showGalleryWithCheck(HXChatActivity target) {
        if(PermissionUtils.hasSelfPermissions(target, PERMISSION_STORAGE)) {
            target.showGallery();
        } else if(PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STORAGE)) {
            target.showRationaleForGallery(new ShowGalleryPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_STORAGE, REQUEST_SHOW_GALLERY);
        }
    }

    /**
     * Needs only CAMERA, without storage, and reports its answer under REQUEST_SHOW_CAMERA.
     */
    public static void showCameraWithCheck(HXChatActivity target) {
        if(PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOW_CAMERA)) {
            target.showCamera();
        } else if(PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHOW_CAMERA)) {
            target.showRationaleForCamera(new ShowCameraPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_SHOW_CAMERA, REQUEST_SHOW_CAMERA);
        }
    }

    /**
     * Goes straight to either the voice rationale or the system request for RECORD_AUDIO, choosing
     * by whether the system says a rationale is due.
     */
    public static void showVoiceWithCheck(HXChatActivity target) {
        if(PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHOW_VOICE)) {
            target.showRationaleForVoice(new ShowVoicePermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_SHOW_VOICE, REQUEST_SHOW_VOICE);
        }
    }

    /**
     * The activity must pass every permission result here. Each case first handles apps that
     * target below API 23, where the grant array is not relied on and the live state is read
     * again. It then requires every entry of grantResults to be granted.
     */
    public static void onRequestPermissionsResult(HXChatActivity target, int requestCode, int[] grantResults) {
        switch(requestCode) {
            case REQUEST_SHOW_CAMERA:
                // Example: with target SDK 22 and CAMERA not held, this reports onCameraDenied
                // without looking at grantResults.
                if(PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOW_CAMERA)) {
                    target.onCameraDenied(PERMISSION_SHOW_CAMERA);
                } else if(PermissionUtils.verifyPermissions(grantResults)) {
                    target.showCamera();
                } else {
                    target.onCameraDenied(PERMISSION_SHOW_CAMERA);
                }
                break;
            // The gallery, video and player cases below use the same storage set and differ only
            // in the callbacks they call.
            case REQUEST_SHOW_GALLERY:
                if(PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_STORAGE)) {
                    target.onGalleryDenied(PERMISSION_STORAGE);
                } else if(PermissionUtils.verifyPermissions(grantResults)) {
                    target.showGallery();
                } else {
                    target.onGalleryDenied(PERMISSION_STORAGE);
                }
                break;
            case REQUEST_SHOW_VIDEO:
                if(PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_STORAGE)) {
                    target.onVideoDenied(PERMISSION_STORAGE);
                } else if(PermissionUtils.verifyPermissions(grantResults)) {
                    target.showVideo();
                } else {
                    target.onVideoDenied(PERMISSION_STORAGE);
                }
                break;
            case REQUEST_SHOW_PLAYER:
                if(PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_STORAGE)) {
                    target.onVideoPlayerDenied(PERMISSION_STORAGE);
                } else if(PermissionUtils.verifyPermissions(grantResults)) {
                    target.showVideoPlayer();
                } else {
                    target.onVideoPlayerDenied(PERMISSION_STORAGE);
                }
                break;
            case REQUEST_SHOW_VOICE:
                if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOW_VOICE)) {
                    target.onVoiceDenied(PERMISSION_SHOW_VOICE);
                } else if (!PermissionUtils.verifyPermissions(grantResults)) {
                    target.onVoiceDenied(PERMISSION_SHOW_VOICE);
                }
                break;
        }

    }

    /**
     * Handed to the activity's rationale UI. proceed reissues the storage request under the video
     * code, and cancel reports the video as denied.
     */
    private static final class ShowVideoPermissionRequest implements PermissionRequest {
        /**
         * Weak so that a rationale left open does not keep a destroyed activity in memory.
         */
        private final WeakReference<HXChatActivity> weakTarget;

        private ShowVideoPermissionRequest(HXChatActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        public void proceed() {
            HXChatActivity target = this.weakTarget.get();
            // The activity may be gone by the time the user answers the rationale, and in that
            // case nothing happens.
            if(target != null) {
                ActivityCompat.requestPermissions(target, HXChatActivityPermissionsDispatcher.PERMISSION_STORAGE, REQUEST_SHOW_VIDEO);
            }

        }

        public void cancel() {
            HXChatActivity target = this.weakTarget.get();
            if(target != null) {
                target.onVideoDenied(HXChatActivityPermissionsDispatcher.PERMISSION_STORAGE);
            }

        }
    }

    /**
     * Rationale continuation for the video player. proceed asks for storage under
     * REQUEST_SHOW_PLAYER so the reply reaches the player case, and cancel calls
     * onVideoPlayerDenied.
     */
    private static final class ShowVideoPlayerPermissionRequest implements PermissionRequest {
        private final WeakReference<HXChatActivity> weakTarget;

        private ShowVideoPlayerPermissionRequest(HXChatActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        public void proceed() {
            HXChatActivity target = weakTarget.get();
            if(target != null) {
                ActivityCompat.requestPermissions(target, HXChatActivityPermissionsDispatcher.PERMISSION_STORAGE, REQUEST_SHOW_PLAYER);
            }

        }

        public void cancel() {
            HXChatActivity target = weakTarget.get();
            if(target != null) {
                target.onVideoPlayerDenied(HXChatActivityPermissionsDispatcher.PERMISSION_STORAGE);
            }

        }
    }

    /**
     * Rationale continuation for the gallery. proceed asks for storage under REQUEST_SHOW_GALLERY,
     * and cancel calls onGalleryDenied. A cleared weak reference makes both no-ops.
     */
    private static final class ShowGalleryPermissionRequest implements PermissionRequest {
        private final WeakReference<HXChatActivity> weakTarget;

        private ShowGalleryPermissionRequest(HXChatActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        public void proceed() {
            HXChatActivity target = weakTarget.get();
            if(target != null) {
                ActivityCompat.requestPermissions(target, HXChatActivityPermissionsDispatcher.PERMISSION_STORAGE, REQUEST_SHOW_GALLERY);
            }

        }

        public void cancel() {
            HXChatActivity target = weakTarget.get();
            if(target != null) {
                target.onGalleryDenied(HXChatActivityPermissionsDispatcher.PERMISSION_STORAGE);
            }

        }
    }

    /**
     * Rationale continuation for the camera. proceed requests only CAMERA under
     * REQUEST_SHOW_CAMERA, and cancel reports the camera as denied.
     */
    private static final class ShowCameraPermissionRequest implements PermissionRequest {
        private final WeakReference<HXChatActivity> weakTarget;

        private ShowCameraPermissionRequest(HXChatActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        public void proceed() {
            HXChatActivity target = weakTarget.get();
            if(target != null) {
                ActivityCompat.requestPermissions(target, HXChatActivityPermissionsDispatcher.PERMISSION_SHOW_CAMERA, REQUEST_SHOW_CAMERA);
            }

        }

        public void cancel() {
            HXChatActivity target = weakTarget.get();
            if(target != null) {
                target.onCameraDenied(HXChatActivityPermissionsDispatcher.PERMISSION_SHOW_CAMERA);
            }

        }
    }

    /**
     * Rationale continuation for voice. proceed asks for RECORD_AUDIO under REQUEST_SHOW_VOICE so
     * the answer lands in the voice case, and cancel calls onVoiceDenied.
     */
    private static final class ShowVoicePermissionRequest implements PermissionRequest {
        private final WeakReference<HXChatActivity> weakTarget;

        private ShowVoicePermissionRequest(HXChatActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        public void proceed() {
            HXChatActivity target = weakTarget.get();
            if (target != null) {
                ActivityCompat.requestPermissions(target, HXChatActivityPermissionsDispatcher.PERMISSION_SHOW_VOICE, REQUEST_SHOW_VOICE);
            }
        }

        public void cancel() {
            HXChatActivity target = weakTarget.get();
            if (target != null) {
                target.onVoiceDenied(HXChatActivityPermissionsDispatcher.PERMISSION_SHOW_VOICE);
            }
        }
    }
}
