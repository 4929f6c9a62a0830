/*
 * Shows a live camera preview on this TextureView and exposes camera switching, flash control and
 * photo capture. init must run first: it stores the camera facing and display bounds, fetches the
 * shared CameraControler and registers this view as its own texture listener; until then onResume
 * does nothing because cameraControler is null. onResume opens and configures the camera only once
 * the surface texture exists; an earlier call sets needResume, and onSurfaceTextureAvailable
 * finishes the start. onPause releases the camera through the controller and clears the field so a
 * later onResume reopens it; it runs on switching, on hiding and on texture destruction.
 */
package me.tenyears.common.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;
import android.view.TextureView.SurfaceTextureListener;
import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.tenyears.common.utils.CameraControler;
import me.tenyears.common.utils.CommonUtil;

public class CameraTextureView extends TextureView implements SurfaceTextureListener {

    private Context context;
    private Camera camera;
    private CameraControler cameraControler;
    private boolean useFrontCamera;
    private int displayMaxSide;
    private int displayMinSide;
    /**
     * Set and cleared by the texture callbacks; onResume will not open the camera while false
     * because setPreviewTexture needs an existing texture.
     */
    private boolean textureAvailable;
    /**
     * Records a resume request that arrived before the texture existed; onSurfaceTextureAvailable
     * acts on it once and clears it.
     */
    private boolean needResume;

