/*
 * Uploads one image to UpYun in the background and reports the remote path, or null, to a listener
 * on the main thread. The input is either a local file path passed to execute, or a bitmap given
 * to execute(Bitmap), which doInBackground first writes to a temporary JPEG. Before the upload,
 * the file's crop rectangle and EXIF rotation become extra entries in the parameter map, and the
 * policy and signature are built from that map. The background thread then blocks on a lock until
 * the upload callback sets the finished flag. onPostExecute passes the result to the listener, and
 * onCancelled reports null with the cancelled flag instead.
 */
package me.tenyears.common.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.ExifInterface;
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
import me.tenyears.common.utils.StorageUtil;

/**
 * Takes the local image path as its only parameter and produces the remote file path, or null when
 * anything fails.
 */
public class UploadImageTask extends AsyncTask<String, Void, String> {

    /**
     * 上传完成之后调用
     */
    public interface OnUploadFinishedListener {

        /**
         * 上传完成之后调用
         * @param url 返回云平台的url，如果上传失败则为null
         * @param isCancelled 是否被取消
         */
        void onUploadFinished(String url, boolean isCancelled);
    }

    private OnUploadFinishedListener onUploadFinishedListener;
    private boolean canceled;
    /**
     * Read in the background by getCropParams, so it must be set before execute; null means no
     * crop entry is sent.
     */
    private Rect cropRect;
    private String from;
    /**
     * Set only by execute(Bitmap); when non-null, doInBackground writes it to a temporary file and
     * deletes that file afterwards.
     */
    private Bitmap bitmap;

    public UploadImageTask(OnUploadFinishedListener onUploadFinishedListener) {
        this.onUploadFinishedListener = onUploadFinishedListener;
    }

    /**
     * @param from server path of the texture the uploaded bitmap was made from, sent with the
     *             upload; null for none
     */
    public UploadImageTask(OnUploadFinishedListener onUploadFinishedListener, String from) {
        this(onUploadFinishedListener);
        this.from = from;
    }

    /**
     * Uploads a bitmap: it is written to a temporary JPEG file in the background, then uploaded
     * like a file.
     */
    public AsyncTask<String, Void, String> execute(Bitmap bitmap) {
        this.bitmap = bitmap;
        // The one-slot array holds no path yet; doInBackground fills slot 0 with the temporary
        // file's path.
        return execute(new String[1]);
    }

    @Override
    protected String doInBackground(String... values) {
        final BooleanProperty success = new BooleanProperty(false);
        // The remote path is chosen before the upload starts and is returned as the result when
        // the upload succeeds.
        final String remoteFilePath = CommonUtil.createUpYunFilePath();
        final Object lock = new Object();
        // Set with the notify, so a callback that comes before the wait is not lost.
        final BooleanProperty finished = new BooleanProperty(false);

        try {
            if (bitmap != null) {
                values[0] = File.createTempFile("upload", ".jpg").getPath();
                StorageUtil.writeBitmap(bitmap, values[0], Bitmap.CompressFormat.JPEG);
            }
            final String localImagePath = values[0];
            String cropParam = getCropParams(localImagePath);
            int rotateParam = getRotateParams(localImagePath);
            File localFile = new File(localImagePath);
            UploaderManager uploaderManager = UploaderManager.getInstance(CommonUtil.upYunBucket);
            uploaderManager.setConnectTimeout(30);
            uploaderManager.setResponseTimeout(30);
            // Extra entries are added to this map before the policy and signature are computed
            // from it, so both include them.
            Map<String, Object> paramsMap = uploaderManager.fetchFileInfoDictionaryWith(localFile, remoteFilePath);

            if (cropParam != null) {
                paramsMap.put("x-gmkerl-crop", cropParam);
            }
            // Zero, which comes from an unrecognised or unreadable orientation, adds no rotate
            // entry.
            if (rotateParam > 0) {
                paramsMap.put("x-gmkerl-rotate", rotateParam);
            }
            if (from != null) {
                paramsMap.put("ext-param", from);
            }
            String policy = UpYunUtils.getPolicy(paramsMap);
            String signature = UpYunUtils.getSignature(paramsMap, CommonUtil.upYunSecretKey);

            uploaderManager.upload(policy, signature, localFile, null, new CompleteListener() {
                @Override
                public void result(boolean isComplete, String result, String error) {
                    try {
                        Thread.sleep(50);
                        // Success needs both a completed upload and no error string; any other
                        // outcome leaves success false.
                        if (isComplete) {
                            if (error == null) {
                                success.setValue(true);
                            }
                        }
                    } catch (Throwable e) {
                    } finally {
                        // This sits in finally so that the waiting background thread is released
                        // even if the callback throws.
                        synchronized (lock) {
                            finished.setValue(true);
                            lock.notifyAll();
                        }
                    }
                }
            });
            synchronized (lock) {
                // The loop rechecks the flag, so a spurious wakeup can't end the wait before the
                // callback has run.
                while (!finished.getValue()) {
                    lock.wait();
                }
            }
        } catch (Throwable e) {
        } finally {
            synchronized (lock) {
                lock.notifyAll();
            }
            // A path supplied by the caller is never deleted; only the temporary file made from
            // the bitmap is.
            if (bitmap != null && values[0] != null) {
                new File(values[0]).delete();
            }
        }

        // Any exception, including a failed temp write or upload setup, is swallowed and leaves
        // success false, so the result is null.
        return success.getValue() ? remoteFilePath : null;
    }

