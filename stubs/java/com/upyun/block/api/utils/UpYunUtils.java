/*
 * Stand-in for the UpYun block upload SDK (com.upyun.block.api.utils.UpYunUtils), which no
 * registry serves.
 */
package com.upyun.block.api.utils;

import android.util.Base64;

import com.alibaba.fastjson.JSON;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * Builds the signed upload policy: the policy is the upload parameters as JSON, Base64 encoded;
 * the signature is the MD5 of policy + "&" + the bucket's secret key.
 */
public class UpYunUtils {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static String getPolicy(Map<String, Object> params) {
        return Base64.encodeToString(JSON.toJSONString(params).getBytes(UTF_8), Base64.NO_WRAP);
    }

    public static String getSignature(Map<String, Object> params, String secretKey) {
        return md5(getPolicy(params) + "&" + secretKey);
    }

    /**
     * @return the MD5 of the UTF-8 bytes of value, as 32 lower-case hex digits
     */
    public static String md5(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
