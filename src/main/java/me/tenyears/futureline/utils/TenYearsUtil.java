/*
 * Static helpers for the app's screens. They turn beans such as users, dreams, topics and replies
 * into localized text from string resources, convert between dp and px using the display density,
 * and build chat users, launcher intents and background image URLs. They also keep the signed-in
 * user's following count and push preferences in step. Most methods hold no state; the one shared
 * state is a date format cached in a static field, built from whichever context asks first. Reply
 * formatting chains three methods: the leading reply tag is stripped, a colored recipient prefix
 * is added, and the result is parsed as HTML.
 */
package me.tenyears.futureline.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;

import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.tenyears.chat.domain.ChatUser;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.futureline.R;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.DreamGroup;
import me.tenyears.futureline.beans.RootObject;
import me.tenyears.futureline.beans.Stats;
import me.tenyears.futureline.beans.Topic;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.consts.TenYearsConst;

public class TenYearsUtil {

    // ========================================= Diagram =========================================
    public static float dp2px(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adds 0.5 after scaling so that a caller who casts to int gets the nearest whole pixel
        // instead of a truncated one; e.g. 10 dp at density 2.75 gives 27.5 + 0.5 = 28.0, which
        // casts to 28 rather than 27.
        return (dp * scale + 0.5f);
    }