    @Override
    protected void onPostExecute(String url) {
        // When the canceled flag is set, onCancelled has already told the listener, so nothing
        // more is reported here.
        if (!canceled) {
            if (onUploadFinishedListener != null) {
                onUploadFinishedListener.onUploadFinished(url, canceled);
            }
        }
    }

    @Override
    protected void onCancelled() {
        // Setting the flag stops onPostExecute from reporting the result a second time.
        canceled = true;

        if (onUploadFinishedListener != null) {
            onUploadFinishedListener.onUploadFinished(null, true);
        }
    }

    public Rect getCropRect() {
        return cropRect;
    }

    public void setCropRect(Rect cropRect) {
        this.cropRect = cropRect;
    }

    /**
     * Reads only the image bounds, picks a landscape (MAX by MIN) or portrait target, and scales
     * the crop rectangle by the resulting sample size. For example, rect (10,20,110,220) with
     * sample size 2 gives "200x400a20a40". With no crop rect, a negative origin or an empty size,
     * it returns null.
     */
    private String getCropParams(String imagePath) {
        int x = 0, y = 0, width = 0, height = 0;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        int targetWidth = CommonConst.MAX_IMAGE_SIDE;
        int targetHeight = CommonConst.MIN_IMAGE_SIDE;
        if (options.outWidth < options.outHeight) {
            targetWidth = CommonConst.MIN_IMAGE_SIDE;
            targetHeight = CommonConst.MAX_IMAGE_SIDE;
        }
        int sampleSize = ResourceUtil.calculateInSampleSize(options, targetWidth, targetHeight);

        if (cropRect != null) {
            x = cropRect.left * sampleSize;
            y = cropRect.top * sampleSize;
            width = (cropRect.right - cropRect.left) * sampleSize;
            height = (cropRect.bottom - cropRect.top) * sampleSize;
        }

        if (x >= 0 && y >= 0 && width > 0 && height > 0) {
            return width + "x" + height + "a" + x + "a" + y;
        } else {
            return null;
        }
    }

    /**
     * Maps the EXIF orientation tag to 90, 180 or 270 degrees; any other value or a read error
     * gives 0.
     */
    private int getRotateParams(String imagePath) {
        int result = 0;

        try {
            ExifInterface exif = new ExifInterface(imagePath);
            int orientationAttr = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
            switch (orientationAttr) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    result = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    result = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    result = 270;
                    break;
            }
        } catch (Throwable e) {
        }

        return result;
    }
}
