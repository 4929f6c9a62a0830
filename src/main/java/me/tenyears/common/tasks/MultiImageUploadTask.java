/*
 * Uploads several local images to the UpYun bucket one after another on the background thread and
 * returns their remote paths in input order. Each iteration signs its parameters, adds a rotation
 * when there is one, starts the upload and blocks on its own lock until the CompleteListener marks
 * it finished. The callback fills urls and counts successes in finishedCount. onPostExecute
 * compares finishedCount with count to report whether every image succeeded.
 */
package me.tenyears.common.tasks;

import android.os.AsyncTask;

import com.upyun.block.api.listener.CompleteListener;
import com.upyun.block.api.main.UploaderManager;
import com.upyun.block.api.utils.UpYunUtils;

import java.io.File;
import java.util.Map;

import me.tenyears.common.properties.BooleanProperty;
import me.tenyears.common.utils.CommonUtil;

/**
 * Multi-picture upload task.
 * <p>
 * Note: This task does not compress, please ensure the pictures were compressed
 * before uploading them.
 * </p>
 * 
 * 多图片上传任务。<br>
 * 注意：此任务不会对图片进行压缩，请给确保图片已经压缩过后再上传。
 */
public class MultiImageUploadTask extends AsyncTask<String, Integer, String[]> {

    /**
     * Set only by onCancelled, so onPostExecute reports nothing after a cancel.
     */
    private boolean canceled;
    private int count;
    private int finishedCount;
    private MultiUploadListener multiUploadListener;

    public MultiImageUploadTask(MultiUploadListener multiUploadListener) {
        this.multiUploadListener = multiUploadListener;
    }

    @Override
    protected String[] doInBackground(String... params) {
        // An empty params array gives an empty result with count equal to finishedCount, so
        // allFinished is reported true.
        count = params.length;
        final String[] urls = new String[count];
        // isCancelled is checked before each image, so a cancel takes effect after the current
        // upload ends, not during it.
        for (int index = 0; index < count && !isCancelled(); index++) {
            // Progress is 1-based and sent before each upload starts; with 3 images the listener
            // sees 1, 2 and 3.
            publishProgress(index + 1);
            final String remoteFilePath = CommonUtil.createUpYunFilePath();
            final Object lock = new Object();
            // Set with the notify, so a callback that comes before the wait is not lost.
            final BooleanProperty finished = new BooleanProperty(false);
            try {
                // Copied into a final local so the callback writes into this image's slot.
                final int i = index;
                String localImagePath = params[index];
                int rotateParams = CommonUtil.getLocalImageRotate(localImagePath);
                File file = new File(localImagePath);
                UploaderManager uploaderManager = UploaderManager
                        .getInstance(CommonUtil.upYunBucket);

                uploaderManager.setConnectTimeout(30);
                uploaderManager.setResponseTimeout(30);
                // set params
                Map<String, Object> paramsMap = uploaderManager.fetchFileInfoDictionaryWith(
                        file, remoteFilePath);
                if (rotateParams > 0) {
                    paramsMap.put("x-gmkerl-rotate", rotateParams);
                }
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
                                    // A failed image leaves its slot null: with 3 images and the
                                    // second failing, urls is path1, null, path3 and finishedCount
                                    // is 2.
                                    if (isComplete && error == null) {
                                        finishedCount++;
                                        urls[i] = remoteFilePath;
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
                    // Rechecking finished means the loop exits only after this image's callback
                    // has run.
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
        }
        return urls;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (multiUploadListener != null) {
            multiUploadListener.onProgressUpdate(values[0]);
        }
    };

    @Override
    protected void onPostExecute(String[] result) {
        if (!canceled && multiUploadListener != null) {
            // allFinished is true only when every image succeeded; partial results still arrive
            // with null slots.
            multiUploadListener.onUploadFinished(result, canceled, count == finishedCount);
        }
    };

    @Override
    protected void onCancelled() {
        canceled = true;
        if (multiUploadListener != null) {
            // A cancel reports null urls and allFinished false, whatever was already uploaded.
            multiUploadListener.onUploadFinished(null, true, false);
        }
    };

    public interface MultiUploadListener {
        void onProgressUpdate(int progress);


        void onUploadFinished(String[] urls, boolean canceled, boolean allFinished);
    }
}
