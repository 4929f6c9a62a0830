/*
 * Stand-in for the app's HTTP backend: the JSON the app reads. Field names are the property
 * names of the app's beans (me.tenyears.futureline.beans), which the app parses with fastjson;
 * flags such as isLiked or isFollowing keep their "is". Everything is seen by one viewer (the
 * user of the token, or nobody).
 */
package standin.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the JSON objects the app reads for users, dreams, posts, replies, topics, channels,
 * groups, notifications and accounts, all as seen by the one viewer fixed at construction, who may
 * be null. Each builder reads the shared Store and nests others: a post embeds its dream, a dream
 * embeds its owner's user object, and the dream and post counts of a user or channel take only
 * what Store.visible lets the viewer see. Flags that depend on the viewer, such as isLiked,
 * isFollowing and isJoined, are false when there is no viewer. Picture fields passed through url
 * gain the base URL unless they are null, empty or already contain a scheme.
 */
final class Views {

	/** How many recent likers a liked item carries. */
	private static final int LIKES_SHOWN = 10;

	private final Store store;
	private final Store.User viewer;
	private final String baseUrl;

	Views(Store store, Store.User viewer, String baseUrl) {
		this.store = store;
		this.viewer = viewer;
		this.baseUrl = baseUrl;
	}

	/** Paths drawn by this server become full URLs; URLs the app sent stay as they are. */
	String url(String path) {
		if (path == null || path.isEmpty() || path.contains("://")) {
			return path;
		}
		return baseUrl + path;
	}

	private boolean isViewer(int userId) {
		return viewer != null && viewer.id == userId;
	}

	JSONObject user(Store.User u) {
		if (u == null) {
			return null;
		}
		JSONObject o = new JSONObject();
		o.put("id", u.id);
		o.put("timestamp", u.timestamp);
		o.put("username", u.username);
		o.put("avatar", url(u.avatar));
		o.put("image", u.image);
		o.put("motto", u.motto);
		o.put("currentDesc", u.currentDesc);
		o.put("futureDesc", u.futureDesc);
		o.put("gender", u.gender);
		o.put("age", u.age);
		o.put("city", u.city);
		o.put("hxId", u.hxId);
		if (isViewer(u.id)) {
			// Only the user himself gets the password of his chat account.
			o.put("hxPassword", u.hxPassword);
		}
		o.put("relationship", relationship(u));
		int nDreams = 0, nMoods = 0, nPlans = 0, nPosts = 0, nLikes = 0;
		for (Store.Dream d : store.dreams.values()) {
			if (d.ownerId == u.id && store.visible(d, viewer)) {
				nDreams++;
				nLikes += d.likes.size();
			}
		}
		for (Store.Post p : store.posts.values()) {
			if (p.ownerId == u.id && store.visible(p, viewer)) {
				nPosts++;
				nLikes += p.likes.size();
				if ("mood".equals(p.kind)) {
					nMoods++;
				} else if ("plan".equals(p.kind)) {
					nPlans++;
				}
			}
		}
		JSONObject stats = new JSONObject();
		stats.put("nDreams", nDreams);
		stats.put("nMoods", nMoods);
		stats.put("nPlans", nPlans);
		stats.put("nPosts", nPosts);
		stats.put("nLikes", nLikes);
		stats.put("nFollowers", store.followersOf(u).size());
		stats.put("nFollowing", u.following.size());
		o.put("stats", stats);
		return o;
	}

	/** Whether the viewer follows the user and the user follows the viewer. */
	JSONObject relationship(Store.User u) {
		JSONObject relationship = new JSONObject();
		relationship.put("isFollowing", viewer != null && viewer.following.containsKey(u.id));
		relationship.put("isFollower", viewer != null && u.following.containsKey(viewer.id));
		return relationship;
	}

	JSONObject user(int userId) {
		return user(store.users.get(userId));
	}

	/** A user with his dreams that the viewer may see, as the discovery lists show him. */
	JSONObject userWithDreams(Store.User u) {
		JSONObject o = user(u);
		JSONArray list = new JSONArray();
		for (Store.Dream d : store.dreams.values()) {
			if (d.ownerId == u.id && store.visible(d, viewer)) {
				list.add(dream(d, false));
			}
		}
		o.put("dreams", list);
		return o;
	}

	private JSONArray likes(Store.Content c) {
		List<Integer> ids = new ArrayList<Integer>(c.likes.keySet());
		JSONArray list = new JSONArray();
		for (int i = ids.size() - 1; i >= 0 && list.size() < LIKES_SHOWN; i--) {
			JSONObject like = new JSONObject();
			like.put("user", user(ids.get(i)));
			list.add(like);
		}
		return list;
	}

