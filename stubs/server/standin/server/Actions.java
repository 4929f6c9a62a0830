/*
 * Stand-in for the app's HTTP backend: the actions, one per relative URL of the action files
 * (res/xml/action_*.xml), each reading its arguments by the names those files give. Lists page
 * by offset (start, limit) or, where the app sends a time, by a timestamp cursor; a limit of 0 or
 * less means the whole list.
 */
package standin.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each relative URL maps to an anonymous Action, registered by the six methods the constructor
 * calls. run looks up the path, builds a Call that turns the token into a viewer, and runs the
 * action while holding the store's lock, so requests never overlap. A plain return value is
 * wrapped as a Result with no further pages. Call's accessors treat an empty argument as absent,
 * except sent, and raise BAD_ARGUMENT for a number that cannot be parsed or a required argument
 * that is missing. Codes, pending bindings, verified sessions and the ends of pages read by time
 * all persist between calls.
 */
final class Actions {

	/** A topic as the app writes it in a mood: #name#. */
	private static final Pattern TOPIC_MENTION = Pattern.compile("#([^#\\s]+)#");

	static final class Result {
		final Object data;
		final boolean hasMore;

		Result(Object data, boolean hasMore) {
			this.data = data;
			this.hasMore = hasMore;
		}
	}

	private interface Action {
		/** The data of the reply, or a Result when it is a page of a longer list. */
		Object run(Call c) throws ApiError;
	}

	/** One request: its arguments and the user of its token. */
	final class Call {
		final String path;
		final Map<String, String> args;
		final Store.User viewer;
		final Views views;

		Call(String path, Map<String, String> args, String baseUrl) {
			this.path = path;
			this.args = args;
			Integer uid = args.get("token") == null ? null : store.sessions.get(args.get("token"));
			this.viewer = uid == null ? null : store.users.get(uid);
			this.views = new Views(store, viewer, baseUrl);
		}

		/** The argument, or null when it was not sent or is empty. */
		String str(String name) {
			String value = args.get(name);
			return value == null || value.isEmpty() ? null : value;
		}

		/** The argument, or the default when it was not sent or is empty. */
		String str(String name, String defaultValue) {
			String value = str(name);
			return value == null ? defaultValue : value;
		}

		/** The argument as sent, even empty, or the default when it was not sent. */
		String sent(String name, String defaultValue) {
			return args.containsKey(name) ? args.get(name) : defaultValue;
		}

		String need(String name) throws ApiError {
			String value = str(name);
			if (value == null || value.trim().isEmpty()) {
				throw new ApiError(ApiError.BAD_ARGUMENT);
			}
			return value;
		}

		int intArg(String name, int defaultValue) throws ApiError {
			return (int) longArg(name, defaultValue);
		}

		long longArg(String name, long defaultValue) throws ApiError {
			String value = str(name);
			if (value == null) {
				return defaultValue;
			}
			try {
				return Long.parseLong(value.trim());
			} catch (NumberFormatException e) {
				throw new ApiError(ApiError.BAD_ARGUMENT);
			}
		}

		Integer intOrNull(String name) throws ApiError {
			return str(name) == null ? null : intArg(name, 0);
		}

		boolean flag(String name) {
			return flag(name, false);
		}

		/** The argument as a flag, or the default when it was not sent or is empty. */
		boolean flag(String name, boolean defaultValue) {
			String value = str(name);
			if (value == null) {
				return defaultValue;
			}
			return "1".equals(value) || "true".equalsIgnoreCase(value);
		}

		/** The signed-in user; an action that needs one fails without a valid token. */
		Store.User me() throws ApiError {
			if (viewer == null) {
				throw new ApiError(ApiError.NOT_LOGGED_IN);
			}
			return viewer;
		}

		/** The user named by the argument; 0 or nothing means the signed-in user. */
		Store.User userArg(String name) throws ApiError {
			int id = intArg(name, 0);
			if (id <= 0) {
				return me();
			}
			Store.User user = store.users.get(id);
			if (user == null) {
				throw new ApiError(ApiError.USER_NOT_FOUND);
			}
			return user;
		}
	}

	private final Store store;
	private final Map<String, Action> routes = new HashMap<String, Action>();
	/** The mobile number or email each user asked a binding code for. */
	private final Map<Integer, String> pendingBinds = new HashMap<Integer, String>();
	/** Sessions opened by a verification code, which may set a new password without the old. */
	private final Set<String> verifiedSessions = new HashSet<String>();
	/**
	 * Where each list paged by time last stopped (its time, item and whether more followed), by
	 * action and arguments other than start, so that the next page goes on after that very item
	 * even when others were made in the same second.
	 */
	private final Map<String, Object[]> cursorEnds = new HashMap<String, Object[]>();

	Actions(Store store) {
		this.store = store;
		accountActions();
		userActions();
		contentActions();
		listActions();
		groupActions();
		notificationActions();
	}

	/** Runs the action at the relative URL; null when there is no such action. */
	Result run(String path, Map<String, String> args, String baseUrl) throws ApiError {
		Action action = routes.get(path);
		if (action == null) {
			return null;
		}
		synchronized (store) {
			Object out = action.run(new Call(path, args, baseUrl));
			return out instanceof Result ? (Result) out : new Result(out, false);
		}
	}

	private static JSONObject idOf(int id) {
		JSONObject o = new JSONObject();
		o.put("id", id);
		o.put("timestamp", Store.now());
		return o;
	}

	// ------------------------------------------------------------------ paging

	private static <T> Result offsetPage(List<T> all, Call c, Function<? super T, Object> view) throws ApiError {
		int start = Math.max(0, c.intArg("start", 0));
		int limit = c.intArg("limit", 0);
		int end = limit <= 0 ? all.size() : (int) Math.min(all.size(), (long) start + limit);
		JSONArray page = new JSONArray();
		for (int i = start; i < end; i++) {
			page.add(view.apply(all.get(i)));
		}
		return new Result(page, end < all.size());
	}

	/**
	 * A page of a list sorted newest first, older than the "start" time. The time of the last item
	 * of the last page of the same list, when that page had more after it, goes on after that
	 * very item; none, a time not yet past, or one that no item is newer than (the app's clock,
	 * read a moment before the second turned) starts from the newest; another time of an item
	 * continues after that time; any other time (the app's clock) includes that second.
	 */
	private <T> Result cursorPage(List<T> newestFirst, ToLongFunction<? super T> time, Call c,
			Function<? super T, Object> view) throws ApiError {
		long start = c.longArg("start", 0);
		Map<String, String> others = new java.util.TreeMap<String, String>(c.args);
		others.remove("start");
		String key = c.path + others;
		Object[] lastEnd = cursorEnds.get(key);
		int lastIndex = lastEnd != null && (Boolean) lastEnd[2] && (Long) lastEnd[0] == start
				? newestFirst.indexOf(lastEnd[1]) : -1;
		List<T> list = newestFirst;
		if (lastIndex >= 0) {
			list = newestFirst.subList(lastIndex + 1, newestFirst.size());
		} else if (start <= 0 || start >= Store.now() || newestFirst.isEmpty()
				|| time.applyAsLong(newestFirst.get(0)) <= start) {
			list = newestFirst;
		} else {
			boolean afterItem = false;
			for (T t : newestFirst) {
				afterItem |= time.applyAsLong(t) == start;
			}
			list = new ArrayList<T>();
			for (T t : newestFirst) {
				long ts = time.applyAsLong(t);
				if (afterItem ? ts < start : ts <= start) {
					list.add(t);
				}
			}
		}
		int limit = c.intArg("limit", 0);
		int end = limit <= 0 ? list.size() : Math.min(list.size(), limit);
		JSONArray page = new JSONArray();
		for (int i = 0; i < end; i++) {
			page.add(view.apply(list.get(i)));
		}
		if (end > 0) {
			cursorEnds.put(key, new Object[] {time.applyAsLong(list.get(end - 1)), list.get(end - 1), end < list.size()});
		}
		return new Result(page, end < list.size());
	}

