package me.tenyears.common.utils;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.widget.TextView;

import me.tenyears.common.R;
import me.tenyears.common.views.EditWithLimitText;

/**
 * <p>
 * Added length check for Android EditText, its unit is byte. Note: EditText is
 * to use digital ascii characters currently 1 character has a byte length, but
 * if using Chinese, Japanese, etc., then it is 2 bytes.
 * </p>
 * 
 * 为Android EditText添加长度检查，单位是字节。注意：目前EditText的是使用英文字符，1个字符刚好为1个字节，
 * 但如果使用中文、日文等，就是2个字节。
 */
public class ByteLengthFilter implements InputFilter {
    /**
     * GBK encodes ASCII as 1 byte and Chinese characters as 2, which the byte limit and the halved
     * hint both rely on.
     */
    private static final String CHARSET = "GBK";
    private Context context;
    /**
     * Max length, the unit is byte.
     */
    private int maxBytes;
    /**
     * To display tips on the size of the box, for convenience, this is the
     * option.
     */
    private TextView hintTextView;
    private CharSequence outOfSizeInfo;
    private ToastUtil.ToastProperty toastProperty;

    public ByteLengthFilter(Context context, int maxBytes) {
        this(context, maxBytes, null, null);
    }

    public ByteLengthFilter(Context context, int maxBytes,
            TextView hintTextView, CharSequence outOfSizeInfo) {
        this.context = context;
        this.maxBytes = maxBytes;
        this.hintTextView = hintTextView;
        this.outOfSizeInfo = outOfSizeInfo;
        // The hint starts at the full capacity.
        resetSizeHint(maxBytes);
    }

    /**
     * 
     * @param source New input string.
     * @param start The start offset of the variable range of source.
     * @param end The end offset of the variable range of source.
     * @param dest The original string which is displayed before input.
     * @param dstart The start offset of the replaced range.
     * @param dend The end offset of the replaced range.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end,
            Spanned dest, int dstart, int dend) {
        // A null return accepts the input unchanged, per the InputFilter contract.
        CharSequence ret = null;
        try {
            // input.
            if (source != null && source.length() > 0) {
                String destStr = dest.toString();
                int destByteCount = (destStr.substring(0, dstart) + destStr.substring(dend))
                        .getBytes(CHARSET).length;
                int srcByteCount = source.toString().getBytes(CHARSET).length;

                // has be full.
                boolean needToast = false;
                // When the text is already full, returning "" rejects the whole input.
                if (destByteCount == maxBytes) {
                    ret = "";
                    needToast = true;
                } else if (destByteCount + srcByteCount > maxBytes) {
                    // remove the extra part.
                    int allowedByteCount = maxBytes - destByteCount;
                    StringBuilder builder = new StringBuilder(source);
                    // Characters are dropped from the end one at a time until the rest fits.
                    while (builder.toString().getBytes(CHARSET).length > allowedByteCount) {
                        builder.deleteCharAt(builder.length() - 1);
                        needToast = true;
                    }
                    ret = builder;
                }
                if (needToast) {
                    // After a rejected or trimmed input, the hint shows nothing left.
                    resetSizeHint(0);
                    if (outOfSizeInfo == null) {
                        showToast(ResourceUtil.getString(context, R.string.can_not_input_more));
                    } else {
                        showToast(outOfSizeInfo);
                    }
                } else {
                    resetSizeHint(maxBytes - destByteCount - srcByteCount);
                }
            } else {
                // delete.
                if (dend > dstart && dstart >= 0) {
                    StringBuilder newDest = new StringBuilder(dest);
                    for (int i = dend - 1; i >= dstart; i--) { // delete
                        newDest.deleteCharAt(i);
                    }
                    resetSizeHint(maxBytes
                            - newDest.toString().getBytes(CHARSET).length);
                }
            }
        } catch (Throwable t) {
            // After an exception, ret is returned as it stood, so input is accepted unless a
            // trimmed value was already set.
            Log.e("ByteLengthFilter.filter", t.getMessage(), t);
        }
        return ret;
    }

    private void resetSizeHint(int allowedCount) {
        if (hintTextView != null) {
            // The byte count is halved to show double-byte characters left; 9 bytes left shows 4.
            allowedCount = allowedCount / 2;
            if (hintTextView instanceof EditWithLimitText) {
                ((EditWithLimitText) hintTextView).setLimitNum(allowedCount);
            } else {
                hintTextView.setText(String.valueOf(allowedCount));
            }
        }
    }

    private void showToast(CharSequence msg) {
        if (toastProperty == null) {
            ToastUtil.showBottomToast(context, msg);
        } else {
            ToastUtil.showToast(context, msg, toastProperty);
        }
    }

    public CharSequence getOutOfSizeInfo() {
        return outOfSizeInfo;
    }

    public void setOutOfSizeInfo(CharSequence outOfSizeInfo) {
        this.outOfSizeInfo = outOfSizeInfo;
    }

    public ToastUtil.ToastProperty getToastProperty() {
        return toastProperty;
    }

    public void setToastProperty(ToastUtil.ToastProperty toastProperty) {
        this.toastProperty = toastProperty;
    }
}