	/** The fields every item shows: its id, time, title, text and picture. */
	private JSONObject item(int id, long timestamp, String title, String text, String image) {
		JSONObject o = new JSONObject();
		o.put("id", id);
		o.put("timestamp", timestamp);
		o.put("title", title);
		o.put("text", text);
		o.put("image", url(image));
		return o;
	}

	/** The fields a dream, mood, article and plan all show. */
	private JSONObject contentItem(Store.Content c) {
		JSONObject o = item(c.id, c.timestamp, c.title, c.text, c.image);
		o.put("deadline", c.deadline);
		o.put("status", c.status);
		o.put("isLiked", viewer != null && c.likes.containsKey(viewer.id));
		o.put("likes", likes(c));
		return o;
	}

	JSONObject dream(Store.Dream d, boolean withMoods) {
		JSONObject o = contentItem(d);
		o.put("channel", d.channel);
		o.put("tags", d.tags);
		o.put("privateDream", d.privateDream);
		o.put("isFollowing", viewer != null && d.followers.containsKey(viewer.id));
		o.put("user", user(d.ownerId));
		List<Store.Post> posts = store.postsOf(d);
		int nMoods = 0, nPlans = 0;
		for (Store.Post p : posts) {
			if ("mood".equals(p.kind)) {
				nMoods++;
			} else if ("plan".equals(p.kind)) {
				nPlans++;
			}
		}
		JSONObject stats = new JSONObject();
		stats.put("nLikes", d.likes.size());
		stats.put("nFollowers", d.followers.size());
		stats.put("nReplies", store.replyCount("dream", d.id));
		stats.put("nMoods", nMoods);
		stats.put("nPlans", nPlans);
		stats.put("nPosts", posts.size());
		o.put("stats", stats);
		if (withMoods) {
			JSONArray moods = new JSONArray();
			for (int i = posts.size() - 1; i >= 0 && moods.size() < 3; i--) {
				if ("mood".equals(posts.get(i).kind)) {
					moods.add(post(posts.get(i)));
				}
			}
			o.put("moods", moods);
		}
		return o;
	}

	JSONObject post(Store.Post p) {
		JSONObject o = contentItem(p);
		o.put("images", p.images);
		o.put("dream", dream(store.dreams.get(p.dreamId), false));
		JSONArray topics = new JSONArray();
		for (int topicId : p.topicIds) {
			Store.Topic topic = store.topics.get(topicId);
			if (topic != null) {
				topics.add(topic(topic));
			}
		}
		o.put("topics", topics);
		JSONObject stats = new JSONObject();
		stats.put("nLikes", p.likes.size());
		stats.put("nReplies", store.replyCount(p.kind, p.id));
		o.put("stats", stats);
		return o;
	}

	JSONObject content(Store.Content c) {
		return c instanceof Store.Dream ? dream((Store.Dream) c, false) : post((Store.Post) c);
	}

	/** A Feed holds its item in the slot of its kind; a plan goes into "timeline". */
	JSONObject feed(Store.Content c) {
		JSONObject o = new JSONObject();
		JSONObject item = content(c);
		if ("article".equals(c.kind) && c.text != null) {
			// A list takes an article's text plain: its tags go but for the <br> that the list maps.
			item.put("text", c.text.replaceAll("<(?!br>)[^<>]+>", ""));
		}
		o.put("plan".equals(c.kind) ? "timeline" : c.kind, item);
		return o;
	}

	JSONObject reply(Store.Reply r) {
		JSONObject o = new JSONObject();
		o.put("id", r.id);
		o.put("timestamp", r.timestamp);
		o.put("text", r.text);
		o.put("user", user(r.ownerId));
		if (r.toUserId > 0) {
			o.put("toUser", user(r.toUserId));
		}
		o.put("isPrivate", r.isPrivate);
		o.put("isLiked", viewer != null && r.likes.containsKey(viewer.id));
		JSONObject stats = new JSONObject();
		stats.put("nLikes", r.likes.size());
		o.put("stats", stats);
		return o;
	}

	JSONObject topic(Store.Topic t) {
		JSONObject o = item(t.id, t.timestamp, t.title, t.text, t.image);
		o.put("tag", t.tag);
		o.put("targetType", t.targetType);
		o.put("targetId", t.targetId);
		o.put("targetUrl", t.targetUrl);
		o.put("official", t.official);
		o.put("involved", involved(t));
		return o;
	}