	private static <T extends Store.Content> List<T> newestFirst(List<T> list) {
		Collections.sort(list, new Comparator<T>() {
			@Override
			public int compare(T a, T b) {
				return a.timestamp != b.timestamp ? Long.compare(b.timestamp, a.timestamp) : b.id - a.id;
			}
		});
		return list;
	}

	// ------------------------------------------------------------------ accounts

	private void accountActions() {
		routes.put("code/registration", new Action() {
			public Object run(Call c) throws ApiError {
				String address = c.need("username").trim();
				if (store.findAccount(address) != null) {
					throw new ApiError(ApiError.USER_EXISTS);
				}
				sendCode(address, "registration");
				return null;
			}
		});
		routes.put("code/verification", new Action() {
			public Object run(Call c) throws ApiError {
				String address = c.need("username").trim();
				if (store.findAccount(address) == null) {
					throw new ApiError(ApiError.USER_NOT_EXISTS);
				}
				sendCode(address, "verification");
				return null;
			}
		});
		routes.put("code/bind", new Action() {
			public Object run(Call c) throws ApiError {
				Store.User me = c.me();
				String address = c.need("username").trim();
				Store.User owner = store.findAccount(address);
				if (owner != null && owner != me) {
					throw new ApiError(ApiError.ACCOUNT_BOUND);
				}
				pendingBinds.put(me.id, address);
				sendCode(address, "bind");
				return null;
			}
		});
		routes.put("account/register", new Action() {
			public Object run(Call c) throws ApiError {
				String mobile = c.need("mobile").trim();
				String password = c.need("password");
				String code = c.need("code");
				if (store.findAccount(mobile) != null) {
					throw new ApiError(ApiError.USER_EXISTS);
				}
				checkCode(mobile, code);
				Store.User user = store.newUser();
				setAddress(user, mobile);
				user.passwordMd5 = Store.md5(password);
				return signIn(c, user);
			}
		});
		routes.put("account/login", new Action() {
			public Object run(Call c) throws ApiError {
				Store.User user = store.findAccount(c.need("username").trim());
				if (user == null) {
					throw new ApiError(ApiError.USER_NOT_EXISTS);
				}
				// The app sends the MD5 of the password; the store keeps the MD5 of the plain one.
				if (user.passwordMd5 == null || !user.passwordMd5.equalsIgnoreCase(c.need("password"))) {
					throw new ApiError(ApiError.WRONG_PASSWORD);
				}
				return signIn(c, user);
			}
		});
		routes.put("account/openid/login", new Action() {
			public Object run(Call c) throws ApiError {
				String openId = c.need("openId");
				String type = c.need("type").toLowerCase();
				Store.User user = store.findByOpenId(type, openId);
				if (user == null) {
					user = store.newUser();
					user.openIds.put(type, openId);
					user.username = c.str("nickname");
				}
				return signIn(c, user);
			}
		});
		routes.put("account/openid/bind", new Action() {
			public Object run(Call c) throws ApiError {
				Store.User me = c.me();
				String openId = c.need("openId");
				String type = c.need("type").toLowerCase();
				Store.User owner = store.findByOpenId(type, openId);
				if (owner != null && owner != me) {
					throw new ApiError(ApiError.ACCOUNT_BOUND);
				}
				me.openIds.put(type, openId);
				if (me.username == null && c.str("username") != null) {
					me.username = c.str("username");
				}
				return c.views.loginAccount(me, c.str("token"));
			}
		});
		routes.put("account/bind", new Action() {
			public Object run(Call c) throws ApiError {
				Store.User me = c.me();
				String address = pendingBinds.get(me.id);
				if (address == null) {
					throw new ApiError(ApiError.BAD_CODE);
				}
				Store.User owner = store.findAccount(address);
				if (owner != null && owner != me) {
					throw new ApiError(ApiError.ACCOUNT_BOUND);
				}
				checkCode(address, c.need("code"));
				pendingBinds.remove(me.id);
				setAddress(me, address);
				if (c.str("password") != null) {
					me.passwordMd5 = Store.md5(c.str("password"));
				}
				return c.views.loginAccount(me, c.str("token"));
			}
		});
		routes.put("account/verification/check", new Action() {
			public Object run(Call c) throws ApiError {
				String address = c.need("username").trim();
				Store.User user = store.findAccount(address);
				if (user == null) {
					throw new ApiError(ApiError.USER_NOT_EXISTS);
				}
				checkCode(address, c.need("code"));
				String token = store.newToken(user);
				verifiedSessions.add(token);
				return c.views.loginAccount(user, token);
			}
		});
		routes.put("account/password/reset", new Action() {
			public Object run(Call c) throws ApiError {
				Store.User me = c.me();
				Integer userId = c.intOrNull("userId");
				if (userId != null && userId != me.id) {
					throw new ApiError(ApiError.NO_PERMISSION);
				}
				String oldPassword = c.str("oldPassword");
				// Without the old password only a session opened by a verification code may do it.
				if (oldPassword == null ? !verifiedSessions.contains(c.str("token"))
						: me.passwordMd5 == null || !me.passwordMd5.equals(Store.md5(oldPassword))) {
					throw new ApiError(ApiError.WRONG_PASSWORD);
				}
				me.passwordMd5 = Store.md5(c.need("newPassword"));
				verifiedSessions.remove(c.str("token"));
				return null;
			}
		});
		routes.put("feedback/add", new Action() {
			public Object run(Call c) throws ApiError {
				Store.Feedback feedback = new Store.Feedback();
				feedback.userId = c.viewer == null ? 0 : c.viewer.id;
				feedback.type = c.str("type");
				feedback.content = c.need("content");
				feedback.images = c.str("images");
				feedback.contact = c.str("contact");
				feedback.device = c.str("appVersion") + " / " + c.str("systemVersion") + " / " + c.str("deviceInfo");
				feedback.timestamp = Store.now();
				store.feedbacks.add(feedback);
				System.out.println("[stand-in backend] feedback from user " + feedback.userId + ": " + feedback.content);
				return idOf(store.feedbacks.size());
			}
		});
	}

	/** The stand-in SMS (or mail) step: the code is printed on the console. */
	private void sendCode(String address, String purpose) {
		String code = store.newCode();
		store.codes.put(address, code);
		System.setProperty(StandInServer.CODE_PROPERTY_PREFIX + address, code);
		System.out.println("[stand-in SMS] " + purpose + " code for " + address + ": " + code);
	}

