/*
 * Shows the account screen with the bound email, the bound mobile number, a reset-password entry
 * and a WeChat binding switch. onCreate builds the rows in initView, then initValues loads the
 * account through RuntimeInfo and shows either the bound values or bind prompts. Turning the
 * switch on starts WeChat authorization through WechatLoginController. Its callbacks update the
 * GlassView overlay and the two login flags, and a usable user-info result is sent to the server
 * by thirdBind. onResume and a 60-second timer treat a missing callback as cancellation or failure
 * and switch the toggle back off.
 */
package me.tenyears.futureline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;
import com.kyleduo.switchbutton.SwitchButton;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SnsAccount;
import com.umeng.socialize.bean.SocializeUser;
import com.umeng.socialize.exception.SocializeException;

import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.futureline.beans.LoginAccount;
import me.tenyears.futureline.beans.UserAccount;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.umeng.LoginController;
import me.tenyears.futureline.umeng.WechatLoginController;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.views.GlassView;
import me.tenyears.futureline.views.SettingItemButton;
import me.tenyears.futureline.views.SettingItemLayout;

/**
 * 修改密码和手机号码界面。
 */
public class AccountPasswordActivity extends TenYearsActivity implements View.OnClickListener, LoginController.ThirdLoginListener {

    /**
     * Each row is a SettingItemLayout that is given a SettingItemButton in initView; clicks on
     * either the row or its button are routed through onClick.
     */
    private SettingItemLayout itemMail;
    private SettingItemLayout itemPhoneNumber;
    private SettingItemLayout itemResetPassword;

    private SettingItemButton btnMail;
    private SettingItemButton btnPhoneNumber;
    private SettingItemButton btnResetPassword;

    private GlassView glassView;
    private SwitchButton wechatSwitch;
    /**
     * Set only by initValues when the account already has a WeChat openid, so the switch listener
     * stops starting a new authorization.
     */
    private boolean wechatBound;
    /**
     * True when the account has neither a mobile number nor an email; it is passed on to
     * BindAccountActivity.
     */
    private boolean needSetPassword;
    /**
     * Set by onDoOauthStart and cleared by each later callback; the 60-second timer acts only
     * while it is still true.
     */
    private boolean thirdLoginTimeout;
    /**
     * Reset in thirdOauth and set by the error, cancel and user-info-start callbacks; onResume
     * reads false with a busy overlay as a return from WeChat without any result.
     */
    private boolean hasThirdLoginCallBack;

