/*
 * Uploads one local image to the UpYun bucket on the AsyncTask background thread. It reports the
 * remote path it chose, or null, to a listener on the main thread. doInBackground signs the upload
 * parameters, with a crop from getCropParams and a rotation from the image, then blocks on lock
 * until the asynchronous CompleteListener sets finished. The callback and the background thread
 * share success, finished and lock. setCropRect must be called before execute for a crop to be
 * sent.
 */
package me.tenyears.common.tasks;

import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;

import com.upyun.block.api.listener.CompleteListener;
import com.upyun.block.api.main.UploaderManager;
import com.upyun.block.api.utils.UpYunUtils;

import java.io.File;
import java.util.Map;

import me.tenyears.common.properties.BooleanProperty;
import me.tenyears.common.utils.CommonConst;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;

/**
 * <p>
 * Image upload task, upload to upyun.com.
 * </p>
 * 
 * 图片上传任务，上传到又拍云(upyun.com)。
 */
public class ImageUploadTask extends AsyncTask<String, Void, String> {

    /**
     * Set only by onCancelled; onPostExecute checks it so nothing is reported a second time after
     * a cancel.
     */
    private boolean canceled;
    /**
     * Crop area in the coordinates of the down-sampled image; null means no crop key is sent.
     */
    private Rect cropRect;
    private OnUploadFinishedListener onUploadFinishedListener;

    public ImageUploadTask(OnUploadFinishedListener onUploadFinishedListener) {
        this.onUploadFinishedListener = onUploadFinishedListener;
    }

    @Override
    protected String doInBackground(String... params) {
        final BooleanProperty success = new BooleanProperty(false);
        // The path is chosen before uploading and returned only if the upload succeeds.
        final String remoteFilePath = CommonUtil.createUpYunFilePath();
        final Object lock = new Object();
        // Set with the notify, so a callback that comes before the wait is not lost.
        final BooleanProperty finished = new BooleanProperty(false);
        try {
            // An empty params array throws here; the catch below swallows it, success stays false
            // and the result is null.
            String localImagePath = params[0];
            String cropParams = getCropParams(localImagePath);
            int rotateParams = CommonUtil.getLocalImageRotate(localImagePath);
            File file = new File(localImagePath);
            UploaderManager uploaderManager = UploaderManager
                    .getInstance(CommonUtil.upYunBucket);

            uploaderManager.setConnectTimeout(30);
            uploaderManager.setResponseTimeout(30);
            // set params
            Map<String, Object> paramsMap = uploaderManager.fetchFileInfoDictionaryWith(
                    file, remoteFilePath);
            // getCropParams returns null when there is no usable crop, so the key is left out.
            if (cropParams != null) {
                paramsMap.put("x-gmkerl-crop", cropParams);
            }
            // Only a positive rotation adds a key; zero or less adds nothing.
            if (rotateParams > 0) {
                paramsMap.put("x-gmkerl-rotate", rotateParams);
            }
            // Policy and signature are computed from the finished map, so every parameter must be
            // added before this line.
            String policy = UpYunUtils.getPolicy(paramsMap);
            String signature = UpYunUtils.getSignature(paramsMap,
                    CommonUtil.upYunSecretKey);
            // upload and wait for the result
            uploaderManager.upload(policy, signature, file, null,
                    new CompleteListener() {

                        @Override
                        public void result(boolean isComplete, String result,
                                String error) {
                            try {
                                Thread.sleep(50);
                                // Success needs both the complete flag and a null error; any other
                                // outcome, or a throw here, leaves success false while the finally
                                // still wakes the waiting thread.
                                if (isComplete && error == null) {
                                    success.setValue(true);
                                }
                            } catch (Throwable t) {
                            } finally {
                                synchronized (lock) {
                                    finished.setValue(true);
                                    lock.notifyAll();
                                }
                            }
                        }
                    });

            synchronized (lock) {
                // This blocks the background thread until the upload callback has run; success is
                // only read after this returns.
                while (!finished.getValue()) {
                    lock.wait();
                }
            }
        } catch (Throwable t) {
        } finally {
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        // A failed or thrown upload yields null, which onPostExecute hands to the listener as the
        // url.
        if (!success.getValue()) {
            return null;
        }
        return remoteFilePath;
    }

    /**
     * 图片上传完成后的处理
     */
    @Override
    protected void onPostExecute(String url) {
        if (!canceled && onUploadFinishedListener != null) {
            onUploadFinishedListener.onUploadFinished(url, canceled);
        }
    }

    @Override
    protected void onCancelled() {
        // Reports null with canceled true; setting canceled first keeps onPostExecute silent.
        canceled = true;
        if (onUploadFinishedListener != null) {
            onUploadFinishedListener.onUploadFinished(null, true);
        }
    }

    public Rect getCropRect() {
        return cropRect;
    }

    /**
     * 根据图片尺寸和裁剪区域获取裁剪参数
     * 
     * @param imagePath
     *            本地图片路径
     * @return 裁剪参数，没有有效裁剪区域时为null
     */
    private String getCropParams(String imagePath) {
        int x = 0;
        int y = 0;
        int width = 0;
        int height = 0;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, so outWidth and outHeight are filled without loading
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        int reqWidth = CommonConst.MAX_IMAGE_SIDE;
        int reqHeight = CommonConst.MIN_IMAGE_SIDE;
        // Portrait images use MIN wide by MAX high; landscape and square ones keep MAX wide by MIN
        // high.
        if (options.outWidth < options.outHeight) {
            reqWidth = CommonConst.MIN_IMAGE_SIDE;
            reqHeight = CommonConst.MAX_IMAGE_SIDE;
        }
        // the crop rect refers to the down sampled image, scale it back to
        // the original image size.

        int inSampleSize = ResourceUtil.calculateInSampleSize(options, reqWidth, reqHeight);

        // Each edge is scaled by the sample factor: cropRect (10, 20, 110, 220) with a factor of 2
        // gives x 20, y 40, width 200, height 400.
        if (cropRect != null) {
            x = cropRect.left * inSampleSize;
            y = cropRect.top * inSampleSize;
            width = (cropRect.right - cropRect.left) * inSampleSize;
            height = (cropRect.bottom - cropRect.top) * inSampleSize;
        }

        // A null cropRect leaves every value zero, so this returns null; an empty or inverted rect
        // does too.
        if (x < 0 || y < 0 || width <= 0 || height <= 0) {
            return null;
        }
        // Joins width, x, height, a, x, a and y, so the example above becomes 200x400a20a40.
        return new StringBuilder().append(width).append("x").append(height)
                .append("a").append(x).append("a").append(y).toString();
    }

    public void setCropRect(Rect cropRect) {
        this.cropRect = cropRect;
    }

    public interface OnUploadFinishedListener {
        void onUploadFinished(String url, boolean canceled);
    }
}
