/*
 * Keeps the signed-in session's login account, user profile, user account and channel list in
 * static fields, backed by JSON copies in the "runtime_values" preferences file. Each getter
 * returns the cached object, rebuilds it from preferences when the field is null, and otherwise
 * leaves it null. The callback overloads add a server request through ApiAction when nothing is
 * cached or a refresh is asked for, then store the reply before handing it to the caller. Other
 * helpers persist login history, notification counts, hint texts and a push id in separate
 * preference files. They also read an install channel name from an entry inside the package
 * archive.
 */
package me.tenyears.futureline.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.onlineconfig.OnlineConfigAgent;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import me.tenyears.chat.ChatManager;
import me.tenyears.common.properties.BooleanProperty;
import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiAction.OnFailListener;
import me.tenyears.common.request.ApiAction.OnSuccessListener;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.ActivityMap;
import me.tenyears.futureline.MainActivity;
import me.tenyears.futureline.R;
import me.tenyears.futureline.TenYearsApplication;
import me.tenyears.futureline.beans.Channel;
import me.tenyears.futureline.beans.ChannelAd;
import me.tenyears.futureline.beans.LoginAccount;
import me.tenyears.futureline.beans.NotificationNum;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.beans.UserAccount;

public class RuntimeInfo {
	/**
	 * Cached login account, mirrored under the LoginAccount simple name in "runtime_values"; null
	 * means not loaded yet or logged out.
	 */
	private static LoginAccount loginAccount;
	/**
	 * Cached profile of the signed-in user; updateUser merges into this same instance, so
	 * references held elsewhere see later updates.
	 */
	private static User currentUser;
	/**
	 * Cached account details, persisted by updateAccount and rebuilt lazily by the private
	 * getAccount.
	 */
	private static UserAccount account;
	/**
	 * Channels keyed by id in insertion order, so callers get them back in the order the server
	 * listed them.
	 */
	private static Map<Integer, Channel> channelMap;

	/**
	 * Receives the user from the user-info request, or the cached user when no request was needed.
	 */
	public static interface UserGotCallback{
		public void callback(User user);
	}

	/**
	 * Receives the users found by getUsersByHxUsernames; an empty list is passed when the request
	 * fails or comes back empty.
	 */
	public static interface UserListGotCallback{
		public void callback(List<User> userList);
	}

	public static interface ChannelsGotCallback{
		public void callback(List<Channel> channelList);
	}

	public static interface AccountGotCallback{
		public void callback(UserAccount account);
	}

	public static interface NotificationNumGotCallback{
		public void callback(NotificationNum notification);
	}
	