    /**
     * Opens this screen from the given activity with the right-to-left slide that finish reverses.
     */
    public static void startActivity(Activity currentActivity) {
        Intent intent = new Intent(currentActivity, AccountPasswordActivity.class);
        currentActivity.startActivity(intent);
        currentActivity.overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_password);
        CommonUtil.setStatusBarColorIfSupported(this, ResourceUtil.getColor(this, R.color.main_blue));
        // initView must run first, because the account callback writes into the buttons it
        // creates.
        initView();
        initValues();
    }

    private void initView() {
        itemMail = (SettingItemLayout) findViewById(R.id.btnMail);
        itemPhoneNumber = (SettingItemLayout) findViewById(R.id.btnPhoneNumber);
        itemPhoneNumber.setPosition(TenYearsConst.SettingItemPosition.First);
        itemResetPassword = (SettingItemLayout) findViewById(R.id.btnResetPassword);
        itemResetPassword.setPosition(TenYearsConst.SettingItemPosition.Last);

        glassView = (GlassView) findViewById(R.id.glassView);
        wechatSwitch = (SwitchButton) findViewById(R.id.wechatSwitch);

        ((TextView)findViewById(R.id.title)).setText(R.string.account_password);
        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);

        itemMail.setPosition(TenYearsConst.SettingItemPosition.Default);
        // The button is assigned inside the init call, so the btn fields are non-null only after
        // these lines.
        itemMail.init(R.string.mail_box, btnMail = new SettingItemButton(this, TenYearsConst.SettingItemPosition.Default));
        itemMail.setBackgroundResource(R.drawable.white_item_bg);
        itemPhoneNumber.init(R.string.mobile_num, btnPhoneNumber = new SettingItemButton(this, TenYearsConst.SettingItemPosition.First));
        itemPhoneNumber.setBackgroundResource(R.drawable.white_item_bg);
        itemResetPassword.init(R.string.reset_password, btnResetPassword = new SettingItemButton(this, TenYearsConst.SettingItemPosition.Last));
        itemResetPassword.setBackgroundResource(R.drawable.white_item_bg);

        itemMail.setOnClickListener(this);
        btnMail.setOnClickListener(this);
        itemPhoneNumber.setOnClickListener(this);
        btnPhoneNumber.setOnClickListener(this);
        itemResetPassword.setOnClickListener(this);
        btnResetPassword.setOnClickListener(this);

        // Gives every button the unbound look (grey text, right-aligned, arrow); onAccountBound
        // later overrides this for bound accounts.
        resetButton(btnMail);
        resetButton(btnPhoneNumber);
        resetButton(btnResetPassword);

        wechatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked && !wechatBound) {
                    thirdOauth();
                }
            }
        });
    }

    private void initValues() {
        RuntimeInfo.getAccount(this, new RuntimeInfo.AccountGotCallback() {
            @Override
            public void callback(UserAccount accountResponse) {
                // A null account leaves all three buttons in their unbound style with no text.
                if(accountResponse != null) {
                    needSetPassword = TextUtils.isEmpty(accountResponse.getMobile()) && TextUtils.isEmpty(accountResponse.getEmail());
                    if(!TextUtils.isEmpty(accountResponse.getEmail())) {
                        onAccountBound(btnMail, accountResponse.getEmail());
                    } else {
                        btnMail.setText(ResourceUtil.getString(AccountPasswordActivity.this, R.string.bind_mail));
                    }
                    if(!TextUtils.isEmpty(accountResponse.getMobile())) {
                        onAccountBound(btnPhoneNumber, accountResponse.getMobile());
                    } else {
                        btnPhoneNumber.setText(ResourceUtil.getString(AccountPasswordActivity.this, R.string.bind_mobile));
                    }
                    // The openid object is null-checked first because it may be missing even when
                    // other fields are present.
                    if(accountResponse.getOpenid() != null && !TextUtils.isEmpty(accountResponse.getOpenid().getWechat())) {
                        wechatBound = true;
                        wechatSwitch.setChecked(true);
                        wechatSwitch.setEnabled(false);
                    }
                }
            }
        }, true);
    }

    /**
     * Marks a row as bound: shows the account text, removes the arrow, shrinks the right padding
     * to 4dp, and makes both the button and its parent view unclickable, so onClick is no longer
     * reached for that row.
     */
    private void onAccountBound(SettingItemButton button, String account) {
        int buttonRightPadding = CommonUtil.dp2pxInt(this, 4);
        button.setPadding(button.getPaddingLeft(), 0, buttonRightPadding, 0);
        button.setDrawRightArrow(false);
        button.setClickable(false);
        ((View)button.getParent()).setClickable(false);
        button.setText(account);
    }

    /**
     * 打开微信开关时发起微信授权
     */
    private void thirdOauth() {
        WechatLoginController wechatLoginController = new WechatLoginController(this, this);

        // Without the WeChat client the switch is turned back off and no overlay is shown.
        if (wechatLoginController.isClientInstalled()) {
            // Cleared before login so onResume can tell whether any callback came back while
            // WeChat was in front.
            hasThirdLoginCallBack = false;
            glassView.start(ResourceUtil.getString(this, R.string.connecting_wechat));
            wechatLoginController.login();
        } else {
            ToastUtil.showWarningToast(this, R.string.please_install_wechat_first);
            wechatSwitch.setChecked(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A busy overlay with no callback means the user came back from WeChat without finishing,
        // so this is handled as a cancel. On a first resume the overlay is idle and nothing
        // happens.
        if(!hasThirdLoginCallBack && glassView.isBusying()) {
            glassView.stop();
            wechatSwitch.setChecked(false);
            // The cancel toast is delayed 300 ms through the overlay view's handler.
            glassView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showWarningToast(AccountPasswordActivity.this, R.string.oauth_cancel);
                }
            }, 300);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads the account display only for request code 5 with RESULT_OK; other results are
        // ignored.
        if (5 == requestCode
                && Activity.RESULT_OK == resultCode) {
            initValues();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Plays the left-to-right exit animation, the reverse of the one used to open this screen.
        overridePendingTransition(R.anim.in_leftright, R.anim.out_leftright);
    }

    @Override
    public void onClick(View view) {
        // The first argument to BindAccountActivity picks email (true) or mobile (false). Bound
        // rows are unclickable, so only unbound ones get here.
        if(view == itemMail || view == btnMail) {
            BindAccountActivity.startActivity(this, true, needSetPassword);
        } else if(view == itemPhoneNumber || view == btnPhoneNumber) {
            BindAccountActivity.startActivity(this, false, needSetPassword);
        } else if(view == btnResetPassword || view == itemResetPassword) {
            startActivity(new Intent(this, ResetPasswordActivity.class));
            overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
        }
    }

    public void onBackClick(View v) {
        onBackPressed();
    }

    @SuppressLint("RtlHardcoded")
    private void resetButton(SettingItemButton button) {
        // Right padding is set to 3dp here and to 4dp in onAccountBound, with the vertical padding
        // removed there.
        button.setDrawBackgroundAndLine(false);
        button.setTextColor(0xffa6a6a6);
        button.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        button.setCompoundDrawablePadding(CommonUtil.dp2pxInt(this, 9));
        button.setDrawRightArrow(true);
        button.setPadding(button.getPaddingLeft(), button.getPaddingTop(), CommonUtil.dp2pxInt(this, 3), button.getPaddingBottom());
    }

    @Override
    public void onDoOauthStart(SHARE_MEDIA platform) {
        // Arms the timeout; any later callback clears it before the timer checks it.
        thirdLoginTimeout = true;
        glassView.setInfo(ResourceUtil.getString(this, R.string.getting_oauth));
        // Give up if no authorization callback arrives within 60 seconds
        glassView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Fires only if no callback cleared the flag and the overlay is still running, so
                // a finished or cancelled flow is not reported twice.
                if (thirdLoginTimeout && glassView.isBusying()) {
                    glassView.stop();
                    ToastUtil.showWarningToast(AccountPasswordActivity.this, R.string.get_oauth_fail);
                    wechatSwitch.setChecked(false);
                }
            }
        }, 60000L);
    }

    @Override
    public void onDoOauthError(SocializeException e, SHARE_MEDIA platform) {
        // Both flags are set so neither the timer nor onResume reports this failure again.
        thirdLoginTimeout = false;
        hasThirdLoginCallBack = true;
        glassView.stop();
        ToastUtil.showWarningToast(this, R.string.get_oauth_fail);
        wechatSwitch.setChecked(false);
    }

    @Override
    public void onDoOauthCancel(SHARE_MEDIA platform) {
        thirdLoginTimeout = false;
        hasThirdLoginCallBack = true;
        glassView.stop();
        ToastUtil.showWarningToast(this, R.string.oauth_cancel);
        wechatSwitch.setChecked(false);
    }

    @Override
    public void onGetUserInfoStart() {
        // Reaching user-info retrieval ends the authorization stage, so the timer and the onResume
        // check are both disarmed while the overlay stays up.
        thirdLoginTimeout = false;
        hasThirdLoginCallBack = true;
        glassView.setInfo(ResourceUtil.getString(this, R.string.getting_user_info));
    }

    @Override
    public void onGetUserInfoComplete(int status, SocializeUser socializeUser, String accessToken, String openId, String type) {
        // A null user or an empty account list is treated as an authorization failure.
        if (null == socializeUser || socializeUser.mAccounts.size() <= 0) {
            glassView.stop();
            ToastUtil.showWarningToast(this, R.string.get_oauth_fail);
            wechatSwitch.setChecked(false);
            return;
        }
        SnsAccount targetAccount = null;
        // Takes the first account whose platform matches the login type, ignoring case. Example:
        // type "WeChat" matches platform "wxsession"; "sina" and "qq" must match exactly.
        for (SnsAccount snsAccount : socializeUser.mAccounts) {
            String platform = snsAccount.getPlatform();
            if("wechat".equalsIgnoreCase(type) && "wxsession".equalsIgnoreCase(platform)){
                targetAccount = snsAccount;
                break;
            } else if("sina".equalsIgnoreCase(type) && "sina".equalsIgnoreCase(platform)) {
                targetAccount = snsAccount;
                break;
            } else if("qq".equalsIgnoreCase(type) && "qq".equalsIgnoreCase(platform)) {
                targetAccount = snsAccount;
                break;
            }
        }

        // With no matching account the overlay stops and the switch resets without a toast.
        if(targetAccount == null){
            glassView.stop();
            wechatSwitch.setChecked(false);
            return ;
        }

        String username = targetAccount.getUserName();
        thirdBind(username, accessToken, openId, type);
    }

    /**
     * Sends the third-party identity to the bind endpoint described in action_account_openid_bind.
     * The values are filled in the order token, openId, type, accessToken, username.
     */
    private void thirdBind(String username, String accessToken, String openId, String type) {
        ActionProperty actionProperty = new ActionProperty(this, R.xml.action_account_openid_bind);
        actionProperty.fillArgumentValues(RuntimeInfo.getToken(this), openId, type, accessToken, username);

        ApiAction<LoginAccount> action = new ApiAction<LoginAccount>(this, actionProperty, new ApiAction.OnSuccessListener<LoginAccount>() {
            @Override
            public void onSuccess(ApiAction<LoginAccount> action, ApiResponse<LoginAccount> response) {
                glassView.stop();
                // On success the switch is locked on and disabled, so it can't be toggled again on
                // this screen.
                wechatSwitch.setChecked(true);
                wechatSwitch.setEnabled(false);
                ToastUtil.showSuccessToast(AccountPasswordActivity.this, R.string.third_bind_success);
            }
        }, new ApiAction.OnFailListener<LoginAccount>() {
            @Override
            public void onFail(ApiAction<LoginAccount> action) {
                glassView.stop();
                wechatSwitch.setChecked(false);
            }

            @Override
            public void onEmpty(ApiAction<LoginAccount> action) {
                // An empty response is handled like a failure: the overlay stops and the switch
                // resets.
                onFail(action);
            }
        });
        // The anonymous TypeReference subclass keeps the generic ApiResponse<LoginAccount> type,
        // so fastjson can deserialize the response.
        action.execute(new TypeReference<ApiResponse<LoginAccount>>() {});
    }
}
