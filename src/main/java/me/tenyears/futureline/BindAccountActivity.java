/*
 * Lets the signed-in user bind a mobile number or an email address to the account, and optionally
 * set a password, by requesting a verification code and then submitting it. The caller's intent
 * extras decide email versus mobile and whether a password is needed, and these drive both the
 * fields shown and the validation rules. validateInput copies the typed values into fields that
 * sendAuth and checkAuth later send, so it must pass before either request is made. A timer thread
 * posts per-second messages to a main-thread Handler, which relabels the send button; a generation
 * counter lets the Handler ignore messages from superseded countdowns.
 */
package me.tenyears.futureline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;

import java.text.MessageFormat;
import java.util.Timer;
import java.util.TimerTask;

import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.futureline.beans.LoginAccount;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.views.GlassView;

public class BindAccountActivity extends TenYearsActivity {
    /**
     * Message codes the Handler reacts to; countdown-finished is 2, one past time-changed.
     */
    private static final int MESSAGE_TYPE_TIME_CHANGED = 1;
    private static final int MESSAGE_TYPE_COUNTDOWN_FINISHED = MESSAGE_TYPE_TIME_CHANGED + 1;
    /**
     * Extra keys written by startActivity and read back in onCreate; both default to false when
     * absent.
     */
    private static final String KEY_IS_MAIL = "is_mail";
    private static final String KEY_NEED_SET_PASSWORD = "need_set_password";

    /**
     * 启动本Activity
     *
     * @param currentActivity
     * @param isMail
     * @param needSetPassword
     */
    public static void startActivity(Activity currentActivity, boolean isMail, boolean needSetPassword) {
        Intent intent = new Intent(currentActivity, BindAccountActivity.class);
        intent.putExtra(KEY_IS_MAIL, isMail);
        intent.putExtra(KEY_NEED_SET_PASSWORD, needSetPassword);
        // Started for a result with request code 5; RESULT_OK is set only on checkAuth's success
        // path.
        currentActivity.startActivityForResult(intent, 5);
        currentActivity.overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
    }

