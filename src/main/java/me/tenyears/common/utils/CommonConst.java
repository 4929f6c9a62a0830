package me.tenyears.common.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * <p>
 * Common constants.
 * </p>
 * 
 * 通用常量类。
 */
public class CommonConst {

    /**
     * The default directory to store JPG files, such as the pictures you use
     * the camera to take, the pictures which cropped from network.
     */
    public static final String DEFAULT_PICTURE_DIR = "10Years/Pictures";

    /**
     * Gallery activity selected changed items.
     */
    public static final String KEY_SELECTED_CHANGED_ITEMS = "selected_changed_items";
    public static final String KEY_SELECTED_COUNT = "selected_count";
    public static final String KEY_MAX_PICTURE_COUNT = "max_picture_count";
    public static final String KEY_CROP_RECT = "crop_rect";
    public static final String KEY_PICTURE_PATH = "picture_path";

    /**
     * The pattern contains only digits and hyphens, so the result can be used in file names.
     * SimpleDateFormat is not thread-safe, so this shared instance must not be used from several
     * threads at once.
     */
    public static final DateFormat PICTURE_NAME_DATEFORMAT = new SimpleDateFormat(
            "yyyy-MM-dd-HH-mm-ss");

    /**
     * Request code used to crop the image.
     */
    public static final int REQUEST_CODE_IMAGE_CROPPED = 20000;
    /**
     * Request code for the picture selected from the photo album.
     */
    public static final int REQUEST_CODE_PICTURE_CHOSEN = 20001;
    /**
     * Request code used to photograph.
     */
    public static final int REQUEST_CODE_PICTURE_TAKEN = 20002;
    /**
     * Request code use to preview picture.
     */
    public static final int REQUEST_CODE_PICTURE_PREVIEW = 20003;

    /**
     * These are the long and short side bounds. ImageUploadTask assigns them by orientation as the
     * requested size when computing inSampleSize.
     */
    public static final int MAX_IMAGE_SIDE = 1280;
    public static final int MIN_IMAGE_SIDE = 720;
    public static final String UP_YUN_URL = "http://images.example";
    public static final String IMAGE_NO_ZOOM_TAG = "!nozoom";
}
