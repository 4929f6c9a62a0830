/*
 * Holds the process-wide application instance and its startup configuration: server addresses,
 * upload parameters, the image size limit and shared error resources. It also owns chat start-up.
 * onLogout marks chat for re-initialisation, initChatIfNeeded runs it once and clears the mark,
 * and initChat restores a saved chat session.
 */
package me.tenyears.futureline;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import me.tenyears.chat.ChatHXSDKHelper;
import me.tenyears.chat.ChatManager;
import me.tenyears.chat.applib.controller.HXSDKHelper;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.futureline.utils.ChatBridgeImpl;

public class TenYearsApplication extends Application {

    /**
     * Set in onCreate and cleared in onTerminate, so both getters return null outside that window.
     */
    private static TenYearsApplication application;

    public static TenYearsApplication getApplication() {
        return application;
    }

    public static Context getAppContext() {
        return application;
    }

    /**
     * Set by onLogout and cleared by initChatIfNeeded, so initChat runs at most once per logout.
     */
    private boolean needInitChat;

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;

        String serverUrl = ResourceUtil.getMetaValue(this, "SERVER_URL");
        String bucket = ResourceUtil.getMetaValue(this, "UP_YUN_BUCKET");
        String secretKey = ResourceUtil.getMetaValue(this, "UP_YUN_SECRET_KEY");
        // The API base is the server URL with "api/" appended; a value ending in "/" such as base/
        // gives base/api/.
        CommonUtil.initServerArgs(serverUrl, serverUrl + "api/");
        CommonUtil.initUpYunParams(bucket, secretKey);

        CommonUtil.setPicassoImageMaxSize(CommonUtil.dp2pxInt(this, 270f));

        ApiAction.setCommonErrorsResId(R.xml.action_errors);
    }

    public void onLogout() {
        needInitChat = true;
    }

    public void initChatIfNeeded() {
        if (needInitChat) {
            initChat();
            needInitChat = false;
        }
    }

    public void initChat() {
        ChatManager chatManager = ChatManager.getInstance();
        chatManager.onCreate(this);
        chatManager.setChatBridge(new ChatBridgeImpl());

        ChatHXSDKHelper sdkHelper = (ChatHXSDKHelper) HXSDKHelper.getInstance();
        String id = sdkHelper.getHXId();
        String password = sdkHelper.getPassword();
        // Chat login is attempted only when both a saved id and password are non-empty; otherwise
        // the manager stays set up but logged out.
        if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(password))
            chatManager.onLogin(id, password, null);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        application = null;
    }
}
