package me.tenyears.common.utils;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * A Activity Map, in order to make it convenient to control activity's
 * visibility.
 * </p>
 * 
 * 将相互关联的Activity放到一个Map里，便于对它们的显示隐藏进行控制。
 */
public class ActivityMap {

    /**
     * There is a single process-wide instance, created lazily in the synchronized getInstance.
     */
    private static ActivityMap instance;
    private Map<String, Activity> map;

    private ActivityMap() {
        map = new HashMap<String, Activity>();
    }

    public static synchronized ActivityMap getInstance() {
        if (instance == null) {
            instance = new ActivityMap();
        }
        return instance;
    }

    public Activity getActivity(String key) {
        return map.get(key);
    }

    public void addActivity(String key, Activity activity) {
        // Each key holds at most one activity. Adding under an existing key finishes the previous
        // activity first.
        Activity oldActivity = map.remove(key);
        if (oldActivity != null) {
            oldActivity.finish();
            // Passing 0, 0 suppresses the exit transition animation.
            oldActivity.overridePendingTransition(0, 0);
        }
        map.put(key, activity);
    }

    /**
     * Unlike finishActivity, this only stops tracking the activity and leaves it running.
     */
    public Activity removeActivity(String key) {
        return map.remove(key);
    }

    /**
     * Remove the specified key's activity and finish it.
     * 
     * @param key Activity's key.
     */
    public void finishActivity(String key) {
        Activity activity = map.remove(key);
        if (activity != null) {
            activity.finish();
            activity.overridePendingTransition(0, 0);
        }
    }

    public void clear() {
        map.clear();
    }

    /**
     * Finish all activities.
     */
    public void finishAll() {
        finishAllExcept(null);
    }

    /**
     * Finish all activities except the specified activity.
     * 
     * @param exceptedActivity Excepted activity.
     */
    public void finishAllExcept(Class<?> exceptedActivity) {
        // The loop runs over a copy, so changes made to map while activities finish don't disturb
        // the iteration.
        Map<String, Activity> activityMap = new HashMap<String, Activity>(map);
        for (Activity activity : activityMap.values()) {
            // This is an exact class match, so subclasses of the excepted class are still
            // finished. A null class matches nothing, so every activity is finished.
            if (activity.getClass() != exceptedActivity) {
                activity.finish();
                activity.overridePendingTransition(0, 0);
            }
        }
        // The map is emptied completely; the excepted activity stays open but is no longer
        // tracked.
        map.clear();
    }
}