    private TextView btnSendAuth;
    private EditText txtMobileOrEmail;
    private EditText txtAuth;
    private EditText txtPassword;
    private GlassView glassView;
    private Handler handler;
    /**
     * Written on the main thread by the Handler and onDestroy and read by the timer thread, hence
     * volatile; true stops the countdown loop at its next check.
     */
    private volatile boolean countdownFinished;
    /**
     * Bumped for each countdown. Messages carry it in arg1, and both the Handler and an older
     * timer loop stop acting once it no longer matches.
     */
    private volatile int countdownGeneration;
    private boolean isMail;
    private boolean needSetPassword;
    /**
     * Filled by validateInput and read by sendAuth and checkAuth; password stays null unless a
     * password is required.
     */
    private String mobileOrEmail;
    private String codeNum;
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_account);

        CommonUtil.setStatusBarColorIfSupported(this, ResourceUtil.getColor(this, R.color.main_blue));

        final String resendFormat = ResourceUtil.getString(this, R.string.resend_after_second);

        Intent intent = getIntent();
        isMail = intent.getBooleanExtra(KEY_IS_MAIL, false);
        needSetPassword = intent.getBooleanExtra(KEY_NEED_SET_PASSWORD, false);
        // Built on the main thread, so it is bound to the main looper and touches views there even
        // though most messages come from the Timer thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Drops messages from an older countdown, so a previous timer cannot relabel the
                // button after a newer send.
                if (msg.arg1 != countdownGeneration) {
                    return;
                }
                if (msg.what == MESSAGE_TYPE_TIME_CHANGED) {
                    // msg.obj is the remaining seconds, e.g. 60 on the first tick, inserted into
                    // the resend format.
                    btnSendAuth.setText(MessageFormat.format(resendFormat, msg.obj));
                } else if (msg.what == MESSAGE_TYPE_COUNTDOWN_FINISHED) {
                    // Setting the flag also ends a timer loop that is still running.
                    countdownFinished = true;
                    btnSendAuth.setText(R.string.get_auth_code);
                    btnSendAuth.setEnabled(true);
                }
            }
        };

        initTopView();
        initView();
    }

    private void initTopView() {
        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        TextView btnNext = (TextView) findViewById(R.id.btnNext);
        btnNext.setVisibility(View.VISIBLE);
        btnNext.setText(R.string.finish);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Full validation here also loads codeNum and password, which checkAuth sends.
                if (validateInput(false)) {
                    checkAuth();
                }
            }
        });
    }

    private void initView() {
        TextView txtTopHint = (TextView) findViewById(R.id.txtTopHint);
        TextView btnCountryCode = (TextView) findViewById(R.id.btnCountryCode);
        btnSendAuth = (TextView) findViewById(R.id.btnSendAuth);
        txtMobileOrEmail = (EditText) findViewById(R.id.txtMobileOrEmail);
        txtAuth = (EditText) findViewById(R.id.txtAuth);
        txtPassword = (EditText) findViewById(R.id.txtPassword);
        glassView = (GlassView) findViewById(R.id.glassView);

        txtAuth.setInputType(InputType.TYPE_CLASS_NUMBER);

        btnSendAuth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the address is checked before a code is sent.
                if (validateInput(true)) {
                    countdownFinished = false;
                    // The button stays disabled until a finish message arrives; the countdown
                    // starts right after the request is issued, not after its result.
                    btnSendAuth.setEnabled(false);
                    // 1. sending request
                    sendAuth();
                    // 2. count down
                    startCountdown();
                }
            }
        });

        // Without a password the field and its separator are hidden, and validateInput skips the
        // password check.
        if (!needSetPassword) {
            txtPassword.setVisibility(View.GONE);
            findViewById(R.id.sepView).setVisibility(View.GONE);
        }

        if (isMail) {
            // email
            txtTopHint.setText(R.string.input_email_and_click_auth_button);
            btnCountryCode.setVisibility(View.GONE);
            txtMobileOrEmail.setHint(R.string.input_email);
            txtMobileOrEmail.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
            // Email input is capped at 35 characters here; mobile input is capped at 11 in the
            // other branch.
            txtMobileOrEmail.setFilters(new InputFilter[]{new InputFilter.LengthFilter(35)});
            ((TextView) findViewById(R.id.title)).setText(R.string.bind_mail);
        } else {
            // mobile
            txtMobileOrEmail.setInputType(InputType.TYPE_CLASS_NUMBER);
            txtMobileOrEmail.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
            ((TextView) findViewById(R.id.title)).setText(R.string.bind_mobile);
        }
    }

    /**
     * bind account with the auth code
     */
    private void checkAuth() {
        // The overlay is stopped on every callback path: success, fail and empty.
        glassView.start(ResourceUtil.getString(this, R.string.checking_auth_code));

        ActionProperty actionProperty = new ActionProperty(this, R.xml.action_account_bind);
        // Token, code and password are passed positionally in this order.
        actionProperty.fillArgumentValues(RuntimeInfo.getToken(this), codeNum, password);

        ApiAction<LoginAccount> action = new ApiAction<>(this, actionProperty, new ApiAction.OnSuccessListener<LoginAccount>() {
            @Override
            public void onSuccess(ApiAction<LoginAccount> action, ApiResponse<LoginAccount> response) {
                glassView.stop();
                ToastUtil.showSuccessToast(BindAccountActivity.this, R.string.third_bind_success);
                // The result is set before finish so the caller sees RESULT_OK.
                setResult(RESULT_OK);
                finish();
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

        // The anonymous TypeReference subclass keeps the full generic type at runtime, so fastjson
        // can deserialize into ApiResponse<LoginAccount>.
        action.execute(new TypeReference<ApiResponse<LoginAccount>>() {
        });
    }

    /**
     * send auth code
     */
    private void sendAuth() {
        ActionProperty actionProperty = new ActionProperty(this, R.xml.action_send_code, "sendCode");
        // Address, token and the literal "bind" are passed positionally.
        actionProperty.fillArgumentValues(mobileOrEmail, RuntimeInfo.getToken(this), "bind");

        ApiAction<Object> action = new ApiAction<>(this, actionProperty, new ApiAction.OnSuccessListener<Object>() {
            @Override
            public void onSuccess(ApiAction<Object> action, ApiResponse<Object> response) {
                ToastUtil.showSuccessToast(BindAccountActivity.this, R.string.auth_code_has_been_sent);
            }
        }, new ApiAction.OnFailListener<Object>() {
            @Override
            public void onFail(ApiAction<Object> action) {
                // On failure or an empty response the button is re-enabled at once instead of
                // waiting out the countdown.
                sendMessage();
            }

            @Override
            public void onEmpty(ApiAction<Object> action) {
                sendMessage();
            }

            private void sendMessage() {
                Message message = new Message();
                message.what = MESSAGE_TYPE_COUNTDOWN_FINISHED;
                // countdownGeneration is read when the callback runs, so this ends whichever
                // countdown is current at that moment.
                message.arg1 = countdownGeneration;
                handler.sendMessage(message);
            }
        });

        action.execute(new TypeReference<ApiResponse<Object>>() {
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Plays the reverse of the slide used in startActivity.
        overridePendingTransition(R.anim.in_leftright, R.anim.out_leftright);
    }

    @Override
    protected void onDestroy() {
        // Set before teardown so the timer loop exits at its next check, at most about one sleep
        // later.
        countdownFinished = true;
        super.onDestroy();
    }

    public void onBackClick(View view) {
        onBackPressed();
    }

    /**
     * The first failing check wins: it shows a warning toast, focuses that field and returns
     * false. With accountOnly true, only the address is checked.
     */
    private boolean validateInput(boolean accountOnly) {
        String errorInfo = null;
        View focusView = null;
        mobileOrEmail = txtMobileOrEmail.getText().toString();

        if (!isMail && !CommonUtil.validateMobileNum(mobileOrEmail)) {

            errorInfo = ResourceUtil.getString(this, R.string.mobile_num_incorrect);
            focusView = txtMobileOrEmail;

        } else if (isMail && !CommonUtil.validateEmail(mobileOrEmail)) {

            errorInfo = ResourceUtil.getString(this, R.string.email_incorrect);
            focusView = txtMobileOrEmail;

        } else if (!accountOnly) {
            codeNum = txtAuth.getText().toString();
            // Only the length is checked; the field already takes numeric input.
            if (codeNum.length() != 6) {
                errorInfo = ResourceUtil.getString(this, R.string.auth_code_incorrect);
                focusView = txtAuth;
            } else {
                /*
                 * check password
                 */
                if (needSetPassword) {
                    password = txtPassword.getText().toString();
                    int passwordLength = password.length();
                    int minPasswordLength = 6;
                    int maxPasswordLength = 16;
                    // The bounds are inclusive: lengths 6 and 16 pass, while 5 or 17 show the
                    // message formatted with 6 and 16.
                    if (passwordLength < minPasswordLength || passwordLength > maxPasswordLength) {
                        String format = ResourceUtil.getString(this, R.string.password_length_incorrect);
                        errorInfo = MessageFormat.format(format, minPasswordLength, maxPasswordLength);
                        focusView = txtPassword;
                    }
                }
            }
        }

        if (errorInfo != null) {
            ToastUtil.showWarningToast(this, errorInfo);
            // Every branch that sets errorInfo also sets focusView.
            focusView.requestFocus();
        }

        return errorInfo == null;
    }

    private void startCountdown() {
        // Pre-incrementing makes this countdown current and supersedes any older loop.
        final int generation = ++countdownGeneration;
        // Each countdown gets its own Timer, which runs the task once, immediately, on its own
        // thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                int seconds = 60;
                // Sends 60 down to 1, one per second, unless the countdown is finished or
                // superseded first.
                while (!countdownFinished && generation == countdownGeneration && seconds > 0) {
                    Message message = new Message();
                    message.what = MESSAGE_TYPE_TIME_CHANGED;
                    message.arg1 = generation;
                    message.obj = seconds;
                    handler.sendMessage(message);
                    --seconds;
                    try {
                        Thread.sleep(1000);
                    } catch (Throwable e) {
                    }
                }
                // Sent on every exit; the Handler ignores it if the countdown was superseded.
                Message message = new Message();
                message.what = MESSAGE_TYPE_COUNTDOWN_FINISHED;
                message.arg1 = generation;
                handler.sendMessage(message);
                // Cancelling ends this Timer's thread once the task returns.
                timer.cancel();
            }
        }, 0);
    }
}
