/*
 * Shows the About screen with its title, app version and setting rows, and answers their clicks.
 * onCreate finds the rows, builds the update-check button in code and registers this activity as
 * the click listener. onClick compares the clicked view with the row fields and either opens
 * another screen or runs the update check. Any other view routed to it goes to devOnly, a hidden
 * action that fires after a fast run of taps. Opening and closing use mirrored slide animations in
 * startActivity and finish.
 */
package me.tenyears.futureline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.umeng.analytics.AnalyticsConfig;

import java.util.ArrayList;

import me.tenyears.common.beans.AlbumItem;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.utils.TenYearsUtil;
import me.tenyears.futureline.views.SettingItemButton;
import me.tenyears.futureline.views.SettingItemLayout;

public class AboutUsActivity extends TenYearsActivity implements OnClickListener {

	private SettingItemLayout itemCheckUpdate;
	private SettingItemButton btnIntroduction, btnCheckUpdate, btnWelcome, btnProtocol;
	private int buttonDrawablePadding;

	/**
	 * Starts this screen from another activity with a right-to-left slide; finish plays the
	 * opposite slide.
	 */
	public static void startActivity(Activity currentActivity) {
		Intent intent = new Intent(currentActivity, AboutUsActivity.class);
		currentActivity.startActivity(intent);
		currentActivity.overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonUtil.hideStatusBarIfSupported(this);
		setContentView(R.layout.activity_about_us);
		
		// 按钮图标padding
		buttonDrawablePadding = CommonUtil.dp2pxInt(this, 9);
		
		// 设置项
		itemCheckUpdate = (SettingItemLayout) findViewById(R.id.itemCheckUpdate);
		btnIntroduction = (SettingItemButton) findViewById(R.id.btnIntroduction);
		btnWelcome = (SettingItemButton) findViewById(R.id.btnWelcome);
		btnProtocol = (SettingItemButton) findViewById(R.id.btnProtocol);
		
		TextView txtTitle = (TextView) findViewById(R.id.title);
		txtTitle.setText(R.string.about_us);
		txtTitle.setOnClickListener(this);
		findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
		
		// 设置项样式
		btnIntroduction.setPosition(TenYearsConst.SettingItemPosition.First); // 第一个设置项
		itemCheckUpdate.setPosition(TenYearsConst.SettingItemPosition.Last); // 最后一个设置项
		// btnCheckUpdate is created and assigned inside this call, so resetButton and the lines
		// after it must follow.
		itemCheckUpdate.init(R.string.check_update, btnCheckUpdate = new SettingItemButton(this, TenYearsConst.SettingItemPosition.Last));
		// The row and its button both get this listener, so a tap on either one runs the update
		// check.
		resetButton(itemCheckUpdate, btnCheckUpdate);
		btnCheckUpdate.setDrawRightArrow(false);
		int buttonRightPadding = CommonUtil.dp2pxInt(this, 4);
		// Keeps the left padding, removes top and bottom padding, and sets 4dp on the right.
		btnCheckUpdate.setPadding(btnCheckUpdate.getPaddingLeft(), 0, buttonRightPadding, 0);
		
		CommonUtil.resetTopViewHeight(this, findViewById(R.id.titleBar));
		
		// 设置版本号
		TextView txtVersion = (TextView) findViewById(R.id.txtVersion);
		txtVersion.setText("V " + CommonUtil.getAppVersion(this));
		
		findViewById(R.id.txtCopyright).setOnClickListener(this);
	}
	
	@Override
	public void finish() {
		super.finish();
		// Set after super.finish so the closing slide replaces the default exit animation.
		overridePendingTransition(R.anim.in_leftright, R.anim.out_leftright);
	}

	@SuppressLint("RtlHardcoded")
	private void resetButton(SettingItemLayout item, SettingItemButton button) {
		button.setDrawBackgroundAndLine(false);
		button.setTextColor(0xffA6A6A6);
		button.setGravity(Gravity.RIGHT|Gravity.CENTER);
		button.setCompoundDrawablePadding(buttonDrawablePadding);
		item.setBackgroundResource(R.drawable.white_item_bg);
		item.setOnClickListener(this);
		button.setOnClickListener(this);
	}

	/**
	 * Shared by every view routed to devOnly, so taps on different views count toward one run.
	 */
	private long lastTouchTime;
	private int touchCount;

	@Override
	public void onClick(View view) {
		// 点击事件
		if(view == btnIntroduction) {
			startActivity(new Intent(this, IntroductionActivity.class));
			overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
		} else if(view == btnWelcome) {
			WelcomeActivity.startActivity(this, true, null);
		} else if(view == btnProtocol) {
			startActivity(new Intent(this, ProtocolActivity.class));
			overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
		} else if(view == itemCheckUpdate || view == btnCheckUpdate) {
			TenYearsUtil.checkUpdate(this, ResourceUtil.getString(this, R.string.current_is_latest_version));
		} else devOnly(view);
	}
	
	private void devOnly(View view) {
		// 隐藏功能，使用方式：快速点击5次相应view即可
		long current = System.currentTimeMillis();
		// The first tap of a run only records the time: with lastTouchTime at 0 its delta is huge,
		// so the count resets. Taps at 0, 150, 300, 450, 600 and 750 ms raise the count from 1 to
		// 5 on the second through sixth taps, so the action fires on the sixth tap.
		long deltaTime = current - lastTouchTime;
		lastTouchTime = current;
		if(deltaTime < 200) { // 点击太快视为连续点击
			touchCount++;
			if(touchCount >= 5) { // 一定要5次
				// The action depends only on the view of the final tap, even if earlier taps hit
				// another view.
				switch (view.getId()) {
				case R.id.title:
					ToastUtil.showSuccessToast(this, "小花，哥喜欢你~~么么哒");
					break;
				
				case R.id.txtCopyright: {
					// 预览图片
					AlbumItem albumItem = new AlbumItem("http://images.example/Last.jpg");
					albumItem.setFromNetwork(true);
					ArrayList<AlbumItem> pictures = new ArrayList<AlbumItem>();
					pictures.add(albumItem);
					TenYearsPicturePreviewActivity.startActivity(this, pictures, 0, 1, 0, 5.0f);
					break; }
					
				case R.id.logoView:
					String channel = AnalyticsConfig.getChannel(this);
					String server = CommonUtil.getServerURL();
					String hxAppKey = "HX: " + ResourceUtil.getMetaValue(this, "EASEMOB_APPKEY");
					ToastUtil.showSuccessToast(this, channel + "\n" + server + "\n" + hxAppKey);
					break;
					
				default:break;
				}
				// Clearing the time makes the next tap start a new run instead of extending this
				// one.
				lastTouchTime = 0;
				touchCount = 0;
			}
		} else touchCount = 0; // 点击太慢，清0
	}

	public void onBackClick(View view) {
		onBackPressed();
	}
	
}
