/*
 * Big-image viewer that adds a long-press menu for saving the shown picture. onImageLongClick
 * takes the bitmap from the image view and, if there is one, shows a menu whose save button stores
 * it in currentBitmap and sends MESSAGE_SAVE_IMAGE to the handler. The handler runs saveImage,
 * which writes a JPEG, shows a toast and clears the field. The activity is also kept in
 * ActivityMap from onCreate until finish.
 */
package me.tenyears.futureline;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import java.util.Date;

import me.tenyears.chat.activity.ShowBigImage;
import me.tenyears.common.utils.ActivityMap;
import me.tenyears.common.utils.CommonConst;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.StorageUtil;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.futureline.dialogs.MenuDialog;

public class HXShowBigImageActivity extends ShowBigImage {
    private final static int MESSAGE_SAVE_IMAGE = 1;

    private Bitmap currentBitmap;
    /**
     * Built without an explicit Looper, so it handles messages on the thread that created the
     * activity. Returning false for other codes marks them as not handled by this callback.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean result = true;

            if (msg.what == MESSAGE_SAVE_IMAGE) {
                saveImage();
            }
            else {
                result = false;
            }

            return result;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtil.hideStatusBarIfSupported(this);
        CommonUtil.resetTopViewHeight(this, CommonUtil.getContentView(this));
        ActivityMap.getInstance().addActivity(this.getClass().getName(), this);
    }

    @Override
    protected boolean onImageLongClick(ImageView iamgeView) {
        // Returning false, when no bitmap can be read, reports the long click as unhandled.
        boolean result = true;
        final Bitmap bitmap = getBitmapFromImageView(iamgeView);

        if (bitmap == null) {
            result = false;
        }
        else {
            new MenuDialog(this, R.layout.save_pic_menu, true, new MenuDialog.DialogCallback() {
                @Override
                public void initChildren(DialogFragment fragment, final Dialog dialog) {
                    dialog.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The bitmap is handed to saveImage through this field, which
                            // saveImage clears after writing.
                            currentBitmap = bitmap;
                            handler.sendEmptyMessage(MESSAGE_SAVE_IMAGE);
                            dialog.dismiss();
                        }
                    });
                    dialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                }

                @Override
                public void afterCreated(DialogFragment fragment, final Dialog dialog) {
                }
            }).show();
        }

        return result;
    }

    private void saveImage() {
        // A null field, such as after a save has already consumed it, makes the call a no-op.
        if (currentBitmap != null) {
            Uri uri = StorageUtil.getPictureRootPath("10Years/Pictures");
            // The name is a fixed prefix, an underscore, the current time formatted with
            // PICTURE_NAME_DATEFORMAT and a .jpg extension, appended to the picture folder's path.
            String filePath = Uri.withAppendedPath(uri, "10Years" + '_' + CommonConst.PICTURE_NAME_DATEFORMAT.format(new Date()) + ".jpg").getPath();
            StorageUtil.writeBitmap(currentBitmap, filePath, Bitmap.CompressFormat.JPEG);
            StorageUtil.scanPicture(this, filePath);
            ToastUtil.showSuccessToast(this, ResourceUtil.getString(this, R.string.save_success));
            currentBitmap = null;
        }
    }

    /**
     * Yields null for a missing drawable or any drawable that is not a BitmapDrawable, which
     * onImageLongClick treats as nothing to save.
     */
    private Bitmap getBitmapFromImageView(ImageView imageView) {
        Bitmap bitmap = null;
        Drawable drawable = imageView.getDrawable();

        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable)drawable).getBitmap();
        }

        return bitmap;
    }

    @Override
    public void finish() {
        super.finish();
        ActivityMap.getInstance().removeActivity(this.getClass().getName());
    }
}
