/*
 * Shows switches for chat notification settings. Each switch writes its value to the HXSDKModel
 * preferences and to the EMChatOptions of the chat SDK. onCreate reads the stored values into four
 * switches, each tagged with a SwitchType. One listener routes each change by its tag and then
 * passes the updated options back to EMChatManager. The sound and vibration rows are shown only
 * while notifications are allowed.
 */
package me.tenyears.futureline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.kyleduo.switchbutton.SwitchButton;

import me.tenyears.chat.applib.controller.HXSDKHelper;
import me.tenyears.chat.applib.model.HXSDKModel;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.futureline.consts.TenYearsConst.SettingItemPosition;
import me.tenyears.futureline.views.SettingItemLayout;

public class NotificationSettingActivity extends TenYearsActivity implements CompoundButton.OnCheckedChangeListener {
	/**
	 * Taken from EMChatManager once in onCreate. It is changed in place and set again after every
	 * switch change.
	 */
	private EMChatOptions chatOptions;
	private HXSDKModel hxModel;
	private SettingItemLayout itemNotification;
	private SettingItemLayout itemSound;
	private SettingItemLayout itemVibration;
	private SettingItemLayout itemHandset;

	/**
	 * The tag put on each switch, telling onCheckedChanged which setting the switch controls.
	 */
	private enum SwitchType {
		Notification,
		Sound,
		Vibration,
		Handset
	};

	public static void startActivity(Activity currentActivity) {
		Intent intent = new Intent(currentActivity, NotificationSettingActivity.class);
		currentActivity.startActivity(intent);
		currentActivity.overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtil.hideStatusBarIfSupported(this);
        setContentView(R.layout.activity_notification_setting);
        chatOptions = EMChatManager.getInstance().getChatOptions();
        hxModel = HXSDKHelper.getInstance().getModel();
        itemNotification = (SettingItemLayout)findViewById(R.id.itemNotification);
        itemSound = (SettingItemLayout)findViewById(R.id.itemSound);
        itemVibration = (SettingItemLayout)findViewById(R.id.itemVibration);
        itemHandset = (SettingItemLayout)findViewById(R.id.itemHandset); 
        initItem(itemNotification, SettingItemPosition.Single, R.string.allow_notification, hxModel.getSettingMsgNotification(), SwitchType.Notification);
        initItem(itemSound, SettingItemPosition.First, R.string.notification_sound, hxModel.getSettingMsgSound(), SwitchType.Sound);
        initItem(itemVibration, SettingItemPosition.Last, R.string.notification_vibration, hxModel.getSettingMsgVibrate(), SwitchType.Vibration);
        // The handset switch shows the opposite of the speaker setting: checked means voice plays
        // through the handset, so the speaker setting is false.
        initItem(itemHandset, SettingItemPosition.Single, R.string.play_voice_by_handset, !hxModel.getSettingMsgSpeaker(), SwitchType.Handset);
        ((TextView)findViewById(R.id.title)).setText(R.string.notification_setting);
        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        CommonUtil.resetTopViewHeight(this, findViewById(R.id.titleBar));
        // Sound and vibration only matter when notifications are on, so both rows start hidden if
        // they are off. The vibration row copies the sound row's visibility.
        if (!hxModel.getSettingMsgNotification()) {
        	itemSound.setVisibility(View.GONE);
        	itemVibration.setVisibility(itemSound.getVisibility());
		}
    }
    
    @SuppressLint("InflateParams")
	private void initItem(SettingItemLayout settingItem, SettingItemPosition position, int labelResId, boolean checked, Object tag) {
        View privateView = getLayoutInflater().inflate(R.layout.switch_setting_item, null);
        SwitchButton switchButton = (SwitchButton)privateView.findViewById(R.id.switchButton);
        switchButton.setTag(tag);
        switchButton.setChecked(checked);
        switchButton.setOnCheckedChangeListener(this);
        settingItem.init(labelResId, privateView);
        settingItem.setPosition(position);
    }
    
    public void onBackClick(View v) {
    	onBackPressed();
    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Object tag = buttonView.getTag();
		// Events from views without a SwitchType tag are ignored and leave the options untouched.
		if (tag instanceof SwitchType) {
			switch ((SwitchType)tag) {
				case Notification:
					hxModel.setSettingMsgNotification(isChecked);
			        chatOptions.setNotificationEnable(isChecked);
		        	// Turning notifications off hides the sound and vibration rows; turning them
		        	// back on shows both.
		        	itemSound.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		        	itemVibration.setVisibility(itemSound.getVisibility());
					break;
				case Sound:
					hxModel.setSettingMsgSound(isChecked);
			        chatOptions.setNoticeBySound(isChecked);
					break;
				case Vibration:
					hxModel.setSettingMsgVibrate(isChecked);
			        chatOptions.setNoticedByVibrate(isChecked);
					break;
				case Handset:
					// Checked means handset playback, so the speaker flag is stored inverted in
					// both the model and the options.
					hxModel.setSettingMsgSpeaker(!isChecked);
			        chatOptions.setUseSpeaker(!isChecked);
					break;
			}
	        EMChatManager.getInstance().setChatOptions(chatOptions);
		}
	}
}
