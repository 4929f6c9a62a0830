/*
 * Connects the chat library to this app by supplying its activity, dialog, adapter and icon
 * classes, resolving chat users from app users, and reacting to command messages.
 * onCmdMessageReceive parses a message's JSON "content" attribute into a Notification, raises the
 * unread count, broadcasts it and posts a status-bar entry through showInNotificationBar. That
 * entry takes its text from getNotificationDesc and its tap target from
 * getNotificationClickIntent. System messages about dream groups also trigger a broadcast of the
 * group, built locally or fetched from the server by loadDreamGroupAndSendMessage.
 */
package me.tenyears.futureline.utils;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.easemob.chat.EMMessage;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.tenyears.chat.ChatBridge;
import me.tenyears.chat.activity.ImageGridActivity;
import me.tenyears.chat.activity.RecorderVideoActivity;
import me.tenyears.chat.activity.ShowBigImage;
import me.tenyears.chat.activity.ShowVideoActivity;
import me.tenyears.chat.adapter.MessageAdapter;
import me.tenyears.chat.applib.controller.HXSDKHelper;
import me.tenyears.chat.domain.ChatUser;
import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiAction.OnSuccessListener;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.futureline.ContactDetailActivity;
import me.tenyears.futureline.HXChatActivity;
import me.tenyears.futureline.HXImageGridActivity;
import me.tenyears.futureline.HXRecorderVideoActivity;
import me.tenyears.futureline.HXShowBigImageActivity;
import me.tenyears.futureline.HXShowVideoActivity;
import me.tenyears.futureline.PersonalActivity;
import me.tenyears.futureline.R;
import me.tenyears.futureline.TenYearsApplication;
import me.tenyears.futureline.adapters.HXMessageAdapter;
import me.tenyears.futureline.beans.DreamGroup;
import me.tenyears.futureline.beans.Notification;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.consts.TenYearsConst.BroadcastAction;
import me.tenyears.futureline.dialogs.ChatAlertDialog;
import me.tenyears.futureline.dialogs.ChatContextMenu;

public class ChatBridgeImpl implements ChatBridge{

	/**
	 * Maps each chat-library activity class to the app subclass that replaces it; filled once in
	 * the static block and only read afterwards.
	 */
	private static final Map<Class<?>, Class<?>> extendedActivityMap = new HashMap<>();
	static {
		extendedActivityMap.put(ShowBigImage.class, HXShowBigImageActivity.class);
		extendedActivityMap.put(ImageGridActivity.class, HXImageGridActivity.class);
		extendedActivityMap.put(ShowVideoActivity.class, HXShowVideoActivity.class);
		extendedActivityMap.put(RecorderVideoActivity.class, HXRecorderVideoActivity.class);
	}
	
	@Override
	public Intent getLauncherIntent() {
		return TenYearsUtil.getLauncherIntent();
	}

	@Override
	public Class<?> getChatContextMenuClass() {
		return ChatContextMenu.class;
	}
	
	@Override
	public Class<?> getAlertDialogClass() {
		return ChatAlertDialog.class;
	}
	
	@Override
	public Class<?> getChatActivityClass() {
		return HXChatActivity.class;
	}

	@Override
	public Class<?> getExtendedActivityClass(Class<?> baseClass) {
		// HashMap.get returns null for any base class that is not registered in the static block.
		return extendedActivityMap.get(baseClass);
	}

	@Override
	public MessageAdapter createMessageAdapter(Context context, String userId, 
			int chatType, ChatUser user, ChatUser toChatUser, List<ChatUser> groupUsers) {
		return new HXMessageAdapter(context, userId, chatType, user, toChatUser, groupUsers);
	}
	
