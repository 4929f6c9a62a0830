/*
 * Shows the splash screen, sets up the chat engine once storage permission is settled, then either
 * shows a remote splash page or goes straight to automatic login. onCreate does one-time setup and
 * routes through the permission check. On API 23 and above, the generated dispatcher resumes the
 * flow through initChat or onStorageDenied. initChat waits one second, then reads the "splash_url"
 * online setting. With a usable URL the page is loaded and faded in, and login follows 1.5 s after
 * it finishes. The backPressed flag and the two stored Runnables let a back press stop both
 * delayed steps.
 */
package me.tenyears.futureline;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baidu.appsearchlib.NASLib;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;
import com.umeng.onlineconfig.OnlineConfigAgent;

import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.CompatibilityUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.StorageUtil;
import me.tenyears.futureline.dialogs.MessageDialog;
import me.tenyears.futureline.permissions.SplashActivityPermissionsDispatcher;
import me.tenyears.futureline.utils.AutoLogin;
import me.tenyears.futureline.utils.RuntimeInfo;

import permissions.dispatcher.PermissionRequest;

public class SplashActivity extends Activity {

    /**
     * Read in onPageFinished, so a page that finishes loading after the user pressed back is
     * neither shown nor followed by a login.
     */
    private boolean backPressed;
    /**
     * Kept as fields only so onBackPressed can cancel them; each stays null until its postDelayed
     * call runs.
     */
    private Runnable firstCallback, secondCallback;
    private WebView webView;
    private View contentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        NASLib.onclient(this);

        CommonUtil.hideStatusBarIfSupported(this);
        CompatibilityUtil.setStatusBarDarkMode(this, true);
        RuntimeInfo.resetChannel(this);
        AnalyticsConfig.enableEncrypt(true);
        MobclickAgent.openActivityDurationTrack(false);
        OnlineConfigAgent.getInstance().updateOnlineConfig(this);

        contentView = CommonUtil.getContentView(this);
        checkPermissionBeforeInitChat();
    }

    @Override
    public void onBackPressed() {
        // The flag is set before the callbacks are removed, so a page load still in flight also
        // sees it and stops.
        backPressed = true;
        if (firstCallback != null)
            contentView.removeCallbacks(firstCallback);
        // secondCallback is only assigned inside onPageFinished, after showWebView has set
        // webView, so webView is non-null here.
        if (secondCallback != null)
            webView.removeCallbacks(secondCallback);
        super.onBackPressed();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void showWebView(String splashUrl) {
        webView = (WebView) findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Dropping the client means this body runs only for the first finished page, so
                // redirects or later pages cannot fade the view in again or queue a second login.
                webView.setWebViewClient(null);
                if (!backPressed) {
                    webView.setVisibility(View.VISIBLE);
                    webView.startAnimation(AnimationUtils.loadAnimation(SplashActivity.this, 
                            R.anim.fade_in));
                    webView.postDelayed(secondCallback = new Runnable() {
                        @Override
                        public void run() {
                            AutoLogin.login(SplashActivity.this, false);
                        }
                    }, 1500);
                }
            }
        });
        webView.loadUrl(splashUrl);
    }

    private void clearOldCaches() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Any Throwable is swallowed on the background thread, so a failed cache
                    // cleanup never stops startup.
                    StorageUtil.clearSDCardCaches();
                } catch (Throwable e) {}
                return null;
            }
        }.execute();
    }

    private void checkPermissionBeforeInitChat() {
        // Below API 23 runtime permissions do not exist, so initChat runs directly; otherwise the
        // dispatcher checks first.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            initChat();
        else
            SplashActivityPermissionsDispatcher.initChatWithCheck(this);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void initChat() {
        //init core engine
        TenYearsApplication.getApplication().initChat();

        // After a 1000 ms delay, old caches are cleared in the background, runtime values are
        // reset, and the next screen is chosen.
        contentView.postDelayed(firstCallback = new Runnable() {
            @Override
            public void run() {
                clearOldCaches();
                RuntimeInfo.clearRuntimeValues(SplashActivity.this);
                RuntimeInfo.loadOnlineHintText(SplashActivity.this);

                String splashUrl = OnlineConfigAgent.getInstance().getConfigParams(
                        SplashActivity.this, "splash_url");
                // A null result from checkURL means the configured value is unusable, for example
                // unset, so the splash page is skipped and login starts at once.
                if (CommonUtil.checkURL(splashUrl) != null)
                    showWebView(splashUrl);
                else
                    AutoLogin.login(SplashActivity.this, false);
            }
        }, 1000);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void showRationaleForStorage(PermissionRequest request) {
        // Continues the pending permission request immediately, without showing any explanation
        // first.
        request.proceed();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onStorageDenied(String[] permissions) {
        String title = ResourceUtil.getString(this, R.string.get_permission_fail);
        String message = ResourceUtil.getString(this, R.string.no_sd_permission_init);
        // When the dialog's callback runs, the activity finishes and startup goes no further.
        MessageDialog.showDefaultMessageDialog(this, title, message, new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the grant results to the dispatcher so it can resume or deny the pending request.
        SplashActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }
}