	private void checkCode(String address, String code) throws ApiError {
		String sent = store.codes.get(address);
		if (sent == null || !sent.equals(code.trim())) {
			throw new ApiError(ApiError.BAD_CODE);
		}
		store.codes.remove(address);
	}

	private static void setAddress(Store.User user, String address) {
		if (address.contains("@")) {
			user.email = address;
		} else {
			user.mobile = address;
		}
	}

	private JSONObject signIn(Call c, Store.User user) {
		user.loginTimes++;
		user.lastLogin = Store.now();
		return c.views.loginAccount(user, store.newToken(user));
	}

	// ------------------------------------------------------------------ users and follows

	private void userActions() {
		routes.put("user/info", new Action() {
			public Object run(Call c) throws ApiError {
				return c.views.user(c.userArg("userId"));
			}
		});
		routes.put("user/account", new Action() {
			public Object run(Call c) throws ApiError {
				return c.views.account(c.me());
			}
		});
		routes.put("user/settings", new Action() {
			public Object run(Call c) throws ApiError {
				Store.User me = c.me();
				if (c.str("username") != null) {
					me.username = c.str("username").trim();
				}
				me.image = c.str("image", me.image);
				me.gender = c.intArg("gender", me.gender);
				me.age = c.intArg("age", me.age);
				me.city = c.str("city", me.city);
				me.currentDesc = c.str("currentDesc", me.currentDesc);
				me.futureDesc = c.str("futureDesc", me.futureDesc);
				me.motto = c.str("motto", me.motto);
				return c.views.user(me);
			}
		});
		routes.put("user/avatar/get", new Action() {
			public Object run(Call c) throws ApiError {
				Store.User me = c.me();
				if (me.avatarColor == null && me.avatarBgColor == null && me.avatarBgImage == null) {
					// Never set: the first letter of the nickname, white on blue.
					me.avatarText = me.username == null || me.username.isEmpty() ? "" : me.username.substring(0, 1);
					me.avatarColor = "#ffffff";
					me.avatarBgColor = "#5fb0e6";
					me.avatarBgImage = "";
				}
				return c.views.avatar(me);
			}
		});
		routes.put("user/avatar/set", new Action() {
			public Object run(Call c) throws ApiError {
				Store.User me = c.me();
				me.avatarText = c.sent("text", me.avatarText);
				me.avatarColor = c.sent("color", me.avatarColor);
				me.avatarBgColor = c.sent("bgColor", me.avatarBgColor);
				me.avatarBgImage = c.sent("bgImage", me.avatarBgImage);
				me.avatarVersion++;
				me.avatar = "avatar/" + me.id + "-" + me.avatarVersion + ".png";
				return c.views.user(me);
			}
		});
		routes.put("user/hx", new Action() {
			public Object run(Call c) throws ApiError {
				JSONArray list = new JSONArray();
				for (String hxId : hxIds(c)) {
					Store.User user = userByHx(hxId);
					if (user != null) {
						list.add(c.views.user(user));
					}
				}
				return list;
			}
		});
		routes.put("chat/members", new Action() {
			public Object run(Call c) throws ApiError {
				JSONArray users = new JSONArray();
				JSONArray groups = new JSONArray();
				for (String hxId : hxIds(c)) {
					Store.User user = userByHx(hxId);
					if (user != null) {
						users.add(c.views.user(user));
					}
					for (Store.Group group : store.groups.values()) {
						if (hxId.equals(group.hxGroupId)) {
							groups.add(c.views.group(group));
						}
					}
				}
				JSONObject members = new JSONObject();
				members.put("userList", users);
				members.put("dreamGroupList", groups);
				return members;
			}
		});
		routes.put("user/follow", new Action() {
			public Object run(Call c) throws ApiError {
				Store.User me = c.me();
				Store.User user = c.userArg("id");
				if (user == me) {
					throw new ApiError(ApiError.FOLLOW_SELF);
				}
				String key = "follow:user:" + me.id + ":" + user.id;
				if (me.following.remove(user.id) != null) {
					store.removeNotifications(key);
				} else {
					me.following.put(user.id, Store.now());
					Store.Notification n = store.notify(user.id, 3, me.id, key);
					n.itemId = me.id;
				}
				return c.views.relationship(user);
			}
		});
		routes.put("dream/follow", new Action() {
			public Object run(Call c) throws ApiError {
				Store.User me = c.me();
				Store.Dream dream = (Store.Dream) visibleContent(c, "dream", "id");
				if (dream.ownerId == me.id) {
					throw new ApiError(ApiError.FOLLOW_SELF);
				}
				String key = "follow:dream:" + me.id + ":" + dream.id;
				if (dream.followers.remove(me.id) != null) {
					store.removeNotifications(key);
				} else {
					dream.followers.put(me.id, Store.now());
					Store.Notification n = store.notify(dream.ownerId, 3, me.id, key);
					n.dreamId = dream.id;
					n.itemType = 5;
					n.itemId = dream.id;
					n.itemTitle = dream.title;
					n.itemText = dream.title;
					n.itemImage = dream.image;
					n.itemStatus = dream.status;
					n.itemDeadline = dream.deadline;
				}
				JSONObject relationship = new JSONObject();
				relationship.put("isFollowing", dream.followers.containsKey(me.id));
				relationship.put("isFollower", false);
				return relationship;
			}
		});
		routes.put("user/following", new Action() {
			public Object run(Call c) throws ApiError {
				Store.User user = c.userArg("userId");
				List<Integer> ids = new ArrayList<Integer>(user.following.keySet());
				Collections.reverse(ids);
				return offsetPage(ids, c, userView(c));
			}
		});
		routes.put("user/followers", new Action() {
			public Object run(Call c) throws ApiError {
				final Store.User user = c.userArg("userId");
				List<Integer> ids = store.followersOf(user);
				Collections.sort(ids, new Comparator<Integer>() {
					@Override
					public int compare(Integer a, Integer b) {
						return Long.compare(store.users.get(b).following.get(user.id),
								store.users.get(a).following.get(user.id));
					}
				});
				return offsetPage(ids, c, userView(c));
			}
		});
		routes.put("user/dreams", new Action() {
			public Object run(Call c) throws ApiError {
				Store.User user = c.userArg("userId");
				List<Store.Dream> list = new ArrayList<Store.Dream>();
				for (Store.Dream dream : store.dreams.values()) {
					if (dream.ownerId == user.id && store.visible(dream, c.viewer)) {
						list.add(dream);
					}
				}
				return offsetPage(newestFirst(list), c, dreamView(c, false));
			}
		});
		routes.put("user/followed-dreams", new Action() {
			public Object run(Call c) throws ApiError {
				final Store.User user = c.userArg("userId");
				List<Store.Dream> list = new ArrayList<Store.Dream>();
				for (Store.Dream dream : store.dreams.values()) {
					if (dream.followers.containsKey(user.id) && store.visible(dream, c.viewer)) {
						list.add(dream);
					}
				}
				Collections.sort(list, new Comparator<Store.Dream>() {
					@Override
					public int compare(Store.Dream a, Store.Dream b) {
						return Long.compare(b.followers.get(user.id), a.followers.get(user.id));
					}
				});
				return offsetPage(list, c, dreamView(c, false));
			}
		});
	}

