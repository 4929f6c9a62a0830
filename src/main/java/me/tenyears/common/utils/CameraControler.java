package me.tenyears.common.utils;

import android.app.Activity;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;

/**
 * <p>
 * A support for camera handling, including switch camera.
 * </p>
 * 
 * 摄像头控制类，支持前后摄像头切换操作。
 */
public class CameraControler {
    /**
     * getInstance creates this lazily under its lock.
     */
    public static CameraControler instance;

    private int frontCameraId;
    private int backCameraId;

    private Camera frontCamera;
    private Camera backCamera;

    /**
     * @return An instance of CameraControler
     */
    public static synchronized CameraControler getInstance() {
        if (instance == null) {
            instance = new CameraControler();
            // -1 means both "not yet looked up" and "none found". getCameraId rescans while the id
            // is negative, so a device without that camera is scanned on every call.
            instance.frontCameraId = -1;
            instance.backCameraId = -1;
        }
        return instance;
    }

    private CameraControler() {

    }

    /**
     * Open camera by whether front.
     * 
     * @param front True means used to access front camera, false to access back
     *            camera.
     * @return The camera, or null if it can't be opened.
     */
    public Camera openCamera(boolean front) {
        int cameraId = getCameraId(front);
        // At most one Camera per side is opened and cached; repeated calls return the same object
        // until releaseCamera.
        if (front && frontCamera == null) {
            // The result stays null if there is no such camera or opening fails, so the next call
            // tries again.
            frontCamera = openCamera(cameraId);
        } else if (!front && backCamera == null) {
            backCamera = openCamera(cameraId);
        }
        return front ? frontCamera : backCamera;
    }

    public void releaseCamera(boolean front) {
        if (front && frontCamera != null) {
            // Callbacks are cleared and the preview is stopped before release. The field is then
            // nulled so the next openCamera opens a new instance.
            frontCamera.setPreviewCallback(null);
            frontCamera.setPreviewCallbackWithBuffer(null);
            frontCamera.stopPreview();
            frontCamera.release();
            frontCamera = null;
        } else if (!front && backCamera != null) {
            backCamera.setPreviewCallback(null);
            backCamera.setPreviewCallbackWithBuffer(null);
            backCamera.stopPreview();
            backCamera.release();
            backCamera = null;
        }
    }

    private Camera openCamera(int cameraId) {
        Camera camera = null;
        // A negative id means no such camera; null is returned without calling Camera.open.
        if (cameraId >= 0) {
            try {
                // Camera.open throws if the camera is unavailable; the error is logged and null is
                // returned.
                camera = Camera.open(cameraId);
            } catch (Throwable t) {
                Log.e("CameraControler.openCamera(int)", t.getMessage(), t);
            }
        }
        return camera;
    }

    /**
     * Whether has front camera.
     * 
     * @return True means has front camera, false means not.
     */
    public boolean hasFrontCamera() {
        return getCameraId(true) >= 0;
    }

    /**
     * Finds and caches the id of the front or back camera.
     * 
     * @param front True for the front camera, false for the back camera.
     * @return The camera id, or -1 if there is none.
     */
    public int getCameraId(boolean front) {
        if ((front && frontCameraId < 0) || (!front && backCameraId < 0)) {
            int cameraCount = Camera.getNumberOfCameras();
            // The first camera facing the requested way is used.
            for (int cameraId = 0; cameraId < cameraCount; cameraId++) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraId, cameraInfo);
                if (front && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    frontCameraId = cameraId;
                    break;
                } else if (!front && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    backCameraId = cameraId;
                    break;
                }
            }
        }
        return front ? frontCameraId : backCameraId;
    }

    public Camera.CameraInfo getCameraInfo(boolean front) {
        Camera.CameraInfo cameraInfo = null;
        int cameraId = getCameraId(front);
        if (cameraId >= 0) {
            cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, cameraInfo);
        }
        return cameraInfo;
    }

    /**
     * For actual direction is not consistent and the video the phone camera,
     * so, calculate, set the corresponding rotation of camera.
     * 
     * @param activity The activity to display camera.
     * @param front True means used to access front camera, false to access back
     *            camera.
     * @return Rotation.
     */
    public int getCameraDisplayOrientation(Activity activity, boolean front) {
        int result = 0;
        int cameraId = getCameraId(front);
        if (cameraId >= 0) {
            int rotation = activity.getWindowManager().getDefaultDisplay()
                    .getRotation();
            // The id was checked above, so cameraInfo is not null here.
            Camera.CameraInfo cameraInfo = getCameraInfo(front);

            int degrees = 0;
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }

            // The front camera adds the display rotation and the back camera subtracts it. Back:
            // orientation 90 at ROTATION_90 gives (90 - 90 + 360) % 360 = 0. Front: orientation
            // 270 at ROTATION_90 gives (270 + 90) % 360 = 0.
            if (front) {
                result = (cameraInfo.orientation + degrees) % 360;
            } else {
                result = (cameraInfo.orientation - degrees + 360) % 360;
            }
        }
        // The result is 0 when there is no camera facing that way.
        return result;
    }
}
