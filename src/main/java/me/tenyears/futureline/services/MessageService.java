/*
 * Pairs two sticky background services that each check on the process of their partner.
 * checkMessageService starts whichever service's process is not running, and each instance re-runs
 * startAnotherIfNeed when created and when memory is trimmed. Subclasses supply the partner's
 * process name and, when bound, hand out a stub that starts or stops the partner class.
 */
package me.tenyears.futureline.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.text.TextUtils;

import me.tenyears.chat.ChatHXSDKHelper;
import me.tenyears.chat.ChatManager;
import me.tenyears.chat.applib.controller.HXSDKHelper;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.futureline.TenYearsApplication;
import me.tenyears.futureline.utils.ChatBridgeImpl;

public abstract class MessageService extends Service {

    /**
     * 启动未在运行的消息服务进程
     */
    public static void checkMessageService(Context context) {
        // MessageService1's constant names the MessageService2 process, so a missing
        // MessageService2 process leads to starting MessageService2; the second check mirrors this
        // for MessageService1.
        if (!CommonUtil.isProcessRunning(context, MessageService1.ANOTHER_PROCESS_NAME)) {
            Intent i = new Intent(context, MessageService2.class);
            context.startService(i);
        }
        if (!CommonUtil.isProcessRunning(context, MessageService2.ANOTHER_PROCESS_NAME)) {
            Intent i = new Intent(context, MessageService1.class);
            context.startService(i);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startAnotherIfNeed();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        startAnotherIfNeed();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after its process is killed.
        return START_STICKY;
    }

    protected void startAnotherIfNeed() {
        // 检查另外的服务是否开启
        if (! CommonUtil.isProcessRunning(this, getAnotherProcessName())) {
            // A null helper means the chat manager has not been set up in this process, so it is
            // created with the application context, falling back to this service, and the helper
            // is fetched again.
            ChatHXSDKHelper chatHX = (ChatHXSDKHelper) HXSDKHelper.getInstance();
            ChatManager chatManager = ChatManager.getInstance();
            if (chatHX == null) {
                Context context = TenYearsApplication.getAppContext();
                chatManager.onCreate(context != null ? context : this);
                chatHX = (ChatHXSDKHelper) HXSDKHelper.getInstance();
            }
            if (chatManager.getChatBridge() == null) {
                chatManager.setChatBridge(new ChatBridgeImpl());
            }
            String userId = chatHX.getHXId();
            String password = chatHX.getPassword();
            // Login runs only when both the stored id and password are non-empty.
            if (! TextUtils.isEmpty(userId) && ! TextUtils.isEmpty(password)) {
                chatManager.onLogin(userId, password, null);
            }
        }
    }

    /**
     * Returns a binder stub whose calls start or stop strongClass through this service's base
     * context; subclasses pass their partner class.
     */
    protected StrongService createSoul(final Class<?> strongClass) {
        return new StrongService.Stub(){

            @Override
            public void stopService() throws RemoteException {
                Intent intent=new Intent(getBaseContext(), strongClass);
                getBaseContext().stopService(intent);//结束另一个进程中的服务
            }

            @Override
            public void startService() throws RemoteException {
                Intent intent=new Intent(getBaseContext(), strongClass);
                getBaseContext().startService(intent);//开始另一个进程中的服务

            }
        };
    }

    protected abstract String getAnotherProcessName();
}