	private static List<String> hxIds(Call c) {
		List<String> ids = new ArrayList<String>();
		String value = c.str("hxIds");
		if (value != null) {
			for (String id : value.split(",")) {
				if (!id.trim().isEmpty()) {
					ids.add(id.trim());
				}
			}
		}
		return ids;
	}

	private Store.User userByHx(String hxId) {
		for (Store.User user : store.users.values()) {
			if (hxId.equals(user.hxId)) {
				return user;
			}
		}
		return null;
	}

	private static Function<Integer, Object> userView(final Call c) {
		return new Function<Integer, Object>() {
			@Override
			public Object apply(Integer id) {
				return c.views.user(id);
			}
		};
	}

	private static Function<Store.Dream, Object> dreamView(final Call c, final boolean withMoods) {
		return new Function<Store.Dream, Object>() {
			@Override
			public Object apply(Store.Dream dream) {
				return c.views.dream(dream, withMoods);
			}
		};
	}

	private static <T extends Store.Content> Function<T, Object> feedView(final Call c) {
		return new Function<T, Object>() {
			@Override
			public Object apply(T content) {
				return c.views.feed(content);
			}
		};
	}

	private static final ToLongFunction<Store.Content> CONTENT_TIME = new ToLongFunction<Store.Content>() {
		@Override
		public long applyAsLong(Store.Content content) {
			return content.timestamp;
		}
	};

	// ------------------------------------------------------------------ dreams, moods, articles, plans

	/** The item of the kind with the id in the argument, as the viewer may see it. */
	private Store.Content visibleContent(Call c, String kind, String idArg) throws ApiError {
		Store.Content content = store.content(kind, c.intArg(idArg, 0));
		if (content == null || !store.visible(content, c.viewer)) {
			throw new ApiError(ApiError.NOT_FOUND);
		}
		return content;
	}

	private Store.Content ownContent(Call c, String kind, String idArg) throws ApiError {
		Store.User me = c.me();
		Store.Content content = visibleContent(c, kind, idArg);
		if (content.ownerId != me.id) {
			throw new ApiError(ApiError.NO_PERMISSION);
		}
		return content;
	}

	private Store.Post newPost(Call c, String kind) throws ApiError {
		Store.User me = c.me();
		Store.Dream dream = (Store.Dream) ownContent(c, "dream", "dreamId");
		Store.Post post = new Store.Post();
		post.kind = kind;
		post.id = store.nextContentId++;
		post.ownerId = me.id;
		post.dreamId = dream.id;
		post.timestamp = Store.now();
		post.title = c.str("title");
		post.text = c.str("text");
		return post;
	}

	/** Links the mood to the topics its text names as #name#. */
	private void linkTopics(Store.Post post) {
		post.topicIds.clear();
		if (post.text == null) {
			return;
		}
		Matcher matcher = TOPIC_MENTION.matcher(post.text);
		while (matcher.find()) {
			for (Store.Topic topic : store.topics.values()) {
				if ((topic.targetType == 0 || topic.targetType == 6) && topic.title.equals(matcher.group(1))
						&& !post.topicIds.contains(topic.id)) {
					post.topicIds.add(topic.id);
				}
			}
		}
	}

	private static List<String> parseTags(String tags) {
		List<String> list = new ArrayList<String>();
		if (tags != null) {
			for (String tag : tags.split("[\\s,]+")) {
				if (!tag.isEmpty() && !list.contains(tag)) {
					list.add(tag);
				}
			}
		}
		return list;
	}

	private void deleteContent(Store.Content content) {
		if (content instanceof Store.Dream) {
			for (Store.Post post : store.postsOf((Store.Dream) content)) {
				deleteContent(post);
			}
			store.dreams.remove(content.id);
		} else {
			store.posts.remove(content.id);
		}
		for (Store.Reply reply : new ArrayList<Store.Reply>(store.replies.values())) {
			if (reply.kind.equals(content.kind) && reply.feedId == content.id) {
				store.replies.remove(reply.id);
			}
		}
	}