	@Override
	public ChatUser getChatUser(Context context, String userName) {
		// A null userName means the signed-in user; otherwise the lookup is by a one-element list
		// of chat usernames. The first match is used, and the result is null when nothing is
		// found.
		ChatUser user = null;
		User talkUser = null;
		//获取当前用户
		if(userName == null) {
			talkUser = RuntimeInfo.getCurrentUser(context);
		} else {
			List<String> hxUsernames = new ArrayList<String>();
			hxUsernames.add(userName);
			
			List<User> users = RuntimeInfo.getUsersByHxUsernames(context, hxUsernames, null);
			
			if(users != null && !users.isEmpty()) {
				talkUser = users.get(0);
			}
		}
		
		if(talkUser != null) {
			user = TenYearsUtil.createChatUser(talkUser);
		}
		return user;
	}

	@Override
	public int getNotificationSmallIcon() {
		return R.drawable.logo;
	}
	
	@Override
	public void onUserAvatarClicked(Activity context, int userId) {
		PersonalActivity.startActivity(context, userId);
	}
	
	//cmd消息接受到后需要做的事情
	@Override
	public void onCmdMessageReceive(EMMessage message) {
		// Catching Throwable means a malformed JSON payload, a missing attribute or a failure
		// while posting the notification is only printed and never reaches the chat SDK caller.
		try {
			Context appContext = TenYearsApplication.getApplication();
			String jsonStr = message.getStringAttribute("content");
			Notification notification = JSON.parseObject(jsonStr, Notification.class);
			if(notification != null) {
				// Notification type 4 marks system messages; the item type then selects the
				// dream-group case below.
				boolean isSysMessage = (notification.getNotificationType() == 4);
				Notification.Item item = notification.getItem();
				// Every notification is counted, broadcast and shown except a system message whose
				// item type is 23. For example, type 4 with item type 23 skips straight to the
				// group refresh, while type 4 with a null item is still shown.
				if(!isSysMessage || item == null || item.getType() != 23) {
					RuntimeInfo.updateNotificationCount(appContext, 1);
					
					Intent intent = new Intent(BroadcastAction.NotificationReceived.name());
					intent.putExtra("notification", notification);
					// The sending context's class name goes with each broadcast as
					// "broadcast_source".
					intent.putExtra("broadcast_source", appContext.getClass().getName());
					appContext.sendBroadcast(intent);
					
					showInNotificationBar(appContext, message, notification);
				}
				
				// This check runs independently of the one above, so an agreed type 21 system
				// message is both shown in the notification bar and followed by a group reload.
				if(isSysMessage && item != null) {
					switch (item.getType()) {
					case 21:
						//梦想小组状态更新(同意/拒绝)   //重新从服务器中获取
						if(item.isAgreed())
							loadDreamGroupAndSendMessage(item.getId(), BroadcastAction.DreamGroupJoined);
						break;
					case 22:
						//梦想小组解散
						DreamGroup dreamGroup = new DreamGroup();
						dreamGroup.setId(item.getId());
						dreamGroup.setTitle(item.getTitle());
						dreamGroup.setUser(notification.getUser());
						//发送广播  
						 Intent intent = new Intent(BroadcastAction.DreamGroupDeleted.name());
						intent.putExtra("dream_group", dreamGroup);
						intent.putExtra("broadcast_source", appContext.getClass().getName());
						appContext.sendBroadcast(intent);
						
						break;
					case 23:
						//梦想小组动态
						loadDreamGroupAndSendMessage(item.getId(), BroadcastAction.DreamGroupUpdated);
		
						break;

					default:
						break;
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Fetches a group's detail asynchronously using the stored token and the group id. Only the
	 * success listener broadcasts the group under the given action name, and error display is
	 * turned off, so a failed request produces no broadcast and no message to the user.
	 */
	private void loadDreamGroupAndSendMessage(int dreamGroupId, final BroadcastAction broadcastAction) {
		final Context appContext = TenYearsApplication.getApplication();
		ActionProperty actionProperty = new ActionProperty(appContext, R.xml.action_dream_group_detail);
		actionProperty.fillArgumentValues(RuntimeInfo.getToken(appContext), String.valueOf(dreamGroupId));
		ApiAction<DreamGroup> action = new ApiAction<DreamGroup>(appContext, actionProperty, 
				new OnSuccessListener<DreamGroup>() {
					@Override
					public void onSuccess(ApiAction<DreamGroup> action, ApiResponse<DreamGroup> apiResponse) {
						DreamGroup dreamGroup = apiResponse.getData();
						
						Intent intent = new Intent(broadcastAction.name());
						intent.putExtra("dream_group", dreamGroup);
						intent.putExtra("broadcast_source", appContext.getClass().getName());
						appContext.sendBroadcast(intent);
					}
				}, null);
		action.setShowErrorInfo(false);
		
		// The anonymous TypeReference keeps the generic type ApiResponse<DreamGroup> so fastjson
		// can deserialize the nested data field.
		action.execute(new TypeReference<ApiResponse<DreamGroup>>(){});
	}
	
	
	//显示在通知栏
	private void showInNotificationBar(Context context, EMMessage message, Notification notification) throws Exception {
		ApplicationInfo appInfo = context.getApplicationInfo();
		String appName = String.valueOf(context.getPackageManager().getApplicationLabel(appInfo));
		
		boolean isAppRunningForeground = CommonUtil.isAppRunningForeground(context);  
		
		Intent msgIntent = getNotificationClickIntent(context, isAppRunningForeground, notification); 
		
		// Both the notification id and the PendingIntent request code depend on the foreground
		// state: 1001 in the foreground and 1000 in the background. With FLAG_UPDATE_CURRENT, a
		// later notification in the same state replaces the earlier intent's extras instead of
		// creating a second one.
		int notifyID = 1001;
		if(!isAppRunningForeground) {
			notifyID = 1000;
		}
		PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyID,
				msgIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		//注意notifyID与获取的PendingIntent的requestCode是对应的
		
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(appInfo.icon);
		builder.setWhen(System.currentTimeMillis());
		builder.setAutoCancel(true);
		builder.setContentTitle(appName);
		builder.setContentText(getNotificationDesc(context, notification));
		builder.setContentIntent(pendingIntent);
		android.app.Notification nt = builder.build();
		
		// The notification is posted before the tone plays. When the app is in the foreground it
		// is cancelled straight after, so the user gets only the vibration and sound, with no
		// entry left in the bar.
		notificationManager.notify(notifyID, nt);
		HXSDKHelper.getInstance().getNotifier().viberateAndPlayTone(message);
		
		if(isAppRunningForeground) {
			notificationManager.cancel(notifyID);
		}
		
	}
	
	//获取通知栏显示内容
	private CharSequence getNotificationDesc(Context context, Notification notification) {
		//Notification用户
		User user = notification.getUser();
		//内容
		Notification.Item item = notification.getItem();
		// Types 1 and 2 give the HTML-escaped username followed by grey action text. Type 3
		// describes a follow, and type 4 is described by its item type. Any other type, or an
		// unmatched item type, falls back to the system-message string at the end.
		int notificationType = notification.getNotificationType();
		CharSequence strValue = null;
		switch (notificationType) {
		case 1:
		case 2:
			String format = null;	
			
			if(notificationType == 2) {
				//回复我的回复/评论
				if(notification.isReplyForComment()) { //是否为回复我的评论
					strValue = ResourceUtil.getString(context, R.string.reply_your_comment); //回复了你的评论
				} else {
					format = ResourceUtil.getString(context, R.string.reply_your_format); //回复了你的{0}
				}
			} else {
				//赞了我的梦想/计划
				format = ResourceUtil.getString(context, R.string.admire_your_format); //赞了你的{0}
			}
			
			// A reply to a comment sets strValue directly and leaves format null. Otherwise the
			// format's {0} is filled with the name of the item's content type, as in a like whose
			// admire format "赞了你的{0}" receives that name.
			if(strValue == null && format != null) {
				strValue = MessageFormat.format(format, TenYearsUtil.getContentTypeName(context, item.getType()));
			}
			
			// Only the username is HTML-escaped; strValue is inserted as markup inside the grey
			// font tag.
			strValue = Html.fromHtml(TextUtils.htmlEncode(user.getUsername()) + "<font color='#999999'>"+ strValue + "</font>");
			break;
		case 3:
			// Item type 5 uses the followed-your-dream format; any other item, or no item, uses
			// the plain followed-you format.
			if(item != null && item.getType() == 5) {
				format = ResourceUtil.getString(context, R.string.followed_your_dream_format); //"关注了【{0}】的梦想"
				strValue = Html.fromHtml(MessageFormat.format(format, TextUtils.htmlEncode(user.getUsername())));
				
			} else{
				format = ResourceUtil.getString(context, R.string.followed_you_format); //"关注了你"
				strValue = Html.fromHtml(MessageFormat.format(format, TextUtils.htmlEncode(user.getUsername())));
			}
			break;
		case 4:
			//系统消息
			switch (item.getType()) {
			case 20:
			case 21:
				//梦想小组申请/确认加入梦想小组
				if(item.getType() == 20) {
					format = ResourceUtil.getString(context, R.string.dream_group_apply_format);
				} else {
					format = ResourceUtil.getString(context, 
							item.isAgreed() ? R.string.dream_group_agreed_format : R.string.dream_group_refused_format);
				}
				// Both the username and the group title are HTML-escaped before being placed into
				// {0} and {1}.
				strValue = Html.fromHtml(MessageFormat.format(format, TextUtils.htmlEncode(user.getUsername()), TextUtils.htmlEncode(item.getTitle())));
				
				break;
			case 22: 
				//梦想小组被解散了
				format = ResourceUtil.getString(context, R.string.dream_group_dismissed_format);
				strValue = Html.fromHtml(MessageFormat.format(format, TextUtils.htmlEncode(item.getTitle())));
				
				break;
				
			case 1:
			case 100:
			case 101:
				//梦想到期提醒，计划到期提醒
				if(item.getType() == 101) {
					format = ResourceUtil.getString(context, R.string.plan_expired_format);
				} else {
					format = ResourceUtil.getString(context, R.string.dream_expired_format);
					
				}
				strValue = Html.fromHtml(MessageFormat.format(format, TextUtils.htmlEncode(item.getText())));
				
				break;
			case 102:
				// Item type 102 renders the item text as HTML without escaping it.
				strValue = Html.fromHtml(item.getText());
				break;
			}
			break;
		}
		
		if(strValue == null) {
			strValue = ResourceUtil.getString(context, R.string.system_message);
		}
		return strValue;
	}
	
	//获取通知栏点击时跳转到哪个页面。 ContactDetailActivity   程序在后台时，直接跳转到notification页面
	private Intent getNotificationClickIntent(Context context,
			boolean isAppRunningForeground, Notification notification){
		//获取点击后，跳转页面对应的Intent
		Intent intent = null;
		// In the foreground, a tap opens ContactDetailActivity with a localized title and the raw
		// type; a type outside 1 to 4 leaves the title empty. FLAG_ACTIVITY_NEW_TASK is needed
		// because the intent is started from the application context, not from an activity.
		if (isAppRunningForeground) {
			int notificationType = notification.getNotificationType();
			String title = "";
			switch (notificationType) {
			case 1:
				title = ResourceUtil.getString(context, R.string.admire);
				break;
			case 2:
				title = ResourceUtil.getString(context, R.string.reply);
				break;
			case 3:
				title = ResourceUtil.getString(context, R.string.follow);
				break;
			case 4:
				title = ResourceUtil.getString(context, R.string.system_message);
				break;

			}
			intent = new Intent(context, ContactDetailActivity.class);
			intent.putExtra("title", title);
			intent.putExtra("type", notificationType);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		} else {
			// In the background, a tap opens the launcher intent with notification_type set to
			// "system_message" for every notification type.
			intent = TenYearsUtil.getLauncherIntent();
			intent.putExtra("notification_type", "system_message");
		}
		return intent;
	}

}