	/** Whether the viewer has published a mood into the topic. */
	boolean involved(Store.Topic t) {
		if (viewer == null) {
			return false;
		}
		for (Store.Post p : store.posts.values()) {
			if (p.ownerId == viewer.id && p.topicIds.contains(t.id)) {
				return true;
			}
		}
		return false;
	}

	JSONObject channel(Store.Channel ch) {
		JSONObject o = new JSONObject();
		o.put("id", ch.id);
		o.put("title", ch.title);
		o.put("image", url(ch.image));
		o.put("banner", url(ch.banner));
		int nDreams = 0, nPosts = 0;
		for (Store.Dream d : store.dreams.values()) {
			if (d.channel == ch.id && store.visible(d, viewer)) {
				nDreams++;
				nPosts += store.postsOf(d).size();
			}
		}
		JSONObject stats = new JSONObject();
		stats.put("nDreams", nDreams);
		stats.put("nPosts", nPosts);
		o.put("stats", stats);
		return o;
	}

	JSONObject group(Store.Group g) {
		JSONObject o = item(g.id, g.createdTime, g.title, g.text, g.image);
		o.put("hxGroupId", g.hxGroupId);
		o.put("permission", g.permission);
		o.put("createdTime", g.createdTime);
		o.put("isJoined", viewer != null && g.members.containsKey(viewer.id));
		o.put("isApplying", viewer != null && g.applications.containsKey(viewer.id));
		o.put("user", user(g.ownerId));
		Store.Dream dream = store.dreams.get(g.dreamId);
		if (dream != null) {
			o.put("dream", dream(dream, false));
		}
		if (viewer != null && g.members.containsKey(viewer.id)) {
			Store.Dream joinDream = store.dreams.get(g.members.get(viewer.id));
			if (joinDream != null) {
				o.put("joinDream", dream(joinDream, false));
			}
		}
		JSONArray members = new JSONArray();
		for (int memberId : g.members.keySet()) {
			members.add(user(memberId));
		}
		o.put("members", members);
		JSONObject stats = new JSONObject();
		stats.put("nMembers", g.members.size());
		stats.put("nPosts", store.postsOf(g, viewer).size());
		o.put("stats", stats);
		return o;
	}

	JSONObject notification(Store.Notification n) {
		JSONObject o = new JSONObject();
		o.put("id", n.id);
		o.put("timestamp", n.timestamp);
		o.put("notificationType", n.type);
		o.put("isViewed", n.viewed);
		o.put("user", user(n.fromUserId));
		Store.Dream dream = store.dreams.get(n.dreamId);
		if (dream != null) {
			o.put("dream", dream(dream, false));
		}
		JSONObject item = new JSONObject();
		item.put("type", n.itemType);
		item.put("id", n.itemId);
		item.put("title", n.itemTitle);
		item.put("text", n.itemText);
		item.put("replyText", n.itemReplyText);
		item.put("image", url(n.itemImage));
		item.put("url", n.itemUrl);
		if (n.itemToUserId > 0) {
			item.put("toUser", user(n.itemToUserId));
		}
		item.put("agreed", n.itemAgreed);
		item.put("status", n.itemStatus);
		item.put("deadline", n.itemDeadline);
		o.put("item", item);
		return o;
	}

	JSONObject account(Store.User u) {
		JSONObject o = new JSONObject();
		o.put("id", u.id);
		o.put("timestamp", u.timestamp);
		o.put("email", u.email);
		o.put("mobile", u.mobile);
		o.put("createAt", u.timestamp);
		o.put("lastLogin", u.lastLogin);
		o.put("loginTimes", u.loginTimes);
		o.put("vip", 0);
		JSONObject openid = new JSONObject();
		String wechat = u.openIds.get("wechat");
		openid.put("wechat", wechat == null ? "" : wechat);
		o.put("openid", openid);
		return o;
	}

	/** The account just signed in, as LoginAccount. */
	JSONObject loginAccount(Store.User u, String token) {
		JSONObject o = new JSONObject();
		o.put("uid", u.id);
		o.put("token", token);
		o.put("first", u.loginTimes <= 1);
		return o;
	}

	JSONObject avatar(Store.User u) {
		JSONObject o = new JSONObject();
		o.put("text", u.avatarText);
		o.put("color", u.avatarColor);
		o.put("bgColor", u.avatarBgColor);
		o.put("bgImage", u.avatarBgImage);
		return o;
	}
}