	/**
	 * Wipes the whole "runtime_values" file with a synchronous commit and drops all four caches,
	 * so the next getter call finds nothing to reload.
	 */
	public static void clearRuntimeValues(Context context){
		SharedPreferences sharedPreferences = context.getSharedPreferences("runtime_values", Context.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		editor.clear();
		editor.commit();
		loginAccount = null;
		currentUser = null;
		account = null;
		channelMap = null;
	}
	
	/**
	 * Lazy load: a stored JSON that fails to parse is ignored and null is returned, and the next
	 * call tries to parse it again.
	 */
	public static LoginAccount getLoginAccount(Context context){
		if(loginAccount == null){
			SharedPreferences sharedPreferences = context.getSharedPreferences("runtime_values", Context.MODE_PRIVATE);
			String key = LoginAccount.class.getSimpleName();
			String json = sharedPreferences.getString(key, null);
			
			if(json != null && !json.isEmpty()){
				try{
					loginAccount = JSON.parseObject(json, LoginAccount.class);
				}catch(Throwable t){}
			}
		}		
		
		return loginAccount;
	}
	
	/**
	 * Updates memory and storage together; passing null removes the stored entry, which is how
	 * logout clears the session token.
	 */
	public static void setLoginAccount(Context context, LoginAccount account){
		loginAccount = account;
		SharedPreferences sharedPreferences = context.getSharedPreferences("runtime_values", Context.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		String key = LoginAccount.class.getSimpleName();
		
		if(account == null){
			editor.remove(key);
		}
		else{
			String json = JSON.toJSONString(account);
			editor.putString(key, json);
		}
		editor.apply();
	}

	/**
	 * Returns null when nobody is logged in; the request helpers below use this null to skip their
	 * network calls.
	 */
	public static String getToken(Context context) {
		LoginAccount account = getLoginAccount(context);
		return (account == null) ? null : account.getToken();
	}

	/**
	 * The incoming user is serialised as received, while an existing cached instance is updated in
	 * place through copyPropertiesFrom instead of being replaced.
	 */
	public static void updateUser(Context context, User user){
		SharedPreferences sharedPreferences = context.getSharedPreferences("runtime_values", Context.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		String key = User.class.getSimpleName();
		
		if(user != null){
			if (currentUser == null){
				currentUser = user;
			}
			else{
				currentUser.copyPropertiesFrom(user);
			}
			
			String json = JSON.toJSONString(user);
			editor.putString(key, json);
		}
		else{
			currentUser = null;
			editor.remove(key);
		}		
		editor.apply();
	}
	
	/**
	 * A null context falls back to the application object, so this can be called from places that
	 * have no context.
	 */
	public static User getCurrentUser(Context context){
		if(currentUser == null){
			if(context == null){
				context = TenYearsApplication.getApplication();
			}
			
			SharedPreferences sharedPreferences = context.getSharedPreferences("runtime_values", Context.MODE_PRIVATE);
			String key = User.class.getSimpleName();
			String json = sharedPreferences.getString(key, null);
			if(json != null && !json.isEmpty()){
				try{
					currentUser = JSON.parseObject(json, User.class);
				}catch(Throwable t){}
			}
		}
		
		return currentUser;
	}
	
	/**
	 * Does nothing, and never calls the callback, when there is no token. It fetches user "0" only
	 * when no user is cached or refresh is true, and otherwise answers at once from the cache.
	 */
	public static void getCurrentUser(final Context context, final UserGotCallback callback, boolean refresh){
		String token = getToken(context);
		if(token == null){
			return;
		}
		
		User user = getCurrentUser(context);
		if(user == null || refresh){
			OnSuccessListener<User> successListener = new OnSuccessListener<User>(){
				@Override
				public void onSuccess(ApiAction<User> action,
						ApiResponse<User> response) {
					// Storing first means the callback receives the merged cached instance rather
					// than the raw response object.
					updateUser(context, response.getData());
					if (callback != null) {
						callback.callback(currentUser);
					}
				}						
			};
								
			ActionProperty property = new ActionProperty(context, R.xml.action_user_info);
			property.fillArgumentValues(getToken(context), "0");
								
			ApiAction<User> action = new ApiAction<User>(context, property, successListener, null);
			action.setShowErrorInfo(false);
			action.execute(new TypeReference<ApiResponse<User>>(){});
		}
		else if (callback != null) {
			callback.callback(user);
		}
	}
	
	/**
	 * Always asks the server, with no caching. The reply goes only to the callback and never into
	 * currentUser, so looking up another user leaves the session untouched.
	 */
	public static void getUser(final Context context, final UserGotCallback callback, int userId){					
		OnSuccessListener<User> successListener = new OnSuccessListener<User>(){
			@Override
			public void onSuccess(ApiAction<User> action,
					ApiResponse<User> response) {					
				if (callback != null) {
					callback.callback(response.getData());
				}
			}						
		};
							
		ActionProperty property = new ActionProperty(context, R.xml.action_user_info);
		property.fillArgumentValues(getToken(context), String.valueOf(userId));
							
		ApiAction<User> action = new ApiAction<User>(context, property, successListener, null);
		action.setShowErrorInfo(false);
		action.execute(new TypeReference<ApiResponse<User>>(){});
	}
	
	/**
	 * Same store-or-remove pattern as setLoginAccount; a null value clears both the field and the
	 * stored JSON.
	 */
	private static void updateAccount(Context context, UserAccount value){
		account = value;
		SharedPreferences sharedPreferences = context.getSharedPreferences("runtime_values", Context.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		String key = UserAccount.class.getSimpleName();
		
		if(account == null){
			editor.remove(key);
		}
		else{
			String json = JSON.toJSONString(account);
			editor.putString(key, json);
		}
		editor.apply();
	}
	
	/**
	 * Returns the mobile number, or the email when the mobile is null or empty; e.g. mobile "" and
	 * email "a@b" give "a@b". Returns null when no account is cached or stored.
	 */
	public static String getAccountKey(Context context){
		String accountKey = null;
		
		UserAccount account = getAccount(context);
		if(account != null){
			accountKey = account.getMobile();
			if(accountKey == null || accountKey.isEmpty()){
				accountKey = account.getEmail();
			}
		}
		
		return accountKey;		
	}
	
	/**
	 * Cache-only lookup with no network call; the public overload below adds the server fallback.
	 */
	private static UserAccount getAccount(Context context){
		if(account == null){
			SharedPreferences sharedPreferences = context.getSharedPreferences("runtime_values", Context.MODE_PRIVATE);
			String key = UserAccount.class.getSimpleName();
			String json = sharedPreferences.getString(key, null);
			if (json != null && !json.isEmpty()) {
				try{
				account = JSON.parseObject(json, UserAccount.class);
				}catch(Throwable t){}
			}
		}
		return account;
	}
	
	/**
	 * Follows the same token, cache and refresh rules as the user overload, but the callback
	 * receives the response object itself rather than the cached field.
	 */
	public static void getAccount(final Context context, final AccountGotCallback callback, boolean refresh){
		String token = getToken(context);
		if(token == null){
			return;
		}
		
		UserAccount userAccount = getAccount(context);
		if(userAccount == null || refresh){
			OnSuccessListener<UserAccount> successListener = new OnSuccessListener<UserAccount>(){
				@Override
				public void onSuccess(ApiAction<UserAccount> action,
						ApiResponse<UserAccount> response) {
					
					UserAccount userAccount = response.getData();
					updateAccount(context, userAccount);
					
					if (callback != null) {
						callback.callback(userAccount);
					}				
				}						
			};
								
			ActionProperty property = new ActionProperty(context, R.xml.action_user_account);
			property.fillArgumentValues(getToken(context));
								
			ApiAction<UserAccount> action = new ApiAction<UserAccount>(context, property, successListener, null);
			action.setShowErrorInfo(false);
			action.execute(new TypeReference<ApiResponse<UserAccount>>(){});
		}
		else if (callback != null) {
			callback.callback(userAccount);
		}
	}
	
	/**
	 * With a callback it returns null at once and reports through the callback. Without one it
	 * blocks the calling thread until a listener sets done. It then returns the users on success,
	 * or null on failure or empty data.
	 */
	public static List<User> getUsersByHxUsernames(final Context context,				
			List<String> usernames, final UserListGotCallback callback){		
		List<User> result = null;
		
		if(usernames == null || usernames.isEmpty()){
			return result;
		}
		
		// Shared by the listeners and the waiting caller: done ends the wait loop, and needReturn
		// marks that result2 holds real data.
		final Object lock = new Object();
		result = new ArrayList<User>();
		final List<User> result2 = result;
		final BooleanProperty needReturn = new BooleanProperty();
		final BooleanProperty done = new BooleanProperty();
		OnSuccessListener<List<User>> successListener = new OnSuccessListener<List<User>>(){
			@Override
			public void onSuccess(ApiAction<List<User>> action,
					ApiResponse<List<User>> response) {
				
				List<User> userList = response.getData();
				
				// Only the blocking mode fills result2; it sets the flags before notifying so the
				// waiter's loop sees done as true when it wakes.
				if (callback == null) {					
					result2.addAll(userList);
					needReturn.setValue(true);
					done.setValue(true);
					synchronized (lock) {
						try {
							Thread.sleep(50);
							lock.notifyAll();
						} catch (Exception ex) {							
						}
					}
				} else{
					callback.callback(userList);
				}				
			}						
		};
		
		// An empty reply is treated exactly like a failure, so both finish the wait or deliver an
		// empty list.
		OnFailListener<List<User>> failListener = new OnFailListener<List<User>>(){
			@Override
			public void onEmpty(ApiAction<List<User>> action) {
				onFail(action);
			}

			@Override
			public void onFail(ApiAction<List<User>> action) {
				if (callback == null) {
					done.setValue(true);
					synchronized (lock) {
						try {							
							Thread.sleep(50);
							lock.notifyAll();
						} catch (Exception ex) {
						}
					}
				} else {
					callback.callback(new ArrayList<User>());
				}
			}
		};		
							
		ActionProperty property = new ActionProperty(context, R.xml.action_user_by_hx);
		// List.toString gives "[a, b]"; stripping brackets and spaces turns it into "a,b". Spaces
		// inside a name are removed too.
		String names = usernames.toString().replaceAll("\\[|\\]| ", "");
		property.fillArgumentValues(names);
							
		ApiAction<List<User>> action = new ApiAction<List<User>>(context, property, successListener, failListener);
		action.setShowErrorInfo(false);
		action.execute(new TypeReference<ApiResponse<List<User>>>(){});
		
		// Without a callback, block until one of the listeners wakes us up
		if (callback == null) {
			synchronized (lock) {
				try {
					while (!done.getValue()) {
						lock.wait();
					}
				} catch (Exception ex) {
				}
			}
		}
		
		// needReturn is set only by the success path, so a failure or an empty reply makes the
		// blocking call return null rather than an empty list.
		if(!needReturn.getValue()){
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Rebuilds the map from scratch, so channels missing from the new list disappear. With
	 * duplicate ids the later channel wins but keeps the first one's position.
	 */
	private static void updateChannels(Context context, List<Channel> channels){
		if(channelMap == null){
			channelMap = new LinkedHashMap<Integer, Channel>();
		}
		else{
			channelMap.clear();
		}
		
		if(channels != null){
			for(Channel channel : channels){					
				channelMap.put(channel.getId(), channel);
			}
		}
				
		SharedPreferences sharedPreferences = context.getSharedPreferences("runtime_values", Context.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		String key = Channel.class.getSimpleName();
		
		if(channels == null){
			editor.remove(key);
		}
		else{
			String json = JSON.toJSONString(channels);
			editor.putString(key, json);
		}
		editor.apply();
	}
	
	/**
	 * Reloads from preferences when the map is null or empty. Bad JSON is swallowed and leaves the
	 * map as it was, possibly null.
	 */
	private static Map<Integer, Channel> getChannels(Context context){
		if(channelMap == null || channelMap.isEmpty()){
			SharedPreferences sharedPreferences = context.getSharedPreferences("runtime_values", Context.MODE_PRIVATE);
			String key = Channel.class.getSimpleName();
			String json = sharedPreferences.getString(key, null);
			
			if(json != null && !json.isEmpty()){
				try{
					List<Channel> channels = JSON.parseArray(json, Channel.class);
					if(channelMap == null){
						channelMap = new LinkedHashMap<Integer, Channel>();
					}
					else{
						channelMap.clear();
					}
					
					for(Channel channel : channels){					
						channelMap.put(channel.getId(), channel);
					}				
				}catch(Throwable t){}
			}
		}
		
		return channelMap;		
	}
	
	/**
	 * Merges ad settings from the online config "channel_ad" JSON into the given channels,
	 * matching each ChannelAd channelName to a Channel title. Parse errors or a missing parameter
	 * leave the channels unchanged.
	 */
	private static void loadChannelsAd(Context context, List<Channel> channels){
		try{
			if(channels == null || channels.isEmpty()){
				return;
			}
			
			OnlineConfigAgent onlineConfigAgent = OnlineConfigAgent.getInstance();
			String json = onlineConfigAgent.getConfigParams(context, "channel_ad");
			
			List<ChannelAd> channelAds = JSON.parseArray(json, ChannelAd.class);			
			if(channelAds == null || channelAds.isEmpty()){				
				return;
			}
			
			Map<String, ChannelAd> channelAdMap = new HashMap<String, ChannelAd>();
			// When two ads share a channel name, the later entry replaces the earlier one in the
			// map.
			for(ChannelAd channelAd : channelAds){
				channelAdMap.put(channelAd.getChannelName(), channelAd);				
			}
			
			for(Channel channel : channels){
				ChannelAd channelAd = channelAdMap.get(channel.getTitle());
				if(channelAd != null){
					channel.setAdImage("http://images.example/" + channelAd.getAdImage());
					channel.setAdBanner("http://images.example/" + channelAd.getAdBanner());
					channel.setShowTitle(channelAd.isShowTitle());
				}
			}
		}
		catch(Throwable t){
			t.printStackTrace();
		}
	}
	
	/**
	 * Serves cached or stored channels without a request. Only when neither has any entries does
	 * it call the server, then decorates and stores the result.
	 */
	public static void getChannels(final Context context, final ChannelsGotCallback callback){		
		Map<Integer, Channel> channelMap = getChannels(context);
		if(channelMap != null && !channelMap.isEmpty()){
			if(callback != null){						
				callback.callback(new ArrayList<Channel>(channelMap.values()));
			}
			return;
		}
		
		OnSuccessListener<List<Channel>> successListener = new OnSuccessListener<List<Channel>>(){
			@Override
			public void onSuccess(ApiAction<List<Channel>> action,
					ApiResponse<List<Channel>> response) {
				
				List<Channel> channels = response.getData();
				
				// Ad fields must be set before updateChannels serialises the list, so that they
				// are persisted with it and survive a later load from preferences.
				loadChannelsAd(context, channels);
				
				updateChannels(context, channels);
				
				if (callback != null) {
					callback.callback(channels);
				}				
			}						
		};
							
		ActionProperty property = new ActionProperty(context, R.xml.action_channels);
		property.fillArgumentValues(getToken(context));
							
		ApiAction<List<Channel>> action = new ApiAction<List<Channel>>(context, property, successListener, null);
		action.setShowErrorInfo(false);
		action.execute(new TypeReference<ApiResponse<List<Channel>>>(){});
	}
	
	/**
	 * Returns null for an unknown id or when no channels are available; it never triggers a
	 * network load.
	 */
	public static String getChannelName(Context context, int channelId){
		String result = null;
				
		Map<Integer, Channel> channelMap = getChannels(context);
		if(channelMap != null && channelMap.containsKey(channelId)){
			result = channelMap.get(channelId).getTitle();
		}
				
		return result;
	} 
	
	/**
	 * Treats count as a change to the stored total and clamps at zero. For example, stored 3 plus
	 * -5 gives 0.
	 */
	public static void updateNotificationCount(Context context, int count){
		count += getNotificationCount(context);
		count = Math.max(0, count);
		
		Activity mainActivity = ActivityMap.getInstance().getActivity(MainActivity.class.getName());
		
		// Uses a synchronous commit so the stored value is already written when the main activity
		// redraws its mark from it.
		updatePreferenceValue(context, "default_pref", "notification_count", String.valueOf(count), false);
		
		if(mainActivity != null){
			((MainActivity)mainActivity).refreshNotificationMark();
		}		
	}

	/**
	 * Missing or unparsable values count as 0, and a stored negative number is clamped to 0.
	 */
	public static int getNotificationCount(Context context){
		int result = 0;
	    String count = getPreferenceValue(context, "default_pref", "notification_count");
	    
	    if(count != null){
	    	try{
	    		result = Integer.parseInt(count);
	    	}
	    	catch(Throwable t){}
	    }
	    
	    return Math.max(0, result);
	}
	
	/**
	 * Replaces the stored count with the server's count: first reset it to zero, then add the new
	 * value when it is positive.
	 */
	public static void loadNotificationCount(final Context context, final NotificationNumGotCallback callback){
		ActionProperty property = new ActionProperty(context, R.xml.action_notification_num);
		property.fillArgumentValues(getToken(context));
		
		ApiAction<NotificationNum> action = new ApiAction<NotificationNum>(context, property, new OnSuccessListener<NotificationNum>(){

			@Override
			public void onSuccess(
					ApiAction<NotificationNum> action,
					ApiResponse<NotificationNum> response) {
										
				NotificationNum result = response.getData();
				// Adding MIN_VALUE to any stored count from 0 to MAX_VALUE yields a negative
				// number with no overflow (e.g. MIN_VALUE + 7), which the clamp turns into 0.
				updateNotificationCount(context, Integer.MIN_VALUE);
				
				int count = result.count();
				if(count > 0){
					updateNotificationCount(context, count);
				}
				
				if(callback != null){
					callback.callback(response.getData());
				}
			}
			
		}, null);
		action.setShowErrorInfo(false);
		action.execute(new TypeReference<ApiResponse<NotificationNum>>(){});
	}
	
	/**
	 * A null or empty value removes the key instead of storing "". isApply chooses an asynchronous
	 * apply or a blocking commit.
	 */
	public static void updatePreferenceValue(Context context, String name, String key, String value, boolean isApply){
	    SharedPreferences sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	    Editor editor = sharedPreferences.edit();
	    
	    if(value == null || value.isEmpty()){
	    	editor.remove(key);
	    }
	    else{
	    	editor.putString(key, value);
	    }
	    
	    if(isApply){
	    	editor.apply();
	    }	    
	    else{
	    	editor.commit();
	    }
	}
	
	public static String getPreferenceValue(Context context, String name, String key){
		SharedPreferences sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	    String value = sharedPreferences.getString(key, null);
	    return value;
	}
	
	/**
	 * Copies three online-config hint parameters into "pref_hint_text"; a parameter that comes
	 * back empty removes its stored hint.
	 */
	public static void loadOnlineHintText(Context context){
		OnlineConfigAgent onlineConfigAgent = OnlineConfigAgent.getInstance();
		String hint_text_mood = onlineConfigAgent.getConfigParams(context, "hint_text_mood");
		String hint_text_plan = onlineConfigAgent.getConfigParams(context, "hint_text_plan");
		String hint_text_article = onlineConfigAgent.getConfigParams(context, "hint_text_article");
		
		updatePreferenceValue(context, "pref_hint_text", "hint_text_mood", hint_text_mood, true);
		updatePreferenceValue(context, "pref_hint_text", "hint_text_plan", hint_text_plan, true);
		updatePreferenceValue(context, "pref_hint_text", "hint_text_article", hint_text_article, true);
	}
	
	/**
	 * The stored text holds several hints joined by "@", and one is picked at random. For "a@b@c",
	 * nextInt(3) chooses index 0 to 2. A text of only "@" splits into an empty array, so "" is
	 * returned.
	 */
	public static String getRandomHintText(Context context, String key){
	    String hintText = getPreferenceValue(context, "pref_hint_text", key);
	    if(!TextUtils.isEmpty(hintText)){
	    	String[] strList = hintText.split("@");
	    	int size = strList.length;
	    	if(size > 0){
	    		Random random = new Random();
	    		int index = random.nextInt(size);
	    		return strList[index];
	    	}
	    }
	    
	    return "";
	}
		
	/**
	 * Username and password are always written, even when null. A null openId or loginType removes
	 * the old value so it cannot carry over from an earlier login.
	 */
	public static void saveLoginInfo(Context context, String username, String password, String openId, String loginType){
		SharedPreferences sharedPreferences = context.getSharedPreferences("login_pref", Context.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();		
		editor.putString("username", username);
		editor.putString("password", password);
		
		if(openId != null){
			editor.putString("openid", openId);
		}
		else{
			editor.remove("openid");
		}
		
		if(loginType != null){
			editor.putString("login_type", loginType);
		}
		else{
			editor.remove("login_type");
		}
		
		editor.apply();
	}	
	
	/**
	 * Saves the push channel id this device was bound under (Baidu push onBind).
	 */
	public static void updatePushId(Context context, String channelId){
		// A null or empty id removes the stored push id rather than storing an empty string.
		updatePreferenceValue(context, "pref_push", "push_id", channelId, true);
	}
	
	/**
	 * Any non-empty login_type saved by saveLoginInfo counts as a third-party login.
	 */
	public static boolean isThirdLogin(Context context){		
		SharedPreferences sharedPreferences = context.getSharedPreferences("login_pref", Context.MODE_PRIVATE);
		String loginType = sharedPreferences.getString("login_type", null);
		
		return !TextUtils.isEmpty(loginType);
	}
	
	/**
	 * Always returns a new object, never null. Its fields are null when nothing was saved, and
	 * openid is read only when a login type is present.
	 */
	public static LoginAccount getHistoryLoginAccount(Context context){
		LoginAccount result = new LoginAccount();
		
		SharedPreferences sharedPreferences = context.getSharedPreferences("login_pref", Context.MODE_PRIVATE);
		String username = sharedPreferences.getString("username", null);
		String password = sharedPreferences.getString("password", null);		
		String loginType = sharedPreferences.getString("login_type", null);
		
		result.setUsername(username);
		result.setPassword(password);
		
		if(!TextUtils.isEmpty(loginType)){
			result.setLoginType(loginType);			
			String openId = sharedPreferences.getString("openid", null);
			result.setOpenId(openId);
		}
		
		return result;
	}
	
	/**
	 * Keeps the saved username so it can be offered again at the next login. Clearing login_type
	 * means getHistoryLoginAccount ignores any leftover openid.
	 */
	public static void logout(Context context){		
		SharedPreferences sharedPreferences = context.getSharedPreferences("login_pref", Context.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();		
		editor.remove("password");
		editor.remove("login_type");		
		editor.apply();
		// Clearing the login account removes the token, so the callback getters return early until
		// the next login.
		setLoginAccount(context, null);
		updateUser(context, null);
		updateAccount(context, null);
		ChatManager.getInstance().onLogout(true);
		
		TenYearsApplication application = TenYearsApplication.getApplication();
		if(application != null){
			application.onLogout();
		}
	}
	
	public static boolean isSelf(Context context, int userId){
		User user = getCurrentUser(context);
		return user != null && user.getId() == userId;
	}
	
	/**
	 * Leaves the analytics channel unchanged when the package holds no channel entry.
	 */
	public static void resetChannel(Context context){
		String channel = getChannelFromApk(context);
		if(channel != null && !channel.isEmpty()){
			AnalyticsConfig.setChannel(channel);
		}
	}
			
	/**
	 * Scans the installed package archive for the first entry whose lowercased name starts with
	 * "meta-inf/channel_". It returns the rest of the name, or null when none is found or the
	 * archive cannot be read.
	 */
	private static String getChannelFromApk(Context context) {
        String channel = null;
        ZipFile apkZip = null;
        
        try {
            apkZip = new ZipFile(context.getApplicationInfo().sourceDir);
            Enumeration<?> enumeration = apkZip.entries();
            while (enumeration.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) enumeration.nextElement();
                String entryName = entry.getName();
                // The check is case-insensitive, but the original name is kept, so the channel's
                // own casing survives.
                if (entryName.toLowerCase().startsWith("meta-inf/channel_")) {
                    channel = entryName;
                    break;
                }
            }
        }
        catch(Throwable t){
        	Log.e("getChannelFromApk", t.getMessage(), t);
        }
        finally{
        	if(apkZip != null){
        		try{
        			apkZip.close();
        		}catch(Throwable t){
        			Log.e("getChannelFromApk", t.getMessage(), t);
        		}
        	}
        }
        
        if(channel != null){
        	// The prefix length also matches the real entry's prefix, since lowercasing these
        	// ASCII letters keeps the length. For "META-INF/channel_xyz" this cuts the first 17
        	// characters and returns "xyz".
        	channel = channel.substring("meta-inf/channel_".length());
        }
        
        return channel;
    }
}
