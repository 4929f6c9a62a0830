/*
 * Runs phone-number sign-up: the user enters a mobile number, requests a verification code, then
 * types the code and a password and submits them to the register API. Requesting a code starts a
 * 60-second countdown on a Timer thread. Each tick posts a message to the main-thread Handler,
 * which rewrites the send button and re-enables it at the end. The volatile countdownFinished and
 * countdownId fields are shared between the UI and timer threads to stop or retire a countdown. A
 * layout listener tracks the on-screen keyboard and shifts the content so the login button stays
 * visible.
 */
package me.tenyears.futureline;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.alibaba.fastjson.TypeReference;

import java.text.MessageFormat;
import java.util.Timer;
import java.util.TimerTask;

import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.AnimatorUtil;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.Digest;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.common.views.BlurImageView;
import me.tenyears.futureline.beans.LoginAccount;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.views.GlassView;

public class RegisterActivity extends CameraActivity implements View.OnFocusChangeListener, View.OnKeyListener {
    /**
     * Message codes for the Handler: a per-second label update carrying the remaining seconds, and
     * the end of the countdown.
     */
    private static final int MESSAGE_TYPE_TIME_CHANGED = 1;
    private static final int MESSAGE_TYPE_COUNTDOWN_FINISHED = 2;

    private Button btnSendAuth;
    private EditText txtMobileNum;
    private EditText txtAuthCode;
    private EditText txtPassword;
    private View btnLogin;
    private View topView;
    private View contentView;
    private InputMethodManager imManager;
    private GlassView glassView;
    private ImageView imgBg;
    private String resendFormat;
    /**
     * Read by the timer thread on every tick and written on the UI thread, hence volatile. Cleared
     * before a new countdown, set by the finish message and by finish().
     */
    private volatile boolean countdownFinished;
    /**
     * Increased once per countdown. A timer task whose captured id no longer matches stops looping
     * and posts no finish message, so an older countdown cannot re-enable the button in the middle
     * of a newer one.
     */
    private volatile int countdownId;
    private Handler handler;
    private Button btnCountryCode;
    private Rect lastContentVisibleRect;
    /**
     * First holds the visible frame bottom with no keyboard. After the first shrink it holds the
     * difference, and softInputHeightInited is then set; offsets are only applied after that.
     */
    private int softInputHeight;
    private boolean softInputHeightInited;
    /**
     * Time of the previous back press, used for the press-again-to-exit window.
     */
    private long lastBackTime;

    private String mobileNum;
    private String authCode;
    private String password;

