/*
 * Base for camera screens: subclasses assign cameraView, and this class resumes its preview
 * through a posted runnable after the activity resumes and pauses it before the activity pauses.
 * Nothing happens while cameraView is null.
 */
package me.tenyears.futureline;

import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.views.BlurCameraPreviewView;

/**
 * 相机Activity，统一处理Camera onPause()和onResume()的问题
 */
public class CameraActivity extends TenYearsActivity {
    protected BlurCameraPreviewView cameraView;

    @Override
    public void onResume() {
        super.onResume();

        if (cameraView != null) {
            CommonUtil.postInHandler(new Runnable() {
                @Override
                public void run() {
                    cameraView.onResume();
                }
            });
        }
    }

    @Override
    public synchronized void onPause() {
        if (cameraView != null) {
            cameraView.onPause();
        }
        super.onPause();
    }
}
