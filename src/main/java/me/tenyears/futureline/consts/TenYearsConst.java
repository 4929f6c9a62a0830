package me.tenyears.futureline.consts;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import me.tenyears.futureline.R;

/**
 * Constants of the app: date formats, share links, broadcast actions and the small enums the
 * screens share.
 */
public class TenYearsConst {

	public static final DateFormat DEFAULT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	public static final DateFormat DEFAULT_DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

	// Share links, filled with MessageFormat: {0} is the id (a String, so no grouping)
	public static final String SHARE_DREAM_URL = "http://www.example/share/dream/{0}";
	public static final String SHARE_DREAMER_URL = "http://www.example/share/dreamer/{0}";
	public static final String SHARE_DREAM_GROUP_URL = "http://www.example/share/group/{0}";
	/**
	 * {1} is Feed.getTypeForShare: 0 dream, 1 mood, 2 article, 3 plan.
	 */
	public static final String SHARE_FEED_URL = "http://www.example/share/feed/{0}?type={1}";

	/**
	 * Actions of the app's own broadcasts; the action string is the constant's name.
	 */
	public enum BroadcastAction {
		CurrentUserLoaded,
		UserUpdated,
		LogoutForce,
		DreamAdded,
		DreamUpdated,
		DreamDeleted,
		FeedAdded,
		FeedUpdated,
		FeedDeleted,
		ReplyAdded,
		ReplyDeleted,
		DreamGroupAdded,
		DreamGroupUpdated,
		DreamGroupDeleted,
		DreamGroupJoined,
		NotificationReceived,
		NotificationUpdated;

		/**
		 * The action whose name is the given string, or null for any other string.
		 */
		public static BroadcastAction parse(String action) {
			for (BroadcastAction value : values()) {
				if (value.name().equals(action))
					return value;
			}
			return null;
		}
	}

	/**
	 * Where a row sits in a group of setting rows, which decides its rounded corners.
	 */
	public enum SettingItemPosition {
		Default, First, Last, Single
	}

	/**
	 * How a list page was switched to.
	 */
	public enum SwitchType {
		None, ByPull, ByButton
	}

	/**
	 * The state of a dream or plan, by its status: 0 succeeded, 1 failed, 2 underway, 3 delayed
	 * (past its deadline). getColor is an ARGB colour; getIcon and getPlanIcon are drawables.
	 */
	public enum FutureResult {
		Underway(2, 0xff3fa9f5, R.drawable.ic_dream_on, R.drawable.ic_plan_underway),
		Succeed(0, 0xff5cb85c, R.drawable.ic_dream_success, R.drawable.ic_plan_success),
		Failed(1, 0xff9b9b9b, R.drawable.ic_dream_failed, R.drawable.ic_plan_failed),
		Delayed(3, 0xfff5a623, R.drawable.ic_dream_delay, R.drawable.ic_plan_delay);

		private final int status;
		private final int color;
		private final int icon;
		private final int planIcon;

		FutureResult(int status, int color, int icon, int planIcon) {
			this.status = status;
			this.color = color;
			this.icon = icon;
			this.planIcon = planIcon;
		}

		public int getColor() {
			return color;
		}

		public int getIcon() {
			return icon;
		}

		public int getPlanIcon() {
			return planIcon;
		}

		/**
		 * The result for a status code, or null for an unknown code.
		 */
		public static FutureResult getResultByStatus(int status) {
			for (FutureResult result : values()) {
				if (result.status == status)
					return result;
			}
			return null;
		}
	}
}
