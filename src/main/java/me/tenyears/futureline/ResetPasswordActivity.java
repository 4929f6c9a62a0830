/*
 * Lets a logged-in user change their password through three password rows: old, new and confirm.
 * On Next the entries are validated and the token with the old and new passwords is sent to the
 * reset API, with this activity as both success and failure listener. Success logs the user out,
 * opens the login screen and closes every other activity. Failure or an empty response only stops
 * the progress overlay.
 */
package me.tenyears.futureline;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;

import java.text.MessageFormat;

import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.ActivityMap;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.views.GlassView;
import me.tenyears.futureline.views.SettingItemLayout;

public class ResetPasswordActivity extends TenYearsActivity implements ApiAction.OnSuccessListener<Object>, ApiAction.OnFailListener<Object> {
    private InputMethodManager imManager;
    private GlassView glassView;
    private View contentView;

    private SettingItemLayout itemOldPassword;
    private SettingItemLayout itemNewPassword;
    private SettingItemLayout itemConfirmPassword;

    private String oldPassword;
    private String newPassword;
    private String confirmPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtil.hideStatusBarIfSupported(this);
        setContentView(R.layout.activity_reset_password);

        imManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        SettingItemLayout.SettingItemGroup itemGroup = new SettingItemLayout.SettingItemGroup();

        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.title)).setText(R.string.reset_password);
        glassView = (GlassView) findViewById(R.id.glassView);
        Button btnNext = (Button) findViewById(R.id.btnNext);
        itemOldPassword = (SettingItemLayout) findViewById(R.id.itemOldPassword);
        itemNewPassword = (SettingItemLayout) findViewById(R.id.itemNewPassword);
        itemConfirmPassword = (SettingItemLayout) findViewById(R.id.itemPasswordConfirm);

        btnNext.setVisibility(View.VISIBLE);
        btnNext.setText(R.string.finish);

        // Masked text input, limited to 16 characters, the same upper bound validateInput checks.
        int passwordInputType = EditorInfo.TYPE_TEXT_VARIATION_PASSWORD | EditorInfo.TYPE_CLASS_TEXT;
        int maxPasswordLength = 16;

        // The old-password row stands alone; the new and confirm rows form a first/last pair.
        itemOldPassword.setPosition(TenYearsConst.SettingItemPosition.Single);
        itemNewPassword.setPosition(TenYearsConst.SettingItemPosition.First);
        itemConfirmPassword.setPosition(TenYearsConst.SettingItemPosition.Last);

        itemOldPassword.init(R.string.old_password, R.string.input_old_password, passwordInputType, maxPasswordLength);
        itemNewPassword.init(R.string.new_password, R.string.input_new_password, passwordInputType, maxPasswordLength);
        itemConfirmPassword.init(R.string.password_confirm, R.string.input_new_password_again, passwordInputType, maxPasswordLength);

        itemGroup.addItem(itemOldPassword);
        itemGroup.addItem(itemNewPassword);
        itemGroup.addItem(itemConfirmPassword);

        CommonUtil.resetTopViewHeight(this, findViewById(R.id.titleBar));
        contentView = CommonUtil.getContentView(this);
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                hideOrShowSoftInput(null);
                return false;
            }
        });
        // The group layout is deferred to a later main-thread turn, after onCreate returns.
        contentView.post(new Runnable() {
            @Override
            public void run() {
                itemGroup.doLayout(false);
            }
        });
    }

    @Override
    public void finish() {
        // The left-to-right animation is applied after finish so leaving slides the reverse way.
        super.finish();
        overridePendingTransition(R.anim.in_leftright, R.anim.out_leftright);
    }

    /**
     * Checks lengths of old, new and confirm in that order (6 to 16 each), then that new equals
     * confirm. Length errors share one message and focus the offending field. A mismatch sets no
     * focus field. Example: "abcdef" and "abcdeg" toast the mismatch without moving focus.
     */
    private boolean validateInput() {
        String errorInfo = null;
        EditText focusNeededInput = null;
        boolean lengthError = false;

        oldPassword = itemOldPassword.getText().toString();
        newPassword = itemNewPassword.getText().toString();
        confirmPassword = itemConfirmPassword.getText().toString();

        int oldPasswordLength = oldPassword.length();
        int newPasswordLength = newPassword.length();
        int confirmPasswordLength = confirmPassword.length();
        int minPasswordLength = 6;
        int maxPasswordLength = 16;

        if (oldPasswordLength < minPasswordLength || oldPasswordLength > maxPasswordLength) {
            lengthError = true;
            focusNeededInput = itemOldPassword.getEditor();
        } else if (newPasswordLength < minPasswordLength || newPasswordLength > maxPasswordLength) {
            lengthError = true;
            focusNeededInput = itemNewPassword.getEditor();
        } else if (confirmPasswordLength < minPasswordLength || confirmPasswordLength > maxPasswordLength) {
            lengthError = true;
            focusNeededInput = itemConfirmPassword.getEditor();
        } else if (!newPassword.equals(confirmPassword)) {
            errorInfo = ResourceUtil.getString(this, R.string.password_inconsistencies);
        }

        // Built once here for whichever field failed, using the bounds 6 and 16.
        if (lengthError) {
            String format = ResourceUtil.getString(this, R.string.password_length_incorrect);
            errorInfo = MessageFormat.format(format, minPasswordLength, maxPasswordLength);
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
     * null hides the keyboard for the window. A view forces it open for that view.
     */
    private void hideOrShowSoftInput(View focusedView) {
        if (focusedView == null) {
            imManager.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
        } else {
            imManager.showSoftInput(focusedView, InputMethodManager.SHOW_FORCED);
        }
    }

    public void onBackClick(View view) {
        onBackPressed();
    }

    public void onNextClick(View view) {
        if (validateInput()) {
            hideOrShowSoftInput(null);
            glassView.start(ResourceUtil.getString(this, R.string.submiting));

            ActionProperty actionProperty = new ActionProperty(this, R.xml.action_reset_password);
            String token = RuntimeInfo.getToken(this);
            // Arguments: token, null, old password, new password, in plain text.
            actionProperty.fillArgumentValues(token, null, oldPassword, newPassword);
            ApiAction<Object> action = new ApiAction<Object>(this, actionProperty, this, this);
            action.execute(new TypeReference<ApiResponse<Object>>() {
            });
        }
    }

    @Override
    public void onSuccess(ApiAction<Object> action, ApiResponse<Object> response) {
        // The overlay is not stopped here; all activities other than LoginActivity are closed
        // after the login screen starts.
        ToastUtil.showSuccessToast(this, R.string.login_after_reset_password);
        RuntimeInfo.logout(this);
        LoginActivity.startActivity(this);
        overridePendingTransition(R.anim.in_leftright, R.anim.out_leftright);
        ActivityMap.getInstance().finishAllExcept(LoginActivity.class);

    }

    @Override
    public void onFail(ApiAction<Object> action) {
        // Failure and empty responses only remove the overlay, leaving the entries for another
        // try.
        glassView.stop();
    }

    @Override
    public void onEmpty(ApiAction<Object> action) {
        glassView.stop();
    }
}
