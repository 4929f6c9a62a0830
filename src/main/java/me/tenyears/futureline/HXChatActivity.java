package me.tenyears.futureline;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.easemob.chat.EMMessage;

import me.tenyears.chat.activity.ChatActivity;
import me.tenyears.common.utils.ActivityMap;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.futureline.dialogs.MessageDialog;
import me.tenyears.futureline.permissions.HXChatActivityPermissionsDispatcher;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * The app's chat screen. Keeps an ActivityMap entry under its class name from onCreate until
 * finish, and asks for the camera or storage permission before the chat library takes a photo,
 * picks a picture or a video, or plays a video.
 */
public class HXChatActivity extends ChatActivity {
    /** The video message waiting for the storage permission before it is played. */
    private EMMessage pendingVideoMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtil.hideStatusBarIfSupported(this);
        CommonUtil.resetTopViewHeight(this, findViewById(R.id.top_bar));
        ActivityMap.getInstance().addActivity(this.getClass().getName(), this);
    }

    @Override
    public void finish() {
        super.finish();
        ActivityMap.getInstance().removeActivity(this.getClass().getName());
    }

    /**
     * Each check returns true only below API 23. On 23 and later it starts the permission check
     * and returns false; the action then runs from the matching show method once granted.
     */
    @Override
    protected boolean checkPermissionBeforeTakePicture() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        HXChatActivityPermissionsDispatcher.showCameraWithCheck(this);
        return false;
    }

    @Override
    protected boolean checkPermissionBeforeSelectPicture() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        HXChatActivityPermissionsDispatcher.showGalleryWithCheck(this);
        return false;
    }

    @Override
    protected boolean checkPermissionBeforeSelectVideo() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        HXChatActivityPermissionsDispatcher.showVideoWithCheck(this);
        return false;
    }

    @Override
    protected boolean checkPermissionBeforePlayVideo(EMMessage message) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        pendingVideoMessage = message;
        HXChatActivityPermissionsDispatcher.showVideoPlayerWithCheck(this);
        return false;
    }

    @TargetApi(16)
    public void showCamera() {
        takePicture();
    }

    @TargetApi(16)
    public void showGallery() {
        selectPicture();
    }

    @TargetApi(16)
    public void showVideo() {
        selectVideo();
    }

    @TargetApi(16)
    public void showVideoPlayer() {
        if (pendingVideoMessage != null) {
            playVideo(pendingVideoMessage);
            pendingVideoMessage = null;
        }
    }

    @TargetApi(16)
    public void showRationaleForCamera(final PermissionRequest request) {
        request.proceed();
    }

    /** Also used for the video choice, which needs the same storage permission. */
    @TargetApi(16)
    public void showRationaleForGallery(final PermissionRequest request) {
        request.proceed();
    }

    @TargetApi(16)
    public void showRationaleForVideoPlayer(final PermissionRequest request) {
        request.proceed();
    }

    @TargetApi(16)
    public void showRationaleForVoice(final PermissionRequest request) {
        request.proceed();
    }

    @TargetApi(16)
    public void onCameraDenied(final String[] permissions) {
        showDeniedDialog(permissions, R.string.no_camera_permission);
    }

    @TargetApi(16)
    public void onGalleryDenied(final String[] permissions) {
        showDeniedDialog(permissions, R.string.no_sd_permission_chat);
    }

    @TargetApi(16)
    public void onVideoDenied(final String[] permissions) {
        showDeniedDialog(permissions, R.string.no_sd_permission_chat);
    }

    @TargetApi(16)
    public void onVideoPlayerDenied(final String[] permissions) {
        pendingVideoMessage = null;
        showDeniedDialog(permissions, R.string.no_sd_permission_chat);
    }

    @TargetApi(16)
    public void onVoiceDenied(final String[] permissions) {
        showDeniedDialog(permissions, R.string.Recording_without_permission);
    }

    /**
     * The dialog appears only when the system will not ask again. An ordinary denial shows
     * nothing.
     */
    private void showDeniedDialog(String[] permissions, int messageResId) {
        if (!PermissionUtils.shouldShowRequestPermissionRationale(this, permissions)) {
            final String title = ResourceUtil.getString(this, R.string.no_permission_operation);
            final String message = ResourceUtil.getString(this, messageResId);
            MessageDialog.showDefaultMessageDialog(this, title, message, null);
        }
    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the results to the dispatcher, which runs the action or reports the denial.
        HXChatActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }
}