	private void contentActions() {
		routes.put("dream/add", new Action() {
			public Object run(Call c) throws ApiError {
				Store.User me = c.me();
				Store.Dream dream = new Store.Dream();
				dream.kind = "dream";
				dream.id = store.nextContentId++;
				dream.ownerId = me.id;
				dream.timestamp = Store.now();
				dream.title = c.need("title").trim();
				dream.text = c.str("text");
				dream.image = c.str("image");
				dream.deadline = c.longArg("deadline", 0);
				dream.channel = c.intArg("channel", 0);
				dream.tags = parseTags(c.str("tags"));
				dream.privateDream = c.flag("private");
				dream.status = 2;
				store.dreams.put(dream.id, dream);
				return idOf(dream.id);
			}
		});
		routes.put("dream/edit", new Action() {
			public Object run(Call c) throws ApiError {
				Store.Dream dream = (Store.Dream) ownContent(c, "dream", "id");
				dream.title = c.str("title", dream.title);
				dream.text = c.str("text", dream.text);
				dream.image = c.str("image", dream.image);
				dream.deadline = c.longArg("deadline", dream.deadline);
				if (c.args.containsKey("tags")) {
					dream.tags = parseTags(c.str("tags"));
				}
				dream.status = c.intArg("status", dream.status);
				dream.privateDream = c.flag("private", dream.privateDream);
				return null;
			}
		});
		routes.put("mood/add", new Action() {
			public Object run(Call c) throws ApiError {
				Store.Post mood = newPost(c, "mood");
				mood.image = c.str("image");
				mood.images = c.str("images");
				mood.deadline = c.longArg("deadline", 0);
				// A mood with a reminder time is a task under way; a plain mood has no state.
				mood.status = mood.deadline > 0 ? 2 : 0;
				if (mood.text == null && mood.images == null) {
					throw new ApiError(ApiError.BAD_ARGUMENT);
				}
				linkTopics(mood);
				store.posts.put(mood.id, mood);
				return idOf(mood.id);
			}
		});
		routes.put("mood/edit", new Action() {
			public Object run(Call c) throws ApiError {
				Store.Post mood = (Store.Post) ownContent(c, "mood", "id");
				mood.title = c.str("title", mood.title);
				if (c.str("text") != null) {
					mood.text = c.str("text");
					linkTopics(mood);
				}
				mood.deadline = c.longArg("deadline", mood.deadline);
				mood.status = c.intArg("status", mood.status);
				return null;
			}
		});
		routes.put("article/add", new Action() {
			public Object run(Call c) throws ApiError {
				Store.Post article = newPost(c, "article");
				c.need("title");
				c.need("text");
				store.posts.put(article.id, article);
				return idOf(article.id);
			}
		});
		routes.put("plan/add", new Action() {
			public Object run(Call c) throws ApiError {
				Store.Post plan = newPost(c, "plan");
				c.need("title");
				plan.deadline = c.longArg("deadline", 0);
				plan.status = 2;
				store.posts.put(plan.id, plan);
				return idOf(plan.id);
			}
		});
		routes.put("plan/edit", new Action() {
			public Object run(Call c) throws ApiError {
				Store.Post plan = (Store.Post) ownContent(c, "plan", "id");
				plan.title = c.str("title", plan.title);
				plan.text = c.str("text", plan.text);
				plan.image = c.str("image", plan.image);
				plan.images = c.str("images", plan.images);
				plan.deadline = c.longArg("deadline", plan.deadline);
				plan.status = c.intArg("status", plan.status);
				return idOf(plan.id);
			}
		});
		routes.put("plan/list", new Action() {
			public Object run(Call c) throws ApiError {
				Store.Dream dream = (Store.Dream) visibleContent(c, "dream", "dreamId");
				List<Store.Post> plans = new ArrayList<Store.Post>();
				for (Store.Post post : store.postsOf(dream)) {
					if ("plan".equals(post.kind)) {
						plans.add(post);
					}
				}
				// A timeline: the nearest deadline first.
				Collections.sort(plans, new Comparator<Store.Post>() {
					@Override
					public int compare(Store.Post a, Store.Post b) {
						return a.deadline != b.deadline ? Long.compare(a.deadline, b.deadline) : a.id - b.id;
					}
				});
				return offsetPage(plans, c, new Function<Store.Post, Object>() {
					@Override
					public Object apply(Store.Post plan) {
						return c.views.post(plan);
					}
				});
			}
		});
		routes.put("dream/news", new Action() {
			public Object run(Call c) throws ApiError {
				Store.Dream dream = (Store.Dream) visibleContent(c, "dream", "dreamId");
				return cursorPage(newestFirst(store.postsOf(dream)), CONTENT_TIME, c, Actions.<Store.Post>feedView(c));
			}
		});
		routes.put("dream/followers", new Action() {
			public Object run(Call c) throws ApiError {
				Store.Dream dream = (Store.Dream) visibleContent(c, "dream", "dreamId");
				List<Integer> ids = new ArrayList<Integer>(dream.followers.keySet());
				Collections.reverse(ids);
				return offsetPage(ids, c, userObjectView(c));
			}
		});
		for (final String kind : Store.FEED_KINDS) {
			routes.put(kind + "/detail", new Action() {
				public Object run(Call c) throws ApiError {
					return c.views.content(visibleContent(c, kind, "id"));
				}
			});
			routes.put(kind + "/delete", new Action() {
				public Object run(Call c) throws ApiError {
					deleteContent(ownContent(c, kind, "id"));
					return null;
				}
			});
			routes.put(kind + "/like", new Action() {
				public Object run(Call c) throws ApiError {
					Store.User me = c.me();
					Store.Content content = visibleContent(c, kind, "id");
					String key = "like:" + kind + ":" + content.id + ":" + me.id;
					if (content.likes.remove(me.id) != null) {
						store.removeNotifications(key);
					} else {
						content.likes.put(me.id, Store.now());
						if (content.ownerId != me.id) {
							Store.Notification n = store.notify(content.ownerId, 1, me.id, key);
							describeFeed(n, content);
						}
					}
					return likeResult(content.likes, me);
				}
			});
			routes.put(kind + "/likers", new Action() {
				public Object run(Call c) throws ApiError {
					Store.Content content = visibleContent(c, kind, "id");
					List<Integer> ids = new ArrayList<Integer>(content.likes.keySet());
					Collections.reverse(ids);
					// lastId continues after the liker of that id.
					int lastId = c.intArg("lastId", 0);
					if (lastId > 0 && ids.contains(lastId)) {
						ids = ids.subList(ids.indexOf(lastId) + 1, ids.size());
					}
					JSONArray list = new JSONArray();
					for (int id : ids) {
						list.add(userObjectView(c).apply(id));
					}
					return list;
				}
			});
			routes.put(kind + "/replies", new Action() {
				public Object run(Call c) throws ApiError {
					Store.Content content = visibleContent(c, kind, "id");
					Integer userId = c.intOrNull("userId");
					Integer toUserId = c.intOrNull("toUserId");
					List<Store.Reply> list = new ArrayList<Store.Reply>();
					for (Store.Reply reply : store.replies.values()) {
						if (!reply.kind.equals(kind) || reply.feedId != content.id) {
							continue;
						}
						// A private reply is seen by its writer, whom it answers and the feed's owner.
						if (reply.isPrivate && (c.viewer == null || (c.viewer.id != reply.ownerId
								&& c.viewer.id != reply.toUserId && c.viewer.id != content.ownerId))) {
							continue;
						}
						// With two users given: the replies between them, both ways.
						if (userId != null && toUserId != null
								&& !(reply.ownerId == userId && reply.toUserId == toUserId)
								&& !(reply.ownerId == toUserId && reply.toUserId == userId)) {
							continue;
						}
						list.add(0, reply);
					}
					return cursorPage(list, new ToLongFunction<Store.Reply>() {
						@Override
						public long applyAsLong(Store.Reply reply) {
							return reply.timestamp;
						}
					}, c, new Function<Store.Reply, Object>() {
						@Override
						public Object apply(Store.Reply reply) {
							return c.views.reply(reply);
						}
					});
				}
			});
			routes.put(kind + "/reply", new Action() {
				public Object run(Call c) throws ApiError {
					Store.User me = c.me();
					Store.Content content = visibleContent(c, kind, "id");
					Store.Reply reply = new Store.Reply();
					reply.id = store.nextContentId++;
					reply.kind = kind;
					reply.feedId = content.id;
					reply.ownerId = me.id;
					reply.text = c.need("text");
					reply.toUserId = c.intArg("toUserId", 0);
					reply.toReplyId = c.intArg("toReplyId", 0);
					reply.isPrivate = c.flag("private");
					reply.timestamp = Store.now();
					if (reply.toUserId > 0 && !store.users.containsKey(reply.toUserId)) {
						throw new ApiError(ApiError.USER_NOT_FOUND);
					}
					store.replies.put(reply.id, reply);
					String key = "reply:" + reply.id;
					// Whom the reply answers hears of it as a reply to his comment; the owner of
					// the feed hears of any other reply.
					if (reply.toUserId > 0 && reply.toUserId != me.id) {
						Store.Notification n = store.notify(reply.toUserId, 2, me.id, key);
						describeFeed(n, content);
						Store.Reply answered = store.replies.get(reply.toReplyId);
						n.itemType = 10 + Store.feedType(kind);
						n.itemText = answered != null ? answered.text : n.itemText;
						n.itemReplyText = reply.text;
						n.itemToUserId = reply.toUserId;
					}
					if (content.ownerId != me.id && content.ownerId != reply.toUserId) {
						Store.Notification n = store.notify(content.ownerId, 2, me.id, key);
						describeFeed(n, content);
						n.itemReplyText = reply.text;
						n.itemToUserId = reply.toUserId;
					}
					return idOf(reply.id);
				}
			});
			routes.put(kind + "/unreply", new Action() {
				public Object run(Call c) throws ApiError {
					Store.User me = c.me();
					Store.Reply reply = store.replies.get(c.intArg("id", 0));
					if (reply == null || !reply.kind.equals(kind)) {
						throw new ApiError(ApiError.NOT_FOUND);
					}
					Store.Content content = store.content(kind, reply.feedId);
					// The writer of a reply, or the owner of the feed under it, may delete it.
					if (reply.ownerId != me.id && (content == null || content.ownerId != me.id)) {
						throw new ApiError(ApiError.NO_PERMISSION);
					}
					store.replies.remove(reply.id);
					store.removeNotifications("reply:" + reply.id);
					return null;
				}
			});
			routes.put(kind + "/reply/like", new Action() {
				public Object run(Call c) throws ApiError {
					Store.User me = c.me();
					Store.Reply reply = store.replies.get(c.intArg("id", 0));
					Store.Content content = reply == null ? null : store.content(kind, reply.feedId);
					if (content == null || !reply.kind.equals(kind) || !store.visible(content, c.viewer)) {
						throw new ApiError(ApiError.NOT_FOUND);
					}
					String key = "like:reply:" + reply.id + ":" + me.id;
					if (reply.likes.remove(me.id) != null) {
						store.removeNotifications(key);
					} else {
						reply.likes.put(me.id, Store.now());
						if (reply.ownerId != me.id) {
							Store.Notification n = store.notify(reply.ownerId, 1, me.id, key);
							describeFeed(n, content);
							n.itemType = 10 + Store.feedType(kind);
							n.itemText = reply.text;
						}
					}
					return likeResult(reply.likes, me);
				}
			});
		}
	}

