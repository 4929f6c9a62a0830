/*
 * Stand-in for the app's HTTP backend: the data it keeps, all in memory. Users, their content,
 * likes, follows, groups and notifications come from what users do; only the product manager's
 * account, channels, topics, specials, banners and a few tags are seeded, in their plainest form.
 */
package standin.server;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Store {

	static final String[] FEED_KINDS = {"dream", "mood", "article", "plan"};

	static final class User {
		int id;
		long timestamp;
		String mobile;
		String email;
		String passwordMd5;
		/** Third-party accounts: login type (wechat, sina, qq) to open id. */
		Map<String, String> openIds = new LinkedHashMap<String, String>();
		long lastLogin;
		int loginTimes;
		String username;
		/** Path of the rendered avatar on this server, with a version so caches refresh. */
		String avatar;
		String image;
		String motto;
		String currentDesc;
		String futureDesc;
		String city;
		int gender;
		int age;
		String hxId;
		String hxPassword;
		String avatarText;
		String avatarColor;
		String avatarBgColor;
		String avatarBgImage;
		int avatarVersion;
		/** The users this one follows, with the time of the follow. */
		LinkedHashMap<Integer, Long> following = new LinkedHashMap<Integer, Long>();
	}

	/** A dream, mood, article or plan. */
	static class Content {
		String kind;
		int id;
		int ownerId;
		long timestamp;
		String title;
		String text;
		String image;
		long deadline;
		int status;
		/** The deadline a reminder was last sent for, so each deadline is reminded once. */
		long remindedDeadline;
		LinkedHashMap<Integer, Long> likes = new LinkedHashMap<Integer, Long>();
	}

	static final class Dream extends Content {
		int channel;
		List<String> tags = new ArrayList<String>();
		boolean privateDream;
		LinkedHashMap<Integer, Long> followers = new LinkedHashMap<Integer, Long>();
	}

	/** A mood, article or plan under a dream. */
	static final class Post extends Content {
		int dreamId;
		String images;
		List<Integer> topicIds = new ArrayList<Integer>();
	}

	static final class Reply {
		int id;
		String kind;
		int feedId;
		int ownerId;
		int toUserId;
		int toReplyId;
		String text;
		boolean isPrivate;
		long timestamp;
		LinkedHashMap<Integer, Long> likes = new LinkedHashMap<Integer, Long>();
	}

	static final class Application {
		int userId;
		int dreamId;
		String reason;
		int notificationId;
	}

	static final class Group {
		int id;
		int ownerId;
		int dreamId;
		long createdTime;
		String title;
		String text;
		String image;
		String hxGroupId;
		boolean permission;
		/** Member to the dream he joined with; the creator is the first member. */
		LinkedHashMap<Integer, Integer> members = new LinkedHashMap<Integer, Integer>();
		LinkedHashMap<Integer, Application> applications = new LinkedHashMap<Integer, Application>();
	}

	/** A topic, a special (targetType 7) or a banner entry pointing elsewhere. */
	static final class Topic {
		int id;
		long timestamp;
		String title;
		String text;
		String image;
		String tag;
		int targetType;
		int targetId;
		String targetUrl;
		boolean official;
		/** For a special: the topics whose moods it gathers. */
		List<Integer> topicIds = new ArrayList<Integer>();
	}

	static final class Channel {
		int id;
		String title;
		String image;
		String banner;
	}

	static final class Notification {
		int id;
		int ownerId;
		/** 1 like, 2 reply, 3 follow, 4 system. */
		int type;
		int fromUserId;
		int dreamId;
		long timestamp;
		boolean viewed;
		/** What made it, so undoing the act (an unlike, an unfollow) takes it back. */
		String key;
		int itemType;
		int itemId;
		String itemTitle;
		String itemText;
		String itemReplyText;
		String itemImage;
		String itemUrl;
		int itemToUserId;
		boolean itemAgreed;
		int itemStatus;
		long itemDeadline;
	}

	static final class Feedback {
		int userId;
		String type;
		String content;
		String images;
		String contact;
		String device;
		long timestamp;
	}

	private final SecureRandom random = new SecureRandom();

	int nextUserId = 1;
	int nextContentId = 1;
	int nextNotificationId = 1;

	final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	final Map<String, Integer> sessions = new HashMap<String, Integer>();
	/** The last verification code sent to each mobile number or email address. */
	final Map<String, String> codes = new HashMap<String, String>();
	final Map<Integer, Dream> dreams = new LinkedHashMap<Integer, Dream>();
	final Map<Integer, Post> posts = new LinkedHashMap<Integer, Post>();
	final Map<Integer, Reply> replies = new LinkedHashMap<Integer, Reply>();
	final Map<Integer, Group> groups = new LinkedHashMap<Integer, Group>();
	final Map<Integer, Topic> topics = new LinkedHashMap<Integer, Topic>();
	final List<Topic> banners = new ArrayList<Topic>();
	final Map<Integer, Channel> channels = new LinkedHashMap<Integer, Channel>();
	final List<Notification> notifications = new ArrayList<Notification>();
	final List<Feedback> feedbacks = new ArrayList<Feedback>();
	final List<String> seedTags = new ArrayList<String>();

	Store() {
		seed();
	}

	private void seed() {
		// Account 1 is the product manager, whom the feedback screen's chat reaches (pm_id in the
		// online config stand-in's settings); nobody signs in as him.
		newUser().username = "Product manager";
		String[][] channelRows = {
				{"Life", "8a9bb0"}, {"Study", "5fb0e6"}, {"Work", "f0a04b"}, {"Innovation", "4bc0c0"},
				{"Health", "e86a6a"}, {"Travel", "6cc08b"}, {"Art", "a07ad8"}, {"Love", "f07aa0"}};
		int channelId = 1;
		for (String[] row : channelRows) {
			Channel channel = new Channel();
			channel.id = channelId++;
			channel.title = row[0];
			channel.image = solidImage(row[1]);
			channel.banner = solidImage(row[1]);
			channels.put(channel.id, channel);
		}
		Topic reading = addTopic("Reading", "Books that change how you see your future", "5fb0e6", 0, false);
		Topic running = addTopic("Running", "Every kilometre on the way to a goal", "6cc08b", 0, false);
		Topic firstStep = addTopic("FirstStep", "The first thing you did for your dream", "f0a04b", 6, true);
		Topic special = addTopic("Start small", "Small steps towards big dreams", "a07ad8", 7, true);
		special.topicIds.addAll(Arrays.asList(firstStep.id, running.id));
		for (Topic target : new Topic[] {firstStep, special, reading}) {
			Topic banner = new Topic();
			banner.id = target.id;
			banner.timestamp = target.timestamp;
			banner.title = target.title;
			banner.text = target.text;
			banner.image = target.image;
			banner.targetType = target.targetType;
			banner.targetId = target.id;
			banner.official = target.official;
			banners.add(banner);
		}
		seedTags.addAll(Arrays.asList("reading", "running", "travel", "music", "english", "career",
				"painting", "health"));
	}

	private Topic addTopic(String title, String text, String color, int targetType, boolean official) {
		Topic topic = new Topic();
		topic.id = nextContentId++;
		topic.timestamp = now();
		topic.title = title;
		topic.text = text;
		topic.image = solidImage(color);
		topic.targetType = targetType;
		topic.targetId = topic.id;
		topic.official = official;
		topics.put(topic.id, topic);
		return topic;
	}

	/** A plain square of one colour, drawn by this server. */
	static String solidImage(String hexColor) {
		return "image/solid/" + hexColor + ".png";
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	String newToken(User user) {
		String token = randomHex(16);
		sessions.put(token, user.id);
		return token;
	}

	String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}

	String newCode() {
		return String.format("%06d", random.nextInt(1000000));
	}

	static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte x : digest) {
				sb.append(String.format("%02x", x & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	User newUser() {
		User user = new User();
		user.id = nextUserId++;
		user.timestamp = now();
		user.hxId = "tenyears" + user.id;
		user.hxPassword = randomHex(8);
		users.put(user.id, user);
		return user;
	}

	/** The account whose mobile number or email is the given name. */
	User findAccount(String name) {
		if (name == null || name.isEmpty()) {
			return null;
		}
		for (User user : users.values()) {
			if (name.equalsIgnoreCase(user.mobile) || name.equalsIgnoreCase(user.email)) {
				return user;
			}
		}
		return null;
	}

	User findByOpenId(String type, String openId) {
		for (User user : users.values()) {
			if (openId.equals(user.openIds.get(type))) {
				return user;
			}
		}
		return null;
	}

	Content content(String kind, int id) {
		Content content = "dream".equals(kind) ? dreams.get(id) : posts.get(id);
		return content != null && content.kind.equals(kind) ? content : null;
	}

	Dream dreamOf(Content content) {
		return content instanceof Dream ? (Dream) content : dreams.get(((Post) content).dreamId);
	}

	/** Others see a private dream and everything under it only when it is their own. */
	boolean visible(Content content, User viewer) {
		Dream dream = dreamOf(content);
		return dream != null && (!dream.privateDream || (viewer != null && viewer.id == dream.ownerId));
	}

	List<Post> postsOf(Dream dream) {
		List<Post> list = new ArrayList<Post>();
		for (Post post : posts.values()) {
			if (post.dreamId == dream.id) {
				list.add(post);
			}
		}
		return list;
	}

	/** The posts under the dreams that the group's members joined with, that the viewer may see. */
	List<Post> postsOf(Group group, User viewer) {
		List<Post> list = new ArrayList<Post>();
		for (Post post : posts.values()) {
			if (group.members.containsValue(post.dreamId) && visible(post, viewer)) {
				list.add(post);
			}
		}
		return list;
	}

	/** How many replies the feed of the kind and id has. */
	int replyCount(String kind, int feedId) {
		int n = 0;
		for (Reply reply : replies.values()) {
			if (reply.kind.equals(kind) && reply.feedId == feedId) {
				n++;
			}
		}
		return n;
	}

	List<Integer> followersOf(User user) {
		List<Integer> list = new ArrayList<Integer>();
		for (User other : users.values()) {
			if (other.following.containsKey(user.id)) {
				list.add(other.id);
			}
		}
		return list;
	}

	Notification notify(int ownerId, int type, int fromUserId, String key) {
		Notification n = new Notification();
		n.id = nextNotificationId++;
		n.ownerId = ownerId;
		n.type = type;
		n.fromUserId = fromUserId;
		n.key = key;
		n.timestamp = now();
		notifications.add(n);
		return n;
	}

	void removeNotifications(String key) {
		for (int i = notifications.size() - 1; i >= 0; i--) {
			if (key.equals(notifications.get(i).key)) {
				notifications.remove(i);
			}
		}
	}

	Notification notification(int id) {
		for (Notification n : notifications) {
			if (n.id == id) {
				return n;
			}
		}
		return null;
	}

	/** The feed type number the notifications use: 1 dream, 2 mood, 3 article, 4 plan. */
	static int feedType(String kind) {
		return Arrays.asList(FEED_KINDS).indexOf(kind) + 1;
	}
}
