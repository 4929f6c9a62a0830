/*
 * Empty subclass of Umeng's WeChat callback activity, inheriting all its behavior.
 */
package me.tenyears.futureline.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {

}