	private static JSONObject likeResult(Map<Integer, Long> likes, Store.User me) {
		JSONObject o = new JSONObject();
		o.put("nLikes", likes.size());
		o.put("isLiked", likes.containsKey(me.id));
		return o;
	}

	/** Sets the item of a notification to the feed it is about. */
	private void describeFeed(Store.Notification n, Store.Content content) {
		n.dreamId = store.dreamOf(content).id;
		n.itemType = Store.feedType(content.kind);
		n.itemId = content.id;
		n.itemTitle = content.title;
		n.itemText = content.text != null ? content.text : content.title;
		n.itemImage = content.image;
		n.itemStatus = content.status;
		n.itemDeadline = content.deadline;
	}

	private static Function<Integer, Object> userObjectView(final Call c) {
		return new Function<Integer, Object>() {
			@Override
			public Object apply(Integer id) {
				JSONObject o = new JSONObject();
				o.put("user", c.views.user(id));
				return o;
			}
		};
	}

	// ------------------------------------------------------------------ discovery, feeds, search, topics

	/** Everything the viewer may see, newest first: dreams and what was posted under them. */
	private List<Store.Content> allFeeds(Call c) {
		List<Store.Content> list = new ArrayList<Store.Content>();
		for (Store.Dream dream : store.dreams.values()) {
			if (store.visible(dream, c.viewer)) {
				list.add(dream);
			}
		}
		for (Store.Post post : store.posts.values()) {
			if (store.visible(post, c.viewer)) {
				list.add(post);
			}
		}
		return newestFirst(list);
	}

	/** Hot first: a stable sort, so equally hot items stay newest first. */
	private static <T> List<T> hottest(List<T> list, final Map<T, Integer> score) {
		Collections.sort(list, new Comparator<T>() {
			@Override
			public int compare(T a, T b) {
				return score.get(b) - score.get(a);
			}
		});
		return list;
	}