    public static float px2dp(Context context, float px) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return px / scale + 0.5f;
    }
    // ========================================= Date Format ======================================
    private static DateFormat longDateFormat;
    /**
     * Created on the first call and reused after that, so later calls ignore their context and
     * keep the pattern read from the resources on that first call.
     */
    public static DateFormat getLongDateFormat(Context context) {
        if (longDateFormat == null)
            longDateFormat = new SimpleDateFormat(ResourceUtil.getString(context, R.string.long_date_format));
        return longDateFormat;
    }
    public static String getDreamerFutureDesc(Activity activity, User user) {
        String pattern = ResourceUtil.getString(activity, R.string.dreamer_future_desc_format);
        // The resource pattern gets the user's current description as {0} and the future
        // description as {1}.
        return MessageFormat.format(pattern, user.getCurrentDesc(), user.getFutureDesc());
    }

    /**
     * Formats the interval from the dream's creation time to its deadline.
     */
    public static String getDreamTimeInterval(Context context, Dream dream) {
        SimpleDateFormat formatter = new SimpleDateFormat(ResourceUtil.getString(context, R.string.year_month_simple_format));
        String pattern = ResourceUtil.getString(context, R.string.dream_time_interval_format);
        Calendar calendar = Calendar.getInstance();
        // Timestamps are in seconds and are scaled to milliseconds; multiplying by 1000L makes the
        // product a long even if the getter returns an int, e.g. 1,500,000,000 s becomes
        // 1,500,000,000,000 ms without wrapping.
        calendar.setTimeInMillis(dream.getTimestamp() * 1000L);
        String beginTime = formatter.format(calendar.getTime());

        calendar.setTimeInMillis(dream.getDeadline() * 1000L);
        String endTime = formatter.format(calendar.getTime());

        return MessageFormat.format(pattern, beginTime, endTime);
    }

    public static String getFutureStatusInfo(Context context, int status, boolean queryDream) {
        int resId;
        // Picks one of eight strings. The status chooses succeeded, failed or delayed, and any
        // other result falls into the plain future case. queryDream then chooses the dream wording
        // over the plan wording.
        TenYearsConst.FutureResult futureResult = TenYearsConst.FutureResult.getResultByStatus(status);
        if (futureResult == TenYearsConst.FutureResult.Succeed) {
            if (queryDream) {
                resId = R.string.succeed_dream;
            } else {
                resId = R.string.succeed_plan;
            }
        } else if (futureResult == TenYearsConst.FutureResult.Failed) {
            if (queryDream) {
                resId = R.string.failed_dream;
            } else {
                resId = R.string.failed_plan;
            }
        } else if (futureResult == TenYearsConst.FutureResult.Delayed) {
            if (queryDream) {
                resId = R.string.need_realize_dream;
            } else {
                resId = R.string.need_realize_plan;
            }
        } else {
            if (queryDream) {
                resId = R.string.future_dream;
            } else {
                resId = R.string.future_plan;
            }
        }

        return ResourceUtil.getString(context, resId);
    }

    /**
     * @param gender: 1-male  2-female  others- other genders
     * @return string value for user's gender.
     */
    public static String getGenderString(Context context, int gender) {
        // Starts at the 'other' string, so any code besides 1 and 2, such as 0 or 3, keeps it.
        int resourceId = R.string.other;
        switch (gender) {
            case 1:
                resourceId = R.string.boy;
                break;
            case 2:
                resourceId = R.string.girl;
                break;
        }
        return ResourceUtil.getString(context, resourceId);
    }

    public static String[] createAges(int total) {
        // Yields the labels "1" through total, e.g. total 3 gives {"1","2","3"}; zero gives an
        // empty array and a negative total throws on allocation.
        String[] ages = new String[total];
        for (int i = 0; i < total; i++)
            ages[i] = String.valueOf(i + 1);
        return ages;
    }

    // ========================================= Update Info =======================================

    public static void checkUpdate(final Activity activity, final String noUpdateInfo) {
        // Update checks are allowed on any network, not only Wi-Fi.
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        // With a message, a listener is set that shows it as a success toast when the check
        // returns status 1; with a null or empty message, the listener is set to null instead.
        if (noUpdateInfo != null && !noUpdateInfo.isEmpty()) {
            UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
                @Override
                public void onUpdateReturned(int status, UpdateResponse response) {
                    if (status == 1) {
                        ToastUtil.showSuccessToast(activity, noUpdateInfo);
                    }
                }
            });
        } else {
            UmengUpdateAgent.setUpdateListener(null);
        }
        // Started after the listener is chosen so the result of this check goes to the listener
        // set above.
        UmengUpdateAgent.update(activity);
    }

    public static <T extends RootObject> void removeDuplicate(List<T> list) {
        // Keeps each id at the position where it first appeared, but holds the last object seen
        // with that id, because re-putting a key in a LinkedHashMap keeps its insertion order;
        // e.g. [3a, 5, 3b] becomes [3b, 5]. The list must support clear and addAll.
        Map<Integer, T> idT = new LinkedHashMap<Integer, T>();
        for (T t : list)
            idT.put(t.getId(), t);
        list.clear();
        list.addAll(idT.values());
    }

    // ========================================= Edit Follow List =======================================

    /**
     * When the user change my follow-state,  a message is need to be sent in order to notify each received component in my app to update.
     */
    public static void sendMessageAfterFollowChanged(Context context, boolean isFollowed) {

        // Does nothing when no user is signed in. Otherwise the cached user's following count is
        // adjusted in place and the whole user is broadcast, tagged with the sending component's
        // class name.
        User user = RuntimeInfo.getCurrentUser(context);
        if (user != null) {
            Stats stats = user.getStats();
            int totalFollowing = stats.getNFollowing();
            stats.setNFollowing(calculateFollowersAfterChanged(isFollowed, totalFollowing));

            Intent intent = new Intent(TenYearsConst.BroadcastAction.UserUpdated.name());
            intent.putExtra("user", user);
            intent.putExtra("broadcast_source", context.getClass().getName());
            context.sendBroadcast(intent);

        }
    }

    // =========================================== User Background ====================================

    private static String getDefaultUserBgUrl(long index) {
        // Math.abs followed by modulo 7 maps an id onto default images 1 to 7, e.g. id -15 gives
        // 15 % 7 = 1, which is image 2.
        index = Math.abs(index) % 7;
        return "http://cdn.example/public/bg/user_" + (index + 1) + ".png";
    }

    private static String getDefaultDreamBgUrl(long index) {
        // Same mapping over ten images, e.g. id 23 gives 3, which is image 4.
        index = Math.abs(index) % 10;
        return "http://cdn.example/public/bg/dream_" + (index + 1) + ".png";
    }


    /**
     * Get url for user background image. If the service url is null, return a default url;
     * if a texture url points to an internal texture, return null.
     */
    public static String getDefaultUrlIfNeeded(long userId, String url, BgImageType bgImageType) {
        url = CommonUtil.checkURL(url);

        // Only a null result from CommonUtil.checkURL leads to a default. User and Dream get one
        // chosen from userId; Texture stays null.
        if (url == null) {  // return default url.
            if (bgImageType == BgImageType.User)
                url = getDefaultUserBgUrl(userId);
            else if (bgImageType == BgImageType.Dream)
                url = getDefaultDreamBgUrl(userId);
        } else {

            // A texture URL under the app's built-in texture path becomes null; every other
            // non-null URL is returned as checked.
            if (bgImageType == BgImageType.Texture &&
                    url.startsWith("http://cdn.example/public/textures/"))
                url = null;
        }
        return url;
    }


    /**
     * Selects which default or filtering rule getDefaultUrlIfNeeded applies.
     */
    public static enum BgImageType {
        User,Dream,Texture
    }

    // =========================================== Utils ====================================

    private static String INTENT_ACTION_ACTIVITY = "android.intent.action.MAIN";
    private static String INTENT_ACTION_ACTIVITY_LAUNCHER = "android.intent.category.LAUNCHER";

    /**
     * Create an intent to start ten years activity.
     */
    public static Intent getLauncherIntent() {
        // Uses the MAIN action with the LAUNCHER category, aimed explicitly at the splash
        // activity. NEW_TASK lets the intent be started from a non-activity context, and
        // RESET_TASK_IF_NEEDED brings an existing task back to its launch state.
        Intent intent = new Intent(INTENT_ACTION_ACTIVITY);
        intent.addCategory(INTENT_ACTION_ACTIVITY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        // In the short form, the class name after the slash begins with a dot, so it is taken
        // relative to the package before the slash.
        ComponentName launcher = ComponentName.unflattenFromString(
                "me.tenyears.futureline/.SplashActivity");
        intent.setComponent(launcher);
        return intent;
    }

    // =========================================== Push ====================================

    /**
     * After a successful push bind, records which signed-in user the channel was bound for (the
     * user id, or none when nobody is signed in), next to the channel id saved by
     * RuntimeInfo.updatePushId.
     */
    public static void updatePushParams(Context context, String channelId) {
        User user = RuntimeInfo.getCurrentUser(context);
        RuntimeInfo.updatePreferenceValue(context, "pref_push", "push_id", channelId, true);
        RuntimeInfo.updatePreferenceValue(context, "pref_push", "push_user_id",
                user == null ? null : String.valueOf(user.getId()), true);
    }

    // =========================================== Follower/Following ====================================

    /**
     * Calculate user's followers.
     */
    public static int calculateFollowersAfterChanged(boolean isFollowed, int total) {
        // Following adds one. Unfollowing subtracts one, but a non-negative count never goes below
        // zero, e.g. 0 stays 0 and 4 becomes 3.
        if (isFollowed)
            total++;
        else if (total<0)
            total--;
        else
            total = Math.max(total-1, 0);
        return total;
    }

    // ================================================= Title ==================================
    /**
     * Get name for target type.
     */
    public static String getContentTypeName(Context context, int targetType) {
        String contentTypeName = "";
        int resId = 0;
        // Types 1 to 4 map to dream, idea, article and plan, and 11 to 14 all map to reply; any
        // other type leaves resId at 0, so the method returns the empty string.
        switch (targetType) {
            case 1:
                resId = R.string.dream;
                break;
            case 2:
                resId = R.string.idea;
                break;
            case 3:
                resId = R.string.article;
                break;
            case 4:
                resId = R.string.plan;
                break;
            case 11:
            case 12:
            case 13:
            case 14:
                resId = R.string.reply;
                break;
        }
        if (resId>0)
            contentTypeName = ResourceUtil.getString(context, resId);
        return contentTypeName;
    }

    // ================================================= Topic ==================================
    public static String getTopicTag(Context context, Topic topic) {
        String tag = topic.getTag();
        // A missing or empty tag falls back to 'special' for target type 7 and to 'topic' for
        // every other type.
        if (tag == null || tag.isEmpty())
            tag = ResourceUtil.getString(context, topic.getTargetType() == 7 ?
                    R.string.special : R.string.topic);
        return tag;
    }

    public static String getTopicDisplayName(Context context, Topic topic) {
        String name = topic.getTitle();
        int targetType = topic.getTargetType();
        // Only titles of types 0 and 6 are wrapped, as #title#; null, empty and other titles come
        // back unchanged. The title is passed as an argument, not as part of the pattern, so
        // braces or quotes in it print literally.
        if (name!=null && !name.isEmpty() && (targetType == 0 || targetType == 6)) {
            String pattern = "#{0}#";
            name = MessageFormat.format(pattern, name);
        }
        return name;
    }

    // =========================================== Emchat ====================================

    public static ChatUser createChatUser(User user) {
        // The chat username is the user's hx id, and the nickname is the username.
        ChatUser chatUser = new ChatUser(user.getId());
        chatUser.setAvatar(user.getAvatar());
        chatUser.setHxUsername(user.getHxId());
        chatUser.setNickname(user.getUsername());
        return chatUser;
    }

    public static ChatUser createChatUser(DreamGroup dreamGroup) {
        ChatUser chatUser = new ChatUser(dreamGroup.getId());
        chatUser.setAvatar(dreamGroup.getImage());
        chatUser.setHxUsername(dreamGroup.getHxGroupId());
        chatUser.setNickname(dreamGroup.getTitle());
        // Marks the chat user as a group, with the hx group id as its chat username.
        chatUser.setGroup(true);
        return chatUser;
    }

    public static ArrayList<ChatUser> createChatUserList(List<User> userList) {
        ArrayList<ChatUser> chatUserList = null;
        // Returns null, not an empty list, when the input is null or empty.
        if (userList != null && !userList.isEmpty()) {
            chatUserList = new ArrayList<ChatUser>();
            for (User user : userList)
                chatUserList.add(createChatUser(user));
        }
        return chatUserList;
    }

    // ================================================= Calendar ==================================
    public static String getMonthShortName(Context context, Calendar calendar) {
        String[] monthArray = ResourceUtil.getString(context, R.string.month_list).split(",");
        // month_list must hold twelve comma-separated names; Calendar.MONTH is 0-based, so January
        // picks index 0.
        String monthName = String.valueOf(monthArray[calendar.get(Calendar.MONTH)]);
        return monthName;

    }
    public static String getDayOfWeekName(Context context, Calendar calendar) {
        String[] weekArray = ResourceUtil.getString(context, R.string.week_list).split(",");
        // DAY_OF_WEEK runs from 1 for Sunday to 7, so 1 is subtracted, and week_list must start
        // with Sunday.
        String weekName = String.valueOf(weekArray[calendar.get(Calendar.DAY_OF_WEEK)-1]);
        return weekName;
    }

    public static String removeTagForReply(Context context, String text) {
        if (!TextUtils.isEmpty(text)) {
            String regexTag = ResourceUtil.getString(context, R.string.reply_regex);
            // Only the first match of the reply regex is removed, then both ends are trimmed; null
            // or empty text is returned unchanged.
            text = CommonUtil.trimBoth(text.replaceFirst(regexTag, ""));
        }
        return text;
    }

    public static String resetReplyToColor(String replyTo, String color) {
        // Wraps the text in a font tag, colored 4093C6 when no color is given; color is hex
        // without '#'. This tag is the MessageFormat pattern, so its single quotes act as quoting
        // and are dropped, e.g. a null color and "@Ann" give <font color=#4093C6>@Ann</font>.
        color = "<font color='#"+ (color == null ? "4093C6" : color) +"'>{0}</font>";
        return MessageFormat.format(color, replyTo);
    }

    public static CharSequence formatReplyContent(Context context, String content,
                                              String template, User toUser, String color) {
        String text = TenYearsUtil.removeTagForReply(context, content);

        if (!TextUtils.isEmpty(text)) {
            // A prefix is added only for a recipient with a positive id, and the username is
            // HTML-escaped before it goes into the template.
            if (toUser != null && toUser.getId() > 0) {
                String replyTo = MessageFormat.format(template, TextUtils.htmlEncode(toUser.getUsername()));
                replyTo = TenYearsUtil.resetReplyToColor(replyTo, color);
                text = replyTo + text;
            }

            // Newlines become <br> because HTML parsing would otherwise collapse them into spaces.
            return Html.fromHtml(text.toString().replaceAll("\n", "<br>"));
        }
        // Null or empty text comes back as it is, not as parsed HTML.
        return text;
    }
}