    /**
     * Finishes the caller after starting this screen, so pressing back from here does not return
     * to it.
     */
    public static void startActivity(Activity currentActivity) {
        Intent intent = new Intent(currentActivity, RegisterActivity.class);
        currentActivity.startActivity(intent);
        currentActivity.finish();
        currentActivity.overridePendingTransition(R.anim.fade_in_short, R.anim.fade_out_short);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtil.hideStatusBarIfSupported(this);
        setContentView(R.layout.activity_register);

        resendFormat = ResourceUtil.getString(this, R.string.resend_after_second);
        imManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

        btnSendAuth = (Button) findViewById(R.id.btnSendAuth);
        btnCountryCode = (Button) findViewById(R.id.btnCountryCode);
        txtMobileNum = (EditText) findViewById(R.id.txtMobileNum);
        txtAuthCode = (EditText) findViewById(R.id.txtAuthCode);
        txtPassword = (EditText) findViewById(R.id.txtPassword);
        btnLogin = findViewById(R.id.btnLogin);
        topView = findViewById(R.id.topView);
        glassView = (GlassView) findViewById(R.id.glassView);
        imgBg = (ImageView) findViewById(R.id.imgBg);

        BlurImageView blurBg = (BlurImageView) findViewById(R.id.blurBg);
        blurBg.setImageDrawable(ResourceUtil.getDrawable(this, R.drawable.first_bg));
        txtMobileNum.requestFocus();
        CommonUtil.resetTopViewHeight(this, topView);
        txtMobileNum.setOnFocusChangeListener(this);
        txtPassword.setOnKeyListener(this);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viwe) {
                LoginActivity.startActivity(RegisterActivity.this);
            }
        });

        // Every layout change, including the keyboard opening or closing, re-evaluates the
        // keyboard state and content offset.
        contentView = CommonUtil.getContentView(this);
        contentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                    int oldRight, int oldBottom) {
                resetInputY();
            }
        });
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Touching the background hides the keyboard. Returning false lets the touch
                // continue to other handlers.
                hideOrShowSoftInput(null);
                return false;
            }
        });

        // Created on the thread running onCreate, so timer-thread messages are handled on the UI
        // thread, where the button may be touched.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MESSAGE_TYPE_TIME_CHANGED) {
                    // msg.obj is the remaining seconds as an Integer, e.g. 42, filled into the
                    // resend label format.
                    btnSendAuth.setText(MessageFormat.format(resendFormat, msg.obj));
                } else if (msg.what == MESSAGE_TYPE_COUNTDOWN_FINISHED) {
                    // Setting the flag here makes a running timer loop exit at its next check.
                    countdownFinished = true;
                    btnSendAuth.setText(R.string.get_auth_code);
                    btnSendAuth.setEnabled(true);
                }
            }
        };
    }

    @Override
    public void onBackPressed() {
        long now = System.currentTimeMillis();
        // When glassView is not busy, back works at once. While it is busy, a second press within
        // 1500 ms is needed. Example: a press at 0 ms shows the toast, a press at 1200 ms exits, a
        // press at 2000 ms only toasts again, because lastBackTime moves on every press.
        if (!glassView.isBusying() || now - lastBackTime <= 1500) {
            super.onBackPressed();
        } else {
            ToastUtil.showBottomToast(this, R.string.touch_again_to_exit);
        }
        lastBackTime = now;
    }

    private void sendAuth() {
        // Only the mobile number is filled; the two other arguments are null.
        ActionProperty actionProperty = new ActionProperty(this, R.xml.action_send_code, "sendRegistrationCode");
        actionProperty.fillArgumentValues(mobileNum, null, null);
        ApiAction<Object> action = new ApiAction<Object>(this, actionProperty,
                new ApiAction.OnSuccessListener<Object>() {
                    @Override
                    public void onSuccess(ApiAction<Object> action, ApiResponse<Object> response) {
                        ToastUtil.showSuccessToast(RegisterActivity.this, R.string.auth_code_has_been_sent);
                    }
                }, new ApiAction.OnFailListener<Object>() {
                    @Override
                    public void onFail(ApiAction<Object> action) {
                        // A failed or empty response ends the countdown early, so the user can
                        // request a code again.
                        sendMessage();
                    }

                    @Override
                    public void onEmpty(ApiAction<Object> action) {
                        sendMessage();
                    }

                    // Uses the same finish message as a normal countdown end, which sets
                    // countdownFinished and restores the button through the Handler.
                    private void sendMessage() {
                        Message message = new Message();
                        message.what = MESSAGE_TYPE_COUNTDOWN_FINISHED;
                        handler.sendMessage(message);
                    }
                });
        action.execute(new TypeReference<ApiResponse<Object>>() {
        });
    }

    private void startCountdown() {
        final Timer timer = new Timer();
        // The id is captured so this task can detect whether a later countdown has replaced it.
        final int id = ++countdownId;
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Posts 60, 59, … 1, one per second, so the full run takes about 60 s. It stops
                // early when finished or superseded.
                for (int i = 60; !countdownFinished && id == countdownId && i > 0; i--) {
                    Message message = new Message();
                    message.what = MESSAGE_TYPE_TIME_CHANGED;
                    message.obj = i;
                    handler.sendMessage(message);
                    try {
                        // An interrupted sleep is swallowed and the loop just moves on to the next
                        // tick.
                        Thread.sleep(1000);
                    } catch (Throwable t) {
                    }
                }
                Message message = new Message();
                message.what = MESSAGE_TYPE_COUNTDOWN_FINISHED;
                // Only the current countdown reports its end; a superseded one stays silent.
                if (id == countdownId) handler.sendMessage(message);
                // The Timer's thread is released after this single run.
                timer.cancel();
            }
        };
        // Delay 0 with no period: the task runs once, immediately, and does its own per-second
        // looping.
        timer.schedule(timerTask, 0);
    }

    /**
     * Measures the keyboard from the visible window frame. Example: the first call sees bottom
     * 1920, so softInputHeight is 1920. The keyboard opens to bottom 1100, giving 1920 − 1100 =
     * 820 and setting the init flag. Content is adjusted only after init and only when the visible
     * bottom changed since the last call.
     */
    private void resetInputY() {
        Rect contentVisibleRect = new Rect();
        contentView.getWindowVisibleDisplayFrame(contentVisibleRect);
        if (softInputHeight == 0) {
            softInputHeight = contentVisibleRect.bottom;
        } else if (!softInputHeightInited && softInputHeight > contentVisibleRect.bottom) {
            softInputHeight -= contentVisibleRect.bottom;
            softInputHeightInited = true;
        }

        if (softInputHeightInited && (lastContentVisibleRect == null || lastContentVisibleRect.bottom != contentVisibleRect.bottom)) {
            // From KitKat on, the top is treated as 0; older versions use the visible frame's top.
            int top = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? 0 : contentVisibleRect.top;
            // How far the login button's bottom lies below the visible bottom. Example: bottom
            // 1100, top 0, button bottom 1300 gives −200. Clamping to 0 means content only ever
            // moves up, never down.
            int offset = contentVisibleRect.bottom - (top + btnLogin.getBottom());
            offset = Math.min(0, offset);
            contentView.offsetTopAndBottom(offset);
            // The keyboard counts as shown when the content is taller than the visible area. The
            // background image and top view fade out while it is shown and back in when it hides.
            boolean inputVisible = contentView.getHeight() > contentVisibleRect.bottom;
            AnimatorUtil.fade(imgBg, !inputVisible, 500);
            AnimatorUtil.fade(topView, !inputVisible, 500);
        }
        // Stored so the next call applies the offset only when the visible bottom actually moved.
        lastContentVisibleRect = contentVisibleRect;
    }

    /**
     * null hides the keyboard for the whole window. A view forces the keyboard open for that view.
     */
    private void hideOrShowSoftInput(View view) {
        if (view == null) {
            imManager.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
        } else {
            imManager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * Checks in order: valid mobile number, auth code of exactly 6 characters, password of 6 to 16
     * characters. The first failure sets the toast text and the field to focus. The
     * trimmed-nothing field values are kept in fields for doRegister and its callbacks.
     */
    private boolean validateInput() {
        String errorInfo = null;
        EditText focusNeededInput = null;

        mobileNum = txtMobileNum.getText().toString();
        authCode = txtAuthCode.getText().toString();
        password = txtPassword.getText().toString();

        if (!CommonUtil.validateMobileNum(mobileNum)) {
            errorInfo = ResourceUtil.getString(this, R.string.mobile_num_incorrect);
            focusNeededInput = txtMobileNum;
        } else if (authCode.length() != 6) {
            errorInfo = ResourceUtil.getString(this, R.string.auth_code_incorrect);
            focusNeededInput = txtAuthCode;
        } else {
            int minPasswordLength = 6;
            int maxPasswordLength = 16;
            int passwordLength = password.length();

            if (passwordLength < minPasswordLength || passwordLength > maxPasswordLength) {
                String format = ResourceUtil.getString(this, R.string.password_length_incorrect);
                // Fills the bounds into the message, e.g. with 6 and 16.
                errorInfo = MessageFormat.format(format, minPasswordLength, maxPasswordLength);
                focusNeededInput = txtPassword;
            }
        }
        if (errorInfo != null) {
            ToastUtil.showWarningToast(this, errorInfo);
            if (focusNeededInput != null) {
                focusNeededInput.requestFocus();
                hideOrShowSoftInput(focusNeededInput);
            }
        }
        return errorInfo == null;
    }

    /**
     * Returns only whether the input passed validation. The registration request itself finishes
     * later through the listeners.
     */
    private boolean doRegister() {
        boolean validInput = validateInput();
        if (validInput) {
            hideOrShowSoftInput(null);
            // Moves focus off the edit fields once the keyboard is hidden.
            contentView.requestFocus();
            // Stopped on fail or empty. On success it is left running while MainActivity opens.
            glassView.start(ResourceUtil.getString(this, R.string.registering));

            ActionProperty actionProperty = new ActionProperty(this, R.xml.action_register);
            actionProperty.fillArgumentValues(mobileNum, password, authCode);
            ApiAction<LoginAccount> action = new ApiAction<LoginAccount>(this, actionProperty,
                    new ApiAction.OnSuccessListener<LoginAccount>() {
                        @Override
                        public void onSuccess(ApiAction<LoginAccount> action, ApiResponse<LoginAccount> response) {
                            RegisterActivity context = RegisterActivity.this;
                            LoginAccount loginAccount = response.getData();
                            RuntimeInfo.setLoginAccount(context, loginAccount);
                            // Stores the MD5 digest of the password, not the plain text, with the
                            // mobile number.
                            RuntimeInfo.saveLoginInfo(context, mobileNum, Digest.computeMD5(password), null, null);
                            MainActivity.startActivity(context, false, null);
                        }
                    }, new ApiAction.OnFailListener<LoginAccount>() {
                        @Override
                        public void onFail(ApiAction<LoginAccount> action) {
                            glassView.stop();
                        }

                        @Override
                        public void onEmpty(ApiAction<LoginAccount> action) {
                            glassView.stop();
                        }
                    });
            // Extra data travelling with the request: the number and the same MD5 password digest.
            action.addExtendedData("username", mobileNum);
            action.addExtendedData("password", Digest.computeMD5(password));
            action.execute(new TypeReference<ApiResponse<LoginAccount>>() {
            });
        }
        return validInput;
    }

    /**
     * Takes a View so it can act as a click handler; the validation result is discarded.
     */
    public void register(View view) {
        doRegister();
    }

    public void onSendAuthClick(View view) {
        // Only the mobile number is checked before a code is requested.
        mobileNum = txtMobileNum.getText().toString();
        if (!CommonUtil.validateMobileNum(mobileNum)) {
            ToastUtil.showWarningToast(this, R.string.mobile_num_incorrect);
            txtMobileNum.requestFocus();
            hideOrShowSoftInput(txtMobileNum);
        } else {
            // Must be cleared before startCountdown, or the new loop would exit at once. The
            // button stays disabled until the finish message.
            countdownFinished = false;
            btnSendAuth.setEnabled(false);
            sendAuth();
            startCountdown();
        }
    }

    @Override
    public void finish() {
        // Makes any running countdown loop exit on its next tick when the screen closes.
        countdownFinished = true;
        super.finish();
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (view == txtMobileNum) {
            // The country-code button's background mirrors the focus state of the number field.
            btnCountryCode.setBackgroundResource(hasFocus ? R.drawable.register_input_focused_bg : R.drawable.register_input_bg);
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Enter released in the password field submits. It returns true (consumed) only when
        // validation fails, and false when the request was sent.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            return !doRegister();
        }
        return false;
    }

}
