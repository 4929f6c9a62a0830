/*
 * Stand-in for the UpYun block upload SDK (com.upyun.block.api.main.UploaderManager), which no
 * registry serves. Instead of sending the file to UpYun it stores it in a folder of its own:
 * <upyun.dir>/<bucket>/<save-key>, where upyun.dir is the system property of that name, or
 * <java.io.tmpdir>/upyun (the app's cache dir on Android) when it is not set. Like the service it
 * reads the save-key from the signed policy, refuses an expired policy or another bucket's,
 * applies the image crop ("x-gmkerl-crop", "WxHaXaY") and rotation ("x-gmkerl-rotate", 90/180/270)
 * and answers with the stored path, on its own worker thread.
 */
package com.upyun.block.api.main;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.upyun.block.api.listener.CompleteListener;
import com.upyun.block.api.listener.ProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * getInstance keeps one manager per bucket, so that bucket's callers share its timeouts, which
 * only push out the expiration set by fetchFileInfoDictionaryWith: now plus both timeouts plus 600
 * seconds (720 seconds ahead with the defaults). upload runs store on a new thread and turns any
 * Throwable into the error string, so a refused policy reaches completeListener as (false, null,
 * message). store decodes the Base64 JSON policy and checks the MD5 only when the policy has
 * file_hash. A crop, or a rotation that is not a multiple of 360, re-encodes the picture and
 * reports progress once at full size; otherwise the file is copied 8 KB at a time with progress
 * after each chunk.
 */
public class UploaderManager {

    /** The system property naming the folder that holds the stored files. */
    public static final String DIR_PROPERTY = "upyun.dir";

    private static final Pattern CROP_PATTERN = Pattern.compile("(\\d+)x(\\d+)a(\\d+)a(\\d+)");
    private static final Map<String, UploaderManager> managers = new HashMap<String, UploaderManager>();

    private final String bucket;
    /** Seconds. */
    private int connectTimeout = 60;
    /** Seconds. */
    private int responseTimeout = 60;

    private UploaderManager(String bucket) {
        this.bucket = bucket;
    }

    public static synchronized UploaderManager getInstance(String bucket) {
        UploaderManager manager = managers.get(bucket);
        if (manager == null) {
            manager = new UploaderManager(bucket);
            managers.put(bucket, manager);
        }
        return manager;
    }

    public void setConnectTimeout(int seconds) {
        this.connectTimeout = seconds;
    }

    public void setResponseTimeout(int seconds) {
        this.responseTimeout = seconds;
    }

    /**
     * The upload parameters for a file: bucket, save-key (the path to store it under), expiration
     * of the policy (seconds since the epoch), file size and MD5. Extra entries (image processing)
     * may be added before the policy is built.
     */
    public Map<String, Object> fetchFileInfoDictionaryWith(File file, String saveKey) throws IOException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("bucket", bucket);
        params.put("save-key", saveKey);
        params.put("expiration", System.currentTimeMillis() / 1000 + connectTimeout + responseTimeout + 600);
        params.put("file_size", file.length());
        params.put("file_hash", md5(file));
        return params;
    }

    /**
     * Stores the file described by the policy on a worker thread and then calls completeListener
     * on that thread.
     */
    public void upload(final String policy, final String signature, final File file,
            final ProgressListener progressListener, final CompleteListener completeListener) {
        new Thread("UpYunUpload") {
            @Override
            public void run() {
                String result = null;
                String error = null;
                try {
                    result = store(policy, signature, file, progressListener);
                } catch (Throwable t) {
                    error = t.getMessage() != null ? t.getMessage() : t.toString();
                }
                if (completeListener != null) {
                    completeListener.result(error == null, result, error);
                }
            }
        }.start();
    }

    private String store(String policy, String signature, File file, ProgressListener progressListener)
            throws IOException {
        if (signature == null || signature.isEmpty()) {
            throw new IOException("no signature");
        }
        JSONObject params = JSON.parseObject(new String(Base64.decode(policy, Base64.NO_WRAP),
                Charset.forName("UTF-8")));
        if (!bucket.equals(params.getString("bucket"))) {
            throw new IOException("policy is for another bucket");
        }
        Long expiration = params.getLong("expiration");
        if (expiration == null || expiration < System.currentTimeMillis() / 1000) {
            throw new IOException("policy expired");
        }
        String saveKey = params.getString("save-key");
        if (saveKey == null || saveKey.isEmpty() || saveKey.contains("..")) {
            throw new IOException("bad save-key");
        }
        String fileHash = params.getString("file_hash");
        if (fileHash != null && !fileHash.equals(md5(file))) {
            throw new IOException("file changed since the policy was made");
        }

        File target = new File(new File(getRootDir(), bucket), saveKey);
        File dir = target.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("can not create " + dir);
        }
        String crop = params.getString("x-gmkerl-crop");
        Integer rotate = params.getInteger("x-gmkerl-rotate");
        if (crop != null || (rotate != null && rotate % 360 != 0)) {
            storeImage(file, target, crop, rotate == null ? 0 : rotate);
            if (progressListener != null) {
                progressListener.transferred(file.length(), file.length());
            }
        } else {
            copy(file, target, progressListener);
        }

        JSONObject answer = new JSONObject();
        answer.put("code", 200);
        answer.put("message", "ok");
        answer.put("bucket", bucket);
        answer.put("path", saveKey);
        answer.put("file_size", target.length());
        return answer.toJSONString();
    }

    private static File getRootDir() {
        String dir = System.getProperty(DIR_PROPERTY);
        if (dir == null || dir.isEmpty()) {
            return new File(System.getProperty("java.io.tmpdir"), "upyun");
        }
        return new File(dir);
    }

    /**
     * Crops (in the coordinates of the image file), then rotates clockwise, and writes the image
     * in its own format.
     */
    private static void storeImage(File file, File target, String crop, int rotate) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        Bitmap image = BitmapFactory.decodeFile(file.getPath());
        if (image == null) {
            throw new IOException("not an image");
        }
        if (crop != null) {
            Matcher matcher = CROP_PATTERN.matcher(crop);
            if (!matcher.matches()) {
                throw new IOException("bad x-gmkerl-crop " + crop);
            }
            int width = Integer.parseInt(matcher.group(1));
            int height = Integer.parseInt(matcher.group(2));
            int x = Integer.parseInt(matcher.group(3));
            int y = Integer.parseInt(matcher.group(4));
            Rect rect = new Rect(x, y, x + width, y + height);
            if (!rect.intersect(0, 0, image.getWidth(), image.getHeight())) {
                throw new IOException("x-gmkerl-crop outside the image");
            }
            image = Bitmap.createBitmap(image, rect.left, rect.top, rect.width(), rect.height());
        }
        if (rotate % 360 != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotate);
            image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
        }
        Bitmap.CompressFormat format = "image/png".equals(options.outMimeType)
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        OutputStream out = new FileOutputStream(target);
        try {
            if (!image.compress(format, 95, out)) {
                throw new IOException("can not write " + target);
            }
        } finally {
            out.close();
        }
    }

    private static void copy(File file, File target, ProgressListener progressListener) throws IOException {
        long total = file.length();
        long copied = 0;
        InputStream in = new FileInputStream(file);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    copied += count;
                    if (progressListener != null) {
                        progressListener.transferred(copied, total);
                    }
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private static String md5(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } finally {
            in.close();
        }
    }
}
