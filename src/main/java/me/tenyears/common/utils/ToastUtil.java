/*
 * Wraps Android's Toast in short helpers: plain toasts placed at the top, centre or bottom, icon
 * toasts built from a layout, and two ready-made messages. Each string-resource overload looks up
 * the text and hands it to the matching CharSequence overload. Plain toasts all end in
 * showToast(context, msg, duration, gravity), while the success and warning toasts go through
 * showCustomToast, which always centres. ToastProperty bundles a duration and a gravity so a
 * caller can reuse one setting.
 */
package me.tenyears.common.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import me.tenyears.common.R;

/**
 * Toast公共处理类
 */
public class ToastUtil {

    /**
     * 显示居中吐司
     *
     * @param context
     * @param msg
     */
    public static void showCenterToast(Context context, CharSequence msg) {
        showToast(context, msg, Toast.LENGTH_SHORT, Gravity.CENTER);
    }

    /**
     * 显示顶部吐司
     *
     * @param context
     * @param msg
     */
    public static void showTopToast(Context context, CharSequence msg) {
        showToast(context, msg, Toast.LENGTH_SHORT, Gravity.TOP);
    }

    /**
     * 显示底部吐司
     *
     * @param context
     * @param msg
     */
    public static void showBottomToast(Context context, CharSequence msg) {
        showToast(context, msg, Toast.LENGTH_SHORT, Gravity.BOTTOM);
    }

    /**
     * 显示居中吐司
     *
     * @param context
     * @param resId
     */
    public static void showCenterToast(Context context, int resId) {
        showToast(context, resId, Toast.LENGTH_SHORT, Gravity.CENTER);
    }

    /**
     * 显示顶部吐司
     *
     * @param context
     * @param resId
     */
    public static void showTopToast(Context context, int resId) {
        showToast(context, resId, Toast.LENGTH_SHORT, Gravity.TOP);
    }

    /**
     * 显示底部吐司
     *
     * @param context
     * @param resId
     */
    public static void showBottomToast(Context context, int resId) {
        showToast(context, resId, Toast.LENGTH_SHORT, Gravity.BOTTOM);
    }

    /**
     * 显示系统原生消息框(带背景的)
     *
     * @param context
     * @param resId
     */
    public static void showToast(Context context, int resId, int duration, int gravity) {
        // Resources.getString throws if the id does not exist, before any toast is made.
        String msg = context.getResources().getString(resId);
        showToast(context, msg, duration, gravity);
    }

    /**
     * 显示系统原生消息框(带背景的)
     *
     * @param context
     * @param msg
     */
    public static void showToast(Context context, CharSequence msg, int duration, int gravity) {
        int yOffset = 0;
        // Masking keeps only the vertical bits, so a combined value such as TOP | LEFT still
        // counts as a top toast.
        int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        if (verticalGravity == Gravity.TOP) {
            // Top toasts are pushed 15dp down from the edge, converted to pixels for the screen
            // density.
            yOffset = CommonUtil.dp2pxInt(context, 15);
        }
        Toast toast = Toast.makeText(context, msg, duration);
        // Bottom toasts keep the system's default position and offset. Any other gravity replaces
        // them; for example CENTER has vertical bits CENTER_VERTICAL, so it gets
        // setGravity(CENTER, 0, 0).
        if (verticalGravity != Gravity.BOTTOM) {
            toast.setGravity(gravity, 0, yOffset);
        }
        toast.show();
    }

    /**
     * 显示系统原生消息框(带背景的)
     *
     * @param context
     * @param resId
     */
    public static void showToast(Context context, int resId, ToastProperty toastProperty) {
        // The duration and gravity are read when the call is made, so later setter calls on the
        // same ToastProperty affect only later toasts.
        showToast(context, resId, toastProperty.getDuration(), toastProperty.getGravity());
    }

    /**
     * 显示系统原生消息框(带背景的)
     *
     * @param context
     * @param msg
     */
    public static void showToast(Context context, CharSequence msg, ToastProperty toastProperty) {
        showToast(context, msg, toastProperty.getDuration(), toastProperty.getGravity());
    }

    /**
     * 显示自定义吐司
     *
     * @param context
     * @param resId
     */
    public static void showCustomToast(Context context, int resId, int iconResId, int duration) {
        String msg = context.getResources().getString(resId);
        showCustomToast(context, msg, iconResId, duration);
    }

    /**
     * 显示自定义吐司
     *
     * @param context
     * @param msg
     */
    @SuppressLint("InflateParams")
    public static void showCustomToast(Context context, CharSequence msg, int iconResId, int duration) {
        // A custom toast needs its own view, so it is built with the constructor instead of
        // Toast.makeText.
        Toast toast = new Toast(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating without a parent means the root layout params from the XML are not applied;
        // the suppressed lint warning is about this. The layout must contain iconView and
        // textView, or the next lines fail on null.
        View layout = inflater.inflate(R.layout.toast_view, null);
        ImageView iconView = (ImageView) layout.findViewById(R.id.iconView);
        TextView textView = (TextView) layout.findViewById(R.id.textView);
        iconView.setImageResource(iconResId);
        textView.setText(msg);
        toast.setView(layout);
        toast.setDuration(duration);
        // Custom toasts are always centred with no offset; the caller cannot choose another
        // position.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * 显示一个提示成功的吐司
     *
     * @param context
     * @param resId
     */
    public static void showSuccessToast(Context context, int resId) {
        String msg = context.getResources().getString(resId);
        showSuccessToast(context, msg);
    }

    /**
     * 显示一个提示成功的吐司
     *
     * @param context
     * @param msg
     */
    public static void showSuccessToast(Context context, CharSequence msg) {
        showCustomToast(context, msg, R.drawable.icon_prompt_success, Toast.LENGTH_SHORT);
    }

    /**
     * 显示一个提示警告的吐司
     *
     * @param context
     * @param resId
     */
    public static void showWarningToast(Context context, int resId) {
        String msg = context.getResources().getString(resId);
        showWarningToast(context, msg);
    }

    /**
     * 显示一个提示警告的吐司
     *
     * @param context
     * @param msg
     */
    public static void showWarningToast(Context context, CharSequence msg) {
        showCustomToast(context, msg, R.drawable.icon_prompt_warning, Toast.LENGTH_SHORT);
    }

    /**
     * 显示没数据的提示
     *
     * @param context
     */
    public static void showNoMoreDatasInfo(Context context) {
        // The "no more data" notice uses the plain bottom toast with no icon.
        showBottomToast(context, R.string.no_more_datas);
    }

    /**
     * 显示网络请求失败时的提示
     *
     * @param context
     */
    public static void showRequestErrorInfo(Context context) {
        // Picks the message from the current connection state: the general failure text when a
        // network is available, otherwise the no-network text. Both are shown with the warning
        // icon.
        int infoResId = R.string.request_fail;
        if (!CommonUtil.isNetworkAvailable(context)) {
            infoResId = R.string.network_ungelivable;
        }
        showWarningToast(context, infoResId);
    }

    /**
     * 吐司参数
     */
    public static class ToastProperty {
        /**
         * duration and gravity are passed through unchanged to Toast and Gravity, so they take
         * Toast.LENGTH_* and Gravity flag values.
         */
        private int duration;
        private int gravity;

        public ToastProperty(int duration, int gravity) {
            this.duration = duration;
            this.gravity = gravity;
        }

        public int getDuration() {
            return duration;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public int getGravity() {
            return gravity;
        }

        public void setGravity(int gravity) {
            this.gravity = gravity;
        }
    }
}