    public CameraTextureView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
    }

    public void init(boolean useFrontCamera, int displayMaxSide, int displayMinSide) {
        this.useFrontCamera = useFrontCamera;
        this.displayMaxSide = displayMaxSide;
        this.displayMinSide = displayMinSide;
        this.cameraControler = CameraControler.getInstance();
        setSurfaceTextureListener(this);
    }

    /**
     * Does nothing unless a camera is open.
     */
    public void switchCamera() {
        if (camera != null) {
            onPause();
            // The flip must sit between the two calls: onPause releases by the current facing, and
            // onResume then opens the other one.
            useFrontCamera = !useFrontCamera;
            onResume();
        }
    }

    /**
     * Returns true only when a camera is open and the requested mode is in the supported list; a
     * null list or an unsupported mode leaves the parameters untouched and returns false.
     */
    public boolean switchFlash(boolean flashOn) {
        boolean result = false;
        if(camera != null) {
            Parameters params = camera.getParameters();
            String mode = flashOn ? Parameters.FLASH_MODE_ON : Parameters.FLASH_MODE_OFF;
            List<String> flashModes = params.getSupportedFlashModes();
            if (flashModes != null && flashModes.contains(mode)) {
                params.setFlashMode(mode);
                camera.setParameters(params);
                result = true;
            }
        }
        return result;
    }

    /**
     * Only FLASH_MODE_ON counts as on; auto, torch, a null mode or no open camera all give false.
     */
    public boolean isFlashOn() {
        boolean result = false;
        if(camera != null) {
            Parameters params = camera.getParameters();
            String mode = params.getFlashMode();
            if (mode != null && mode.equals(Parameters.FLASH_MODE_ON)) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Does nothing without an open camera; any exception from takePicture is logged and swallowed,
     * so the caller gets no error signal.
     */
    public void takePhoto(PictureCallback callback) {
        if(camera != null) {
            try {
                camera.takePicture(null, null, callback);
            } catch(Throwable t) {
                Log.e(CameraTextureView.class.getSimpleName() + ".takePhoto", t.getMessage(), t);
            }
        }
    }

    /**
     * Synchronized with onPause so opening and releasing cannot interleave; it acts only when init
     * has run, no camera is open yet and the view is visible.
     */
    public synchronized void onResume() {
        if (cameraControler != null && camera == null && getVisibility() == VISIBLE) {
            if(!textureAvailable) {
                needResume = true;
                return;
            }

            // When this check fails, no camera is opened and nothing is logged.
            if (CommonUtil.supportsOpenGLES2(context)) {
                camera = cameraControler.openCamera(useFrontCamera);

                if (camera != null) {
                    // Casts context to Activity, so the view must be created with an Activity
                    // context.
                    int rotateDegree = cameraControler.getCameraDisplayOrientation((Activity) context, useFrontCamera);
                    if (useFrontCamera) {
                        // Front camera turns the orientation half a turn, for example 90 becomes
                        // 270 and 270 becomes 90.
                        rotateDegree = (rotateDegree + 180) % 360;
                    }

                    Parameters params = camera.getParameters();
                    // Flash is reset to off on each open, so after a switch or resume isFlashOn
                    // reports false.
                    params.setFlashMode(Parameters.FLASH_MODE_OFF);
                    params.setFocusMode(getAutoFocusMode(params));
                    // Preview and picture sizes are chosen separately from their own supported
                    // lists and differ only in the two flags; a null result leaves the camera's
                    // current size.
                    Size previewSize = CommonUtil.calculateCaremaOptimalSize(params.getSupportedPreviewSizes(), displayMaxSide, displayMinSide, false, false);
                    Size photoSize = CommonUtil.calculateCaremaOptimalSize(params.getSupportedPictureSizes(), displayMaxSide, displayMinSide, true, true);

                    if (previewSize != null) {
                        params.setPreviewSize(previewSize.width, previewSize.height);
                    }
                    if (photoSize != null) {
                        params.setPictureSize(photoSize.width, photoSize.height);
                    }

                    // A failure in any step is logged, but camera stays non-null, so onResume will
                    // not retry until onPause has run.
                    try {
                        camera.setParameters(params);
                        camera.setDisplayOrientation(rotateDegree);
                        camera.setPreviewTexture(getSurfaceTexture());
                        camera.startPreview();
                    } catch (Throwable t) {
                        Log.e(CameraTextureView.class.getSimpleName() + ".onResume", t.getMessage(), t);
                    }
                }
            }
        }
    }

    /**
     * Releases by the current facing; if releaseCamera throws, camera stays non-null.
     */
    public synchronized void onPause() {
        if(camera != null) {
            try {
                cameraControler.releaseCamera(useFrontCamera);
                camera = null;
            } catch(Throwable t) {
                Log.e(CameraTextureView.class.getSimpleName() + ".onPause", t.getMessage(), t);
            }
        }
    }

    @Override
    protected void onVisibilityChanged(View view, int visibility) {
        super.onVisibilityChanged(view, visibility);
        // INVISIBLE or GONE releases the camera, but becoming visible again does not reopen it;
        // the caller must call onResume.
        if(cameraControler != null && visibility != VISIBLE) {
            onPause();
        }
    }

    /**
     * Picks the first supported mode from the preference list, otherwise keeps the current mode;
     * with auto and continuous-video supported the result is continuous-video.
     */
    private String getAutoFocusMode(Parameters params) {
        String result = params.getFocusMode();

        Set<String> supportedFocusModes = new HashSet<String>(params.getSupportedFocusModes());

        String[] preferredModes = new String[] {
                Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
                Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
                Parameters.FOCUS_MODE_AUTO
        };
        for (String mode : preferredModes) {
            if (supportedFocusModes.contains(mode)) {
                result = mode;
                break;
            }
        }

        return result;
    }
    
    /**
     * Returns the sensor orientation for the current facing and needs init to have set
     * cameraControler.
     */
    public int getOrientation() {
        CameraInfo info = cameraControler.getCameraInfo(useFrontCamera);
        return info.orientation;
    }

    public Camera getCamera() {
        return camera;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        textureAvailable = true;
        if(needResume) {
            try {
                onResume();
            } catch (Throwable t) {
                Log.i("Resume camera after release", t.getMessage(), t);
            }
            // Cleared even if the deferred onResume threw, so the start is not retried
            // automatically.
            needResume = false;
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Camera is released before the texture is marked gone; returning true lets TextureView
        // release the SurfaceTexture itself.
        onPause();
        textureAvailable = false;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

}