	private void listActions() {
		routes.put("discover/dreams", new Action() {
			public Object run(Call c) throws ApiError {
				int channel = c.intArg("channel", 0);
				boolean recommend = c.flag("recommend");
				List<Store.Dream> list = new ArrayList<Store.Dream>();
				Map<Store.Dream, Integer> score = new HashMap<Store.Dream, Integer>();
				for (Store.Content content : allFeeds(c)) {
					if (!(content instanceof Store.Dream)) {
						continue;
					}
					Store.Dream dream = (Store.Dream) content;
					if ((channel > 0 && dream.channel != channel) || dream.privateDream) {
						continue;
					}
					if (recommend && c.viewer != null
							&& (dream.ownerId == c.viewer.id || dream.followers.containsKey(c.viewer.id))) {
						continue;
					}
					list.add(dream);
					score.put(dream, dream.likes.size() + dream.followers.size());
				}
				return offsetPage(hottest(list, score), c, dreamView(c, true));
			}
		});
		routes.put("discover/users", new Action() {
			public Object run(Call c) throws ApiError {
				int channel = c.intArg("channel", 0);
				boolean recommend = c.flag("recommend");
				List<Store.User> list = new ArrayList<Store.User>();
				Map<Store.User, Integer> score = new HashMap<Store.User, Integer>();
				List<Store.User> newest = new ArrayList<Store.User>(store.users.values());
				Collections.reverse(newest);
				for (Store.User user : newest) {
					if (recommend && c.viewer != null
							&& (user.id == c.viewer.id || c.viewer.following.containsKey(user.id))) {
						continue;
					}
					// A dreamer has a dream others can see, in the channel when one is given.
					boolean dreamer = false;
					for (Store.Dream dream : store.dreams.values()) {
						dreamer |= dream.ownerId == user.id && !dream.privateDream
								&& (channel <= 0 || dream.channel == channel);
					}
					if (dreamer) {
						list.add(user);
						score.put(user, store.followersOf(user).size());
					}
				}
				return offsetPage(hottest(list, score), c, new Function<Store.User, Object>() {
					@Override
					public Object apply(Store.User user) {
						return c.views.userWithDreams(user);
					}
				});
			}
		});
		routes.put("feeds/hot", new Action() {
			public Object run(Call c) throws ApiError {
				int channel = c.intArg("channel", 0);
				List<Store.Content> list = new ArrayList<Store.Content>();
				Map<Store.Content, Integer> score = new HashMap<Store.Content, Integer>();
				for (Store.Content content : allFeeds(c)) {
					Store.Dream dream = store.dreamOf(content);
					if (dream.privateDream || (channel > 0 && dream.channel != channel)) {
						continue;
					}
					list.add(content);
					score.put(content, content.likes.size() + store.replyCount(content.kind, content.id));
				}
				return offsetPage(hottest(list, score), c, Actions.<Store.Content>feedView(c));
			}
		});
		routes.put("feeds/friends", new Action() {
			public Object run(Call c) throws ApiError {
				Store.User me = c.me();
				List<Store.Content> list = new ArrayList<Store.Content>();
				for (Store.Content content : allFeeds(c)) {
					Store.Dream dream = store.dreamOf(content);
					if (content.ownerId == me.id || me.following.containsKey(content.ownerId)
							|| dream.followers.containsKey(me.id)) {
						list.add(content);
					}
				}
				// The app pages this list by the time of its last feed.
				return cursorPage(list, CONTENT_TIME, c, Actions.<Store.Content>feedView(c));
			}
		});
		routes.put("search", new Action() {
			public Object run(Call c) throws ApiError {
				String keyword = c.need("keyword").trim().toLowerCase();
				int type = c.intArg("type", 0);
				if (type == 1) {
					List<Store.User> users = new ArrayList<Store.User>();
					for (Store.User user : store.users.values()) {
						if (contains(user.username, keyword)) {
							users.add(0, user);
						}
					}
					return offsetPage(users, c, new Function<Store.User, Object>() {
						@Override
						public Object apply(Store.User user) {
							return c.views.user(user);
						}
					});
				}
				List<Store.Content> found = new ArrayList<Store.Content>();
				for (Store.Content content : allFeeds(c)) {
					boolean isDream = content instanceof Store.Dream;
					if (isDream != (type == 0)) {
						continue;
					}
					boolean match = contains(content.title, keyword) || contains(content.text, keyword);
					if (isDream) {
						for (String tag : ((Store.Dream) content).tags) {
							match |= tag.toLowerCase().equals(keyword);
						}
					}
					if (match) {
						found.add(content);
					}
				}
				if (type == 0) {
					return offsetPage(found, c, new Function<Store.Content, Object>() {
						@Override
						public Object apply(Store.Content dream) {
							return c.views.dream((Store.Dream) dream, false);
						}
					});
				}
				return offsetPage(found, c, Actions.<Store.Content>feedView(c));
			}
		});
		routes.put("tag/hot", new Action() {
			public Object run(Call c) throws ApiError {
				final Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
				for (String tag : store.seedTags) {
					counts.put(tag, 0);
				}
				for (Store.Dream dream : store.dreams.values()) {
					if (!dream.privateDream) {
						for (String tag : dream.tags) {
							counts.put(tag, (counts.containsKey(tag) ? counts.get(tag) : 0) + 1);
						}
					}
				}
				List<String> tags = hottest(new ArrayList<String>(counts.keySet()), counts);
				return offsetPage(tags, c, new Function<String, Object>() {
					@Override
					public Object apply(String tag) {
						JSONObject o = new JSONObject();
						o.put("title", tag);
						return o;
					}
				});
			}
		});
		routes.put("topic/list", new Action() {
			public Object run(Call c) throws ApiError {
				// Type 4 (choosing a topic to write in): the topics the viewer wrote in come first.
				final boolean involvedFirst = "4".equals(c.str("type"));
				List<Store.Topic> list = new ArrayList<Store.Topic>();
				final Map<Store.Topic, Integer> score = new HashMap<Store.Topic, Integer>();
				for (Store.Topic topic : store.topics.values()) {
					if (topic.targetType == 0 || topic.targetType == 6) {
						list.add(topic);
						score.put(topic, topicPosts(c, Arrays.asList(topic.id)).size()
								+ (involvedFirst && c.views.involved(topic) ? 1 << 20 : 0));
					}
				}
				return offsetPage(hottest(list, score), c, topicView(c));
			}
		});
		routes.put("special/list", new Action() {
			public Object run(Call c) throws ApiError {
				List<Store.Topic> list = new ArrayList<Store.Topic>();
				for (Store.Topic topic : store.topics.values()) {
					if (topic.targetType == 7) {
						list.add(0, topic);
					}
				}
				return offsetPage(list, c, topicView(c));
			}
		});
		routes.put("topic/news", new Action() {
			public Object run(Call c) throws ApiError {
				Store.Topic topic = store.topics.get(c.intArg("topicId", 0));
				if (topic == null || topic.targetType == 7) {
					throw new ApiError(ApiError.NOT_FOUND);
				}
				return cursorPage(topicPosts(c, Arrays.asList(topic.id)), CONTENT_TIME, c,
						Actions.<Store.Post>feedView(c));
			}
		});
		routes.put("special/news", new Action() {
			public Object run(Call c) throws ApiError {
				Store.Topic special = store.topics.get(c.intArg("topicId", 0));
				if (special == null || special.targetType != 7) {
					throw new ApiError(ApiError.NOT_FOUND);
				}
				return cursorPage(topicPosts(c, special.topicIds), CONTENT_TIME, c, Actions.<Store.Post>feedView(c));
			}
		});
		routes.put("topic/banners", new Action() {
			public Object run(Call c) throws ApiError {
				return offsetPage(store.banners, c, topicView(c));
			}
		});
		routes.put("channel/list", new Action() {
			public Object run(Call c) throws ApiError {
				JSONArray list = new JSONArray();
				for (Store.Channel channel : store.channels.values()) {
					list.add(c.views.channel(channel));
				}
				return list;
			}
		});
		routes.put("channel/info", new Action() {
			public Object run(Call c) throws ApiError {
				Store.Channel channel = store.channels.get(c.intArg("channelId", 0));
				if (channel == null) {
					throw new ApiError(ApiError.NOT_FOUND);
				}
				return c.views.channel(channel);
			}
		});
	}

	private static boolean contains(String text, String keyword) {
		return text != null && text.toLowerCase().contains(keyword);
	}

	/** The moods in any of the topics that the viewer may see, newest first. */
	private List<Store.Post> topicPosts(Call c, List<Integer> topicIds) {
		List<Store.Post> list = new ArrayList<Store.Post>();
		for (Store.Post post : store.posts.values()) {
			if (store.visible(post, c.viewer) && !Collections.disjoint(post.topicIds, topicIds)) {
				list.add(post);
			}
		}
		return newestFirst(list);
	}

	private static Function<Store.Topic, Object> topicView(final Call c) {
		return new Function<Store.Topic, Object>() {
			@Override
			public Object apply(Store.Topic topic) {
				return c.views.topic(topic);
			}
		};
	}

	// ------------------------------------------------------------------ dream groups

	private Store.Group group(Call c) throws ApiError {
		Store.Group group = store.groups.get(c.intArg("groupId", 0));
		if (group == null) {
			throw new ApiError(ApiError.NOT_FOUND);
		}
		return group;
	}

	private Store.Group ownGroup(Call c) throws ApiError {
		Store.User me = c.me();
		Store.Group group = group(c);
		if (group.ownerId != me.id) {
			throw new ApiError(ApiError.NO_PERMISSION);
		}
		return group;
	}

	private Store.Notification groupNotice(Store.Group group, int ownerId, int fromUserId, int itemType) {
		Store.Notification n = store.notify(ownerId, 4, fromUserId, null);
		n.dreamId = group.dreamId;
		n.itemType = itemType;
		n.itemId = group.id;
		n.itemTitle = group.title;
		n.itemImage = group.image;
		if (itemType == 21) {
			n.itemAgreed = group.members.containsKey(ownerId);
		}
		return n;
	}

