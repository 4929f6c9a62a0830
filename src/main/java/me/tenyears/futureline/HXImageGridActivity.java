/*
 * Image-grid chat screen that hides the status bar and keeps itself in ActivityMap, under its
 * class name, between onCreate and finish. createFragment supplies a grid fragment whose root view
 * gets its top height adjusted. Video recording is gated on camera permission: below Android M it
 * is allowed at once, and otherwise the generated dispatcher checks or requests the permission.
 * The dispatcher then calls back into showCamera, showRationaleForCamera or onCameraDenied.
 */
package me.tenyears.futureline;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.tenyears.chat.activity.ImageGridActivity;
import me.tenyears.common.utils.ActivityMap;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.futureline.dialogs.MessageDialog;
import me.tenyears.futureline.fragments.HXImageGridFragment;
import me.tenyears.futureline.permissions.HXImageGridActivityPermissionsDispatcher;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

public class HXImageGridActivity extends ImageGridActivity {
    /**
     * Set in createFragment and used by showCamera to start recording once permission is granted.
     */
    private HXImageGridFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtil.hideStatusBarIfSupported(this);
        ActivityMap.getInstance().addActivity(this.getClass().getName(), this);
    }

    @Override
    public void finish() {
        super.finish();
        // Removal here pairs with the addActivity call in onCreate.
        ActivityMap.getInstance().removeActivity(this.getClass().getName());
    }

    @Override
    protected Fragment createFragment() {
        fragment = new HXImageGridFragment() {
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                View root = super.onCreateView(inflater, container, savedInstanceState);
                CommonUtil.resetTopViewHeight(HXImageGridActivity.this, root);
                return root;
            }
        };

        return fragment;
    }

    /**
     * Returns true only when no runtime check is needed. On Android M and above it returns false,
     * and recording starts later through showCamera if the permission is granted.
     */
    public boolean checkPermissionBeforeMakeVideo() {
        boolean hasPermission;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            hasPermission = true;
        }
        else {
            // The dispatcher may show the system permission prompt, whose result arrives in
            // onRequestPermissionsResult.
            HXImageGridActivityPermissionsDispatcher.showCameraWithCheck(this);
            hasPermission = false;
        }

        return hasPermission;
    }

    @TargetApi(16)
    @SuppressWarnings("unused")
    public void showCamera() {
        fragment.makeVideo();
    }

    @TargetApi(16)
    @SuppressWarnings("unused")
    public void showRationaleForCamera(final PermissionRequest request) {
        // Proceeds at once, so no rationale is ever shown before the prompt.
        request.proceed();
    }

    @TargetApi(16)
    @SuppressWarnings("unused")
    public void onCameraDenied(final String[] permissions) {
        // shouldShowRequestPermissionRationale returns false after the user has chosen not to be
        // asked again, so the explanatory dialog appears only then; an ordinary denial is silent.
        if (!PermissionUtils.shouldShowRequestPermissionRationale(this, permissions)) {
            final String title = ResourceUtil.getString(this, R.string.no_permission_operation);
            final String message = ResourceUtil.getString(this, R.string.no_record_video_permission);
            MessageDialog.showDefaultMessageDialog(this, title, message, null);
        }
    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets the dispatcher turn the result into a call to showCamera or
        // onCameraDenied.
        HXImageGridActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }
}
