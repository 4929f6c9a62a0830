/*
 * Shows a live, blurred camera preview on this TextureView. The camera sends its preview into a
 * separate SurfaceTexture that this view does not display. Each preview frame's bytes pass through
 * a one-slot queue to a background thread, which turns them into a bitmap, blurs it, rotates it
 * and paints it onto this view's canvas. init must run before onResume, which otherwise does
 * nothing; onResume opens the camera and starts the thread, and onPause stops both. The volatile
 * camera field is also the running flag shared by the camera callback, the draw thread and these
 * lifecycle methods.
 */
package me.tenyears.common.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import me.tenyears.common.utils.CameraControler;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.FastBlur;

/**
 * 有毛玻璃效果的相机预览视图
 */
public class BlurCameraPreviewView extends TextureView implements Camera.PreviewCallback {

    private volatile Camera camera;
    private Thread drawThread;
    private Rect rect;
    private Paint paint;
    private CameraControler cameraControler;
    private int blurSize;
    private BlockingQueue<byte[]> pixelsQueue;
    private Context context;
    private boolean useFrontCamera;
    private BitmapFactory.Options options;
    private Matrix matrix;
    private SurfaceTexture surfaceTexture;

    public BlurCameraPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(LAYER_TYPE_HARDWARE, null);
        this.context = context;
    }

    public void init(int _blurSize, boolean _useFrontCamera) {
        blurSize = _blurSize;
        useFrontCamera = _useFrontCamera;
        cameraControler = CameraControler.getInstance();
        paint = new Paint();
        // With capacity 1, onPreviewFrame drops new frames while one is still waiting for the
        // draw thread.
        pixelsQueue = new LinkedBlockingQueue<>(1);
        rect = new Rect();
        matrix = new Matrix();
        options = new BitmapFactory.Options();
        // Decoding at a quarter of the width and height makes blurring cheaper; for example a
        // 1280x720 frame decodes to 320x180. RGB_565 uses two bytes per pixel instead of four.
        options.inSampleSize = 4;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        options.inInputShareable = true;
    }

    /**
     * 生成 SurfaceTexture 对象并为其生成纹理id
     */
    private SurfaceTexture createSurfaceTexture() {
        // The generated texture name only gives the SurfaceTexture a target for the preview. The
        // image shown comes from drawBlur, not from this texture.
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        surfaceTexture = new SurfaceTexture(textures[0]);
        return surfaceTexture;
    }

    public void onResume() {
        // Does nothing if init has not run, if a camera is already open (so a repeated onResume is
        // harmless) or if the view is not visible.
        if (cameraControler != null && camera == null && getVisibility() == View.VISIBLE) {
            try {
                // On devices with two or fewer cores, or without OpenGL ES 2, no camera is opened
                // and the view stays empty, with nothing logged.
                if (CommonUtil.getCpuCoreNum() > 2 && CommonUtil.supportsOpenGLES2(context)) {
                    camera = cameraControler.openCamera(useFrontCamera);
                    if (camera != null) {
                        // The context must be an Activity; any other context throws, and the catch
                        // below logs it.
                        int degrees = cameraControler.getCameraDisplayOrientation((Activity) context, useFrontCamera);
                        if (useFrontCamera) {
                            // The front camera gets an extra half turn; for example 90 becomes 270
                            // and 270 becomes 90.
                            degrees = (degrees + 180) % 360;
                        }
                        Camera.Parameters parameters = camera.getParameters();
                        // Chooses a 16:9 preview size from those supported; if none fits, the
                        // camera keeps its default size.
                        Camera.Size cameraOptimalSize = CommonUtil.calculateCaremaOptimalSize(parameters.getSupportedPreviewSizes(), 16, 9, false, false);
                        if (cameraOptimalSize != null) {
                            parameters.setPreviewSize(cameraOptimalSize.width, cameraOptimalSize.height);
                        }
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        camera.setParameters(parameters);
                        camera.setDisplayOrientation(degrees);
                        camera.setPreviewTexture(createSurfaceTexture());
                        // Each preview frame arrives at onPreviewFrame, which queues it for the
                        // draw thread.
                        camera.setPreviewCallback(this);
                        camera.startPreview();
                        startDraw();
                    }
                }
            } catch (Throwable e) {
                Log.e("BlurCameraPreviewView.onResume", e.getMessage(), e);
            }
        }
    }

    public void onPause() {
        if (camera != null) {
            try {
                // Clearing the field first makes onPreviewFrame stop queuing frames, and makes the
                // draw loop stop after its current pass. The interrupt wakes it if it waits for a
                // frame.
                camera = null;
                if (drawThread != null) {
                    drawThread.interrupt();
                    drawThread = null;
                }
                // The camera is released before its SurfaceTexture, so the preview no longer
                // writes into a texture being freed.
                cameraControler.releaseCamera(useFrontCamera);
                surfaceTexture.release();
                surfaceTexture = null;
            } catch (Throwable e) {
                Log.e("BlurCameraPreviewView.onPause", e.getMessage(), e);
            }
        }
    }

    private void startDraw() {
        drawThread = new Thread() {
            @Override
            public void run() {
                byte[] pixels;
                // The loop checks the camera field before each frame, so clearing it in onPause
                // ends the thread after the frame being drawn.
                while (camera != null) {
                    try {
                        // take blocks until a frame arrives. The interrupt from onPause makes it
                        // throw, and the catch below then ends the loop.
                        pixels = pixelsQueue.take();
                        if (pixels != null) {
                            drawBlur(pixels);
                        }
                    } catch (Throwable e) {
                        // Any error, including one while drawing, ends the thread. Drawing does
                        // not start again until the next onResume.
                        break;
                    }
                }
                // A frame left in the queue is dropped, so the next session does not begin with an
                // old image.
                pixelsQueue.clear();
            }
        };
        drawThread.start();
    }

    /**
     * 绘制高斯模糊
     */
    private void drawBlur(byte[] data) {
        // 将预览帧压缩为jpeg
        Camera.Size previewSize = camera.getParameters().getPreviewSize();
        // The preview format is never set, so this relies on the camera's default format, NV21.
        YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, previewSize.width, previewSize.height, null);
        ByteArrayOutputStream outptStream = new ByteArrayOutputStream();
        rect.set(0, 0, previewSize.width, previewSize.height);
        // BitmapFactory cannot decode raw NV21, so the frame goes through JPEG first. Quality 30
        // is enough because the result is blurred anyway.
        yuvImage.compressToJpeg(rect, 30, outptStream);
        byte[] rawImage = outptStream.toByteArray();
        // 生成bitmap后做高斯模糊
        Bitmap sourceBitmap = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length, options);
        Bitmap blurBitmap = FastBlur.doBlurJNI(sourceBitmap, blurSize, false);
        sourceBitmap.recycle();
        int blurBitmapWidth = blurBitmap.getWidth();
        int blurBitmapHeight = blurBitmap.getHeight();
        matrix.reset();
        // Rotates by the sensor orientation about the centre, then mirrors horizontally for the
        // front camera.
        // createBitmap recomputes the bounds, so no translation is needed.
        matrix.preRotate(getOrientation(), blurBitmapWidth / 2f, blurBitmapHeight / 2f);
        // Mirrors the front camera image so it looks like a mirror. The scale comes after the
        // rotation in the matrix.
        if (useFrontCamera) {
            matrix.postScale(-1, 1);
        }
        // The matrix is applied here; a 90-degree rotation swaps the sides, so for example 320x180
        // becomes 180x320.
        Bitmap viewBitmap = Bitmap.createBitmap(blurBitmap, 0, 0, blurBitmapWidth, blurBitmapHeight, matrix, false);
        blurBitmap.recycle();
        rect.set(0, 0, getWidth(), getHeight());
        // 拿到canvas并锁定
        Canvas canvas = lockCanvas();
        // The bitmap is stretched to fill the whole view, so its aspect ratio is not kept.
        canvas.drawBitmap(viewBitmap, null, rect, paint);
        // 绘制后解锁canvas
        unlockCanvasAndPost(canvas);
        viewBitmap.recycle();
    }

    /**
     * Gives the sensor's own orientation. setDisplayOrientation does not rotate the bytes
     * delivered to the preview callback, so drawBlur has to rotate them itself.
     */
    private int getOrientation() {
        Camera.CameraInfo cameraInfo = cameraControler.getCameraInfo(useFrontCamera);
        return cameraInfo.orientation;
    }

    /**
     * The camera argument is not used; the check below is on the field, so frames arriving after
     * onPause are dropped.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        try {
            // 相机未释放时才放入绘制队列
            if (this.camera != null) {
                // Drops this frame while an earlier frame is still waiting to be drawn.
                pixelsQueue.offer(data);
            }
        } catch (Throwable e) {
            Log.e("BlurCameraPreviewView.onPreviewFrame", e.getMessage(), e);
        }
    }

}