	private void groupActions() {
		routes.put("group/add", new Action() {
			public Object run(Call c) throws ApiError {
				Store.User me = c.me();
				Store.Dream dream = (Store.Dream) ownContent(c, "dream", "dreamId");
				Store.Group group = new Store.Group();
				group.id = store.nextContentId++;
				group.ownerId = me.id;
				group.dreamId = dream.id;
				group.createdTime = Store.now();
				group.title = c.need("title").trim();
				group.text = c.str("text");
				group.image = c.str("image");
				group.permission = c.flag("permission");
				group.hxGroupId = "tenyearsgroup" + group.id;
				group.members.put(me.id, dream.id);
				store.groups.put(group.id, group);
				return idOf(group.id);
			}
		});
		routes.put("group/edit", new Action() {
			public Object run(Call c) throws ApiError {
				Store.Group group = ownGroup(c);
				if (c.str("title") != null) {
					group.title = c.str("title").trim();
				}
				group.text = c.str("text", group.text);
				group.image = c.str("image", group.image);
				group.permission = c.flag("permission", group.permission);
				return null;
			}
		});
		routes.put("group/delete", new Action() {
			public Object run(Call c) throws ApiError {
				Store.User me = c.me();
				Store.Group group = group(c);
				if (group.ownerId == me.id) {
					// The creator dissolves the group; every other member is told.
					store.groups.remove(group.id);
					for (int memberId : group.members.keySet()) {
						if (memberId != me.id) {
							groupNotice(group, memberId, me.id, 22);
						}
					}
				} else if (group.members.remove(me.id) == null) {
					throw new ApiError(ApiError.NOT_MEMBER);
				}
				return null;
			}
		});
		routes.put("group/detail", new Action() {
			public Object run(Call c) throws ApiError {
				return c.views.group(group(c));
			}
		});
		routes.put("group/members", new Action() {
			public Object run(Call c) throws ApiError {
				JSONArray list = new JSONArray();
				for (int memberId : group(c).members.keySet()) {
					list.add(c.views.user(memberId));
				}
				return list;
			}
		});
		routes.put("group/join", new Action() {
			public Object run(Call c) throws ApiError {
				Store.User me = c.me();
				Store.Group group = group(c);
				Store.Dream dream = (Store.Dream) ownContent(c, "dream", "dreamId");
				if (group.members.containsKey(me.id)) {
					throw new ApiError(ApiError.ALREADY_MEMBER);
				}
				if (group.permission) {
					throw new ApiError(ApiError.NEED_APPLY);
				}
				group.members.put(me.id, dream.id);
				return idOf(group.id);
			}
		});
		routes.put("group/apply", new Action() {
			public Object run(Call c) throws ApiError {
				Store.User me = c.me();
				Store.Group group = group(c);
				Store.Dream dream = (Store.Dream) ownContent(c, "dream", "dreamId");
				if (group.members.containsKey(me.id)) {
					throw new ApiError(ApiError.ALREADY_MEMBER);
				}
				if (group.applications.containsKey(me.id)) {
					throw new ApiError(ApiError.ALREADY_APPLIED);
				}
				Store.Application application = new Store.Application();
				application.userId = me.id;
				application.dreamId = dream.id;
				application.reason = c.str("reason");
				Store.Notification n = groupNotice(group, group.ownerId, me.id, 20);
				n.dreamId = dream.id;
				n.itemText = application.reason;
				application.notificationId = n.id;
				group.applications.put(me.id, application);
				return idOf(group.id);
			}
		});
		routes.put("group/feedback", new Action() {
			public Object run(Call c) throws ApiError {
				Store.Group group = ownGroup(c);
				Store.Application application = group.applications.remove(c.intArg("userId", 0));
				if (application == null) {
					throw new ApiError(ApiError.NO_APPLICATION);
				}
				boolean agree = c.flag("agree");
				if (agree) {
					group.members.put(application.userId, application.dreamId);
				}
				Store.Notification asked = store.notification(application.notificationId);
				if (asked != null) {
					// 101 agreed, 102 refused: the application is answered.
					asked.itemStatus = agree ? 101 : 102;
					asked.viewed = true;
				}
				groupNotice(group, application.userId, group.ownerId, 21);
				return idOf(group.id);
			}
		});
		routes.put("group/news", new Action() {
			public Object run(Call c) throws ApiError {
				List<Store.Post> list = store.postsOf(group(c), c.viewer);
				return cursorPage(newestFirst(list), CONTENT_TIME, c, Actions.<Store.Post>feedView(c));
			}
		});
		routes.put("group/list", new Action() {
			public Object run(Call c) throws ApiError {
				Store.User me = c.flag("mine") ? c.me() : null;
				List<Store.Group> list = new ArrayList<Store.Group>();
				for (Store.Group group : store.groups.values()) {
					if (me == null || group.members.containsKey(me.id)) {
						list.add(0, group);
					}
				}
				return cursorPage(list, new ToLongFunction<Store.Group>() {
					@Override
					public long applyAsLong(Store.Group group) {
						return group.createdTime;
					}
				}, c, new Function<Store.Group, Object>() {
					@Override
					public Object apply(Store.Group group) {
						return c.views.group(group);
					}
				});
			}
		});
	}

	// ------------------------------------------------------------------ notifications

	/** Reminds the user of his dreams and plans whose deadline passed while under way or delayed. */
	private void remindDeadlines(Store.User me) {
		long now = Store.now();
		List<Store.Content> items = new ArrayList<Store.Content>(store.dreams.values());
		items.addAll(store.posts.values());
		for (Store.Content item : items) {
			boolean dream = item instanceof Store.Dream;
			if (item.ownerId != me.id || !(dream || "plan".equals(item.kind))) {
				continue;
			}
			if (item.deadline > 0 && item.deadline < now && (item.status == 2 || item.status == 3)
					&& item.remindedDeadline != item.deadline) {
				item.remindedDeadline = item.deadline;
				Store.Notification n = store.notify(me.id, 4, 0, null);
				n.dreamId = store.dreamOf(item).id;
				n.itemType = dream ? 100 : 101;
				n.itemId = item.id;
				n.itemTitle = item.title;
				n.itemText = item.title;
				n.itemStatus = item.status;
				n.itemDeadline = item.deadline;
			}
		}
	}

	private void notificationActions() {
		routes.put("notification/list", new Action() {
			public Object run(Call c) throws ApiError {
				Store.User me = c.me();
				remindDeadlines(me);
				int type = c.intArg("type", 0);
				List<Store.Notification> list = new ArrayList<Store.Notification>();
				for (Store.Notification n : store.notifications) {
					if (n.ownerId == me.id && n.type == type) {
						list.add(0, n);
					}
				}
				return offsetPage(list, c, new Function<Store.Notification, Object>() {
					@Override
					public Object apply(Store.Notification n) {
						return c.views.notification(n);
					}
				});
			}
		});
		routes.put("notification/num", new Action() {
			public Object run(Call c) throws ApiError {
				Store.User me = c.me();
				remindDeadlines(me);
				int[] counts = new int[5];
				for (Store.Notification n : store.notifications) {
					if (n.ownerId == me.id && !n.viewed && n.type >= 1 && n.type <= 4) {
						counts[n.type]++;
					}
				}
				JSONObject o = new JSONObject();
				o.put("like", counts[1]);
				o.put("reply", counts[2]);
				o.put("follow", counts[3]);
				o.put("system", counts[4]);
				return o;
			}
		});
		routes.put("notification/viewed", new Action() {
			public Object run(Call c) throws ApiError {
				Store.User me = c.me();
				Store.Notification viewed = store.notification(c.intArg("id", 0));
				if (viewed == null || viewed.ownerId != me.id) {
					throw new ApiError(ApiError.NOT_FOUND);
				}
				// Seen up to here: this one and the older ones of its kind.
				for (Store.Notification n : store.notifications) {
					if (n.ownerId == me.id && n.type == viewed.type && n.id <= viewed.id) {
						n.viewed = true;
					}
				}
				return null;
			}
		});
	}
}
