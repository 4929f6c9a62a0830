/*
 * Runs the main screen's jobs end to end: the tabs and their login gate, the Explore page's
 * modules, the hot lists behind each More button, channels, topic banners and the Feed tab. Each
 * test creates users and content through TestSupport.call, which returns the server's JSON reply,
 * then builds MainActivity and polls with await. await advances the main looper clock in 50 ms
 * steps until a view or server condition holds. user, add and crowd build the data, explore opens
 * the loaded Explore page, and page, rows and twoPages read fragments and list rows.
 */
package me.tenyears.futureline;

import static me.tenyears.futureline.TestSupport.call;
import static me.tenyears.futureline.TestSupport.idleUntil;
import static me.tenyears.futureline.TestSupport.next;
import static me.tenyears.futureline.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import it.sephiroth.android.library.widget.HListView;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.views.SwipeRefreshListView;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.DreamGroup;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.beans.LoginAccount;
import me.tenyears.futureline.beans.Mood;
import me.tenyears.futureline.beans.RootObject;
import me.tenyears.futureline.beans.Topic;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.consts.TenYearsConst.BroadcastAction;
import me.tenyears.futureline.fragments.DiscoveryFragment;
import me.tenyears.futureline.fragments.FeedFragment;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.views.ChannelContentView;
import me.tenyears.futureline.views.FeedView;
import me.tenyears.futureline.views.TopicHomeView;

/** The main screen, its Explore and Feed tabs, the hot lists, channels and topics. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {

	/**
	 * Shared by every user this class creates; the returning-user login sends its MD5 form, as
	 * TestSupport.md5 gives it.
	 */
	private static final String PASSWORD = "secret1";
	/**
	 * Static, so crowd() adds its 21 users only once while this class is loaded; later tests reuse
	 * that data.
	 */
	private static boolean crowded;
	private TenYearsApplication app;
	/**
	 * Set by explore() or by a test before page() is used, since page() reads this activity's
	 * fragment manager.
	 */
	private MainActivity main;

	@Before
	public void setUp() {
		TestSupport.setUp();
		app = (TenYearsApplication) RuntimeEnvironment.getApplication();
		app.initChat(); // as SplashActivity does
	}

	/** A new user with a filled profile, kept as the app's login; a returning one unless first. */
	private static LoginAccount user(String name, boolean first) {
		// newUser makes the account and user/settings fills its profile. With first set, the
		// account is returned as created; otherwise it logs in again and TestSupport records that
		// second login.
		LoginAccount account = TestSupport.newUser(PASSWORD);
		call("user/settings", "token", account.getToken(), "username", name, "city", "Rome",
				"currentDesc", "today", "futureDesc", "tomorrow", "age", "30");
		if (first) {
			return account;
		}
		JSONObject login = call("account/login", "username", account.getUsername(), "password", TestSupport.md5(PASSWORD));
		return TestSupport.loggedIn(account.getUsername(), login.getObject("data", LoginAccount.class), PASSWORD);
	}

	private static int add(LoginAccount user, String url, String... nameValues) {
		// The token pair goes after the caller's pairs. For example, add(u, "dream/add", "title",
		// "X") sends title=X and then token=<u's token>, and the id in the reply's data object is
		// returned.
		List<String> args = new ArrayList<String>(Arrays.asList(nameValues));
		args.addAll(Arrays.asList("token", user.getToken()));
		return call(url, args.toArray(new String[0])).getJSONObject("data").getIntValue("id");
	}

	/** More than a page (20) of dreamers, dreams and feeds, some of them liked and followed. */
	private static void crowd() {
		if (crowded) {
			return;
		}
		crowded = true;
		// 21 people, one more than a page of 20, so every hot list needs a load-more.
		LoginAccount[] people = new LoginAccount[21];
		for (int i = 0; i < people.length; i++) {
			people[i] = user("Crowd " + i, true);
			// Channels cycle 1 to 8; for example, person 9 gets channel 9 % 8 + 1 = 2.
			int dream = add(people[i], "dream/add", "title", "Crowd dream " + i, "channel", String.valueOf(i % 8 + 1));
			add(people[i], "mood/add", "dreamId", String.valueOf(dream), "text", "Crowd mood " + i);
			// Person i gets i % 3 likes and followers from people[0] up to people[i % 3 - 1], all
			// created earlier since i % 3 ≤ i. For example, person 5 is liked and followed by
			// persons 0 and 1, which gives the hot lists unequal scores to order.
			for (int j = 0; j < i % 3; j++) {
				call("dream/like", "token", people[j].getToken(), "id", String.valueOf(dream));
				call("user/follow", "token", people[j].getToken(), "id", String.valueOf(people[i].getUid()));
			}
		}
	}

	/** Runs the main looper, with its clock, until the condition holds. */
	private static void await(final Callable<Boolean> condition) {
		// Each check first advances the main looper's clock by 50 ms, so delayed posts and timed
		// work can run; idleUntil repeats this until the condition returns true.
		idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return condition.call();
		});
	}

	private static String started(Activity activity) {
		// A one-slot array lets the lambda keep the intent it found. getNextStartedActivity takes
		// the intent off the queue, so each call sees the next started activity.
		Intent[] intent = new Intent[1];
		await(() -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return intent[0].getComponent().getClassName();
	}

	/**
	 * Returns null while no fragment of that class exists yet; the Feed tab's fragment, for
	 * example, appears only after its tab is clicked.
	 */
	private <T extends Fragment> T page(Class<T> cls) {
		for (Fragment fragment : main.getFragmentManager().getFragments()) {
			if (cls.isInstance(fragment)) {
				return cls.cast(fragment);
			}
		}
		return null;
	}

	/** The main screen, with its Explore tab loaded. */
	private View explore() {
		// setup() creates, starts and resumes the activity, and Explore is its first page.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View page = page(DiscoveryFragment.class).getView();
		// The refresh is enabled again once all six modules have loaded (and by the banner's turn).
		await(() -> page.findViewById(R.id.refreshView).isEnabled() && TestSupport.requestsDone());
		return page;
	}

	@SuppressWarnings("unchecked")
	private static <T> List<T> rows(ListView list) {
		BaseAdapter adapter = (BaseAdapter) CommonUtil.getListRealAdapter(list);
		List<T> rows = new ArrayList<T>();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add((T) adapter.getItem(i));
		}
		return rows;
	}

	/** The rows of a list after its first page of 20 and a load-more, with no row twice. */
	private static <T extends RootObject> List<T> twoPages(ListView list, Runnable loadMore) {
		// The first wait needs exactly 20 rows, a full first page; a list with fewer rows would
		// keep this waiting.
		await(() -> rows(list).size() == 20);
		loadMore.run();
		await(() -> rows(list).size() > 20);
		List<T> rows = rows(list);
		HashSet<Integer> ids = new HashSet<Integer>();
		for (T row : rows) {
			// A Feed row is keyed by the id of the item it wraps, so two feeds over the same dream
			// or mood count as a duplicate and fail the size check.
			ids.add(row instanceof Feed ? ((Feed) row).getData().getId() : row.getId());
		}
		assertEquals(rows.size(), ids.size());
		return rows;
	}

	private static JSONArray list(String url, LoginAccount user) {
		// Reads the same list the page shows, straight from the server, so a card's item can be
		// compared with the server's first entry.
		return call(url, "token", user.getToken(), "discovery", "1").getJSONArray("data");
	}

	@Test
	public void mainScreenLoadsUserAccountAndCountAndOpensPublish() {
		LoginAccount fan = user("Fan", false);
		add(fan, "dream/add", "title", "Fan's dream");
		// Fan follows Mia, giving Mia one notification, which is the count awaited below.
		LoginAccount me = user("Mia", true);
		call("user/follow", "token", fan.getToken(), "id", String.valueOf(me.getUid()));

		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Both values are filled by the main screen's own loads after start, so the test waits for
		// them rather than reading them at once.
		await(() -> RuntimeInfo.getNotificationCount(app) == 1 && RuntimeInfo.getAccountKey(app) != null);
		assertEquals("Mia", RuntimeInfo.getCurrentUser(app).getUsername());
		assertEquals(me.getUsername(), RuntimeInfo.getAccountKey(app));
		assertEquals(View.VISIBLE, main.findViewById(R.id.redMark).getVisibility());
		// A first login shows the recommended dreamers.
		assertEquals(RefereeDreamerCardActivity.class.getName(), started(main));

		// the tabs switch as MainActivityTest shows
		main.findViewById(R.id.btnPublish).performClick();
		// started() took the recommended-dreamers start first, so this call sees the one the
		// Publish button made.
		assertEquals(PublishActivity.class.getName(), started(main));
	}

	@Test
	public void guestsAreSentToLoginFromTheTabsAndPublish() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// No user is created in this test; the Feed click starts LoginActivity, and Explore stays
		// visible, so the tab did not switch.
		main.findViewById(R.id.btnFeed).performClick();
		assertEquals(LoginActivity.class.getName(), started(main));
		assertTrue(page(DiscoveryFragment.class).isVisible());
		main.findViewById(R.id.btnPublish).performClick();
		assertEquals(LoginActivity.class.getName(), started(main));
	}

	@Test
	public void exploreShowsEachModuleFromTheServerAndRefreshes() {
		crowd();
		LoginAccount me = user("Eve", false);
		// Eve's dream and group make sure the group module has a row of Eve's to check.
		String dream = String.valueOf(add(me, "dream/add", "title", "Eve's dream"));
		add(me, "group/add", "dreamId", dream, "title", "Eve's group");
		View page = explore();

		assertTrue(texts(page.findViewById(R.id.topicView)).containsAll(Arrays.asList("#FirstStep#", "Start small", "#Reading#")));
		assertTrue(texts(page.findViewById(R.id.channelView)).containsAll(Arrays.asList("Life", "Study", "Love")));
		page.findViewById(R.id.dreamView).findViewById(R.id.card1).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The first dream card must carry the dream the server lists first.
		assertEquals(list("discover/dreams", me).getJSONObject(0).getIntValue("id"), ((Dream) intent.getSerializableExtra("dream")).getId());
		page.findViewById(R.id.dreamerView).findViewById(R.id.card1).performClick();
		intent = shadowOf(main).getNextStartedActivity();
		assertEquals(list("discover/users", me).getJSONObject(0).getIntValue("id"), intent.getIntExtra("uid", 0));
		GridView feeds = (GridView) page.findViewById(R.id.feedList);
		// The hot-feed grid shows every entry of the server's hot list, no more and no fewer.
		assertEquals(list("feeds/hot", me).size(), feeds.getAdapter().getCount());
		HListView groups = (HListView) page.findViewById(R.id.groupList);
		// Groups load on their own, so this waits for them after the refresh control came back.
		await(() -> groups.getAdapter().getCount() > 0);
		assertEquals("Eve's group", ((DreamGroup) groups.getAdapter().getItem(0)).getTitle());

		// A second group is added after the first load, so only a reload can put it at the top.
		add(me, "group/add", "dreamId", dream, "title", "Eve's second group");
		page(DiscoveryFragment.class).onRefresh();
		// The wait also needs the refresh control enabled again, which marks the end of the
		// refresh's loads.
		await(() -> "Eve's second group".equals(((DreamGroup) groups.getAdapter().getItem(0)).getTitle())
				&& page.findViewById(R.id.refreshView).isEnabled());
	}

	@Test
	public void moreOpensHotListsHottestFirstWithLoadMoreAndFollowing() {
		crowd();
		LoginAccount me = user("Hal", false);
		View page = explore();

		page.findViewById(R.id.dreamView).findViewById(R.id.btnMore).performClick();
		HotDreamActivity hotDreams = next(main, HotDreamActivity.class);
		ListView list = ((SwipeRefreshListView) hotDreams.findViewById(R.id.refreshView)).getListView();
		// Hot dreams must be ordered by score, likes plus followers, without rising anywhere
		// across both pages.
		List<Dream> dreams = twoPages(list, hotDreams::onLoadMore);
		for (int i = 1; i < dreams.size(); i++) {
			assertTrue(score(dreams.get(i - 1)) >= score(dreams.get(i)));
		}

		page.findViewById(R.id.dreamerView).findViewById(R.id.btnMore).performClick();
		HotDreamerActivity hotDreamers = next(main, HotDreamerActivity.class);
		list = ((SwipeRefreshListView) hotDreamers.findViewById(R.id.refreshView)).getListView();
		List<User> dreamers = twoPages(list, hotDreamers::onLoadMore);
		// -1 means that no unfollowed dreamer has been found yet; the loop keeps the first index
		// whose relationship is not following. For example, if rows 0 and 1 are followed and row 2
		// is not, followed becomes 2.
		int followed = -1;
		for (int i = 0; i < dreamers.size(); i++) {
			assertTrue(i == 0 || dreamers.get(i - 1).getStats().getNFollowers() >= dreamers.get(i).getStats().getNFollowers());
			followed = followed < 0 && !dreamers.get(i).getRelationship().isFollowing() ? i : followed;
		}
		// Adapter positions count the header views, so the header count is added to reach the data
		// row.
		View row = list.getAdapter().getView(followed + list.getHeaderViewsCount(), null, list);
		row.findViewById(R.id.followButtonParent).performClick();
		String uid = String.valueOf(dreamers.get(followed).getId());
		// The follow is checked on the server: the test polls user/info until the relationship
		// says that Hal follows that dreamer.
		await(() -> call("user/info", "token", me.getToken(), "userId", uid).getJSONObject("data")
				.getJSONObject("relationship").getBooleanValue("isFollowing"));

		page.findViewById(R.id.feedView).findViewById(R.id.btnMore).performClick();
		HotFeedActivity hotFeeds = next(main, HotFeedActivity.class);
		FeedView feedView = (FeedView) hotFeeds.findViewById(R.id.feedView);
		List<Feed> feeds = twoPages(feedView.getListView(), feedView::onLoadMore);
		// Hot feeds must be ordered by likes plus replies, without rising anywhere across both
		// pages.
		for (int i = 1; i < feeds.size(); i++) {
			assertTrue(feeds.get(i - 1).getStats().getNLikes() + feeds.get(i - 1).getStats().getNReplies()
					>= feeds.get(i).getStats().getNLikes() + feeds.get(i).getStats().getNReplies());
		}
	}

	/**
	 * The score this test expects the hot-dream list to be sorted by.
	 */
	private static int score(Dream dream) {
		return dream.getStats().getNLikes() + dream.getStats().getNFollowers();
	}

	@Test
	public void channelShowsItsFeedsDreamsAndDreamers() {
		LoginAccount ann = user("Ann", false);
		// Ann's dream and mood are in channel 7, and Bob's dream is in channel 6. Cid has no dream
		// and must not affect the channel.
		String art = String.valueOf(add(ann, "dream/add", "title", "Ann paints", "channel", "7"));
		add(ann, "mood/add", "dreamId", art, "text", "Ann's first sketch");
		LoginAccount bob = user("Bob", false);
		add(bob, "dream/add", "title", "Bob travels", "channel", "6");
		user("Cid", false);
		View page = explore();

		// Each channel button carries its channel number as a string tag.
		page.findViewById(R.id.channelView).findViewWithTag("7").performClick();
		ChannelContentActivity channel = next(main, ChannelContentActivity.class);
		assertEquals("Art", ((TextView) channel.findViewById(R.id.title)).getText().toString());
		ChannelContentView view = (ChannelContentView) channel.findViewById(R.id.channelView);
		// List 0 holds the channel's feeds, list 1 its dreams and list 2 its dreamers; each is
		// awaited after its button is clicked.
		await(() -> !rows(view.getListViewAt(0)).isEmpty());
		List<String> contents = new ArrayList<String>();
		for (Feed feed : MainScreenJobsTest.<Feed>rows(view.getListViewAt(0))) {
			assertEquals(7, feed.getFeedDream().getChannel());
			contents.add(feed.getContent());
		}
		assertTrue(contents.contains("Ann's first sketch"));

		channel.findViewById(R.id.btnDream).performClick();
		await(() -> !rows(view.getListViewAt(1)).isEmpty());
		List<String> titles = new ArrayList<String>();
		for (Dream dream : MainScreenJobsTest.<Dream>rows(view.getListViewAt(1))) {
			assertEquals(7, dream.getChannel());
			titles.add(dream.getTitle());
		}
		assertTrue(titles.contains("Ann paints"));

		channel.findViewById(R.id.btnUser).performClick();
		await(() -> !rows(view.getListViewAt(2)).isEmpty());
		List<String> names = new ArrayList<String>();
		for (User user : MainScreenJobsTest.<User>rows(view.getListViewAt(2))) {
			names.add(user.getUsername());
		}
		assertTrue(names.contains("Ann"));
		// Bob's only dream is in channel 6, so he must not be listed among channel 7's dreamers.
		assertFalse(names.contains("Bob"));
	}

	private static List<String> contents(TopicHomeView view) {
		// The text of each feed row, in list order, so an index here is also the row's adapter
		// position.
		List<String> contents = new ArrayList<String>();
		for (Feed feed : MainScreenJobsTest.<Feed>rows(view.getListView())) {
			contents.add(feed.getContent());
		}
		return contents;
	}

	/** Clicks the banner of the topic with that shown name. */
	private static void clickBanner(View page, String name) {
		// Only the pager's current child views are searched; a banner not built as a child is
		// reported as missing.
		ViewGroup pager = (ViewGroup) page.findViewById(R.id.topicViewPager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View card = pager.getChildAt(i);
			if (name.equals(((TextView) card.findViewById(R.id.txtTitle)).getText().toString())) {
				card.findViewById(R.id.imgCover).performClick();
				return;
			}
		}
		throw new AssertionError("no banner " + name);
	}

	@Test
	public void bannersOpenTopicsAndSpecialsWithTheirMoodsAndListsOfAll() {
		LoginAccount tia = user("Tia", false);
		String dream = String.valueOf(add(tia, "dream/add", "title", "Run a marathon"));
		// nanoTime makes this text unique on the shared server, so contains() matches only this
		// test's mood.
		String mood = "10 km today #FirstStep# " + System.nanoTime();
		add(tia, "mood/add", "dreamId", dream, "text", mood);
		View page = explore();

		clickBanner(page, "#FirstStep#");
		TopicHomeActivity topic = next(main, TopicHomeActivity.class);
		TopicHomeView home = (TopicHomeView) topic.findViewById(R.id.feedView);
		await(() -> contents(home).contains(mood));
		ListView moods = home.getListView();
		// The index in contents is the position in the same adapter, so no header offset is added.
		View item = CommonUtil.getListRealAdapter(moods).getView(contents(home).indexOf(mood), null, moods);
		Spanned text = new SpannableString(((TextView) item.findViewById(R.id.feedContentText)).getText());
		ClickableSpan[] topicSpans = text.getSpans(0, text.length(), ClickableSpan.class);
		assertEquals(1, topicSpans.length); // #FirstStep# in the mood's text opens its topic
		topicSpans[0].onClick(item);
		// The topic opened from the span carries the title without its # marks.
		assertEquals("FirstStep", ((Topic) next(topic, TopicHomeActivity.class).getIntent().getSerializableExtra("topic")).getTitle());
		topic.findViewById(R.id.btnAllTopics).performClick();
		TopicListActivity topics = next(topic, TopicListActivity.class);
		ListView list = ((SwipeRefreshListView) topics.findViewById(R.id.refreshView)).getListView();
		await(() -> !rows(list).isEmpty());
		List<String> titles = new ArrayList<String>();
		for (Topic t : MainScreenJobsTest.<Topic>rows(list)) {
			titles.add(t.getTitle());
		}
		assertTrue(titles.containsAll(Arrays.asList("Reading", "Running", "FirstStep")));
		int reading = titles.indexOf("Reading");
		// The header count is added because the list's own adapter counts header rows.
		list.getAdapter().getView(reading + list.getHeaderViewsCount(), null, list).performClick();
		assertEquals("Reading", ((Topic) next(topics, TopicHomeActivity.class).getIntent().getSerializableExtra("topic")).getTitle());

		// The second banner opens a special; its home must also list Tia's mood, and its list of
		// all starts with it.
		clickBanner(page, "Start small");
		TopicHomeActivity special = next(main, TopicHomeActivity.class);
		TopicHomeView specialHome = (TopicHomeView) special.findViewById(R.id.feedView);
		await(() -> contents(specialHome).contains(mood));
		special.findViewById(R.id.btnAllTopics).performClick();
		TopicListActivity specials = next(special, TopicListActivity.class);
		ListView specialList = ((SwipeRefreshListView) specials.findViewById(R.id.refreshView)).getListView();
		await(() -> !rows(specialList).isEmpty());
		assertEquals("Start small", ((Topic) rows(specialList).get(0)).getTitle());
	}

	@Test
	public void feedTabShowsFollowedPeoplesFeedsNewestFirstAndPagesOn() {
		LoginAccount kim = user("Kim", false);
		String dream = String.valueOf(add(kim, "dream/add", "title", "Kim's dream"));
		// 21 moods plus the dream's own feed make 22 feeds, a full page of 20 and 2 more after
		// load-more.
		for (int i = 0; i < 21; i++) {
			add(kim, "mood/add", "dreamId", dream, "text", "Kim mood " + i);
		}
		// Sam is not followed, so his dream must not be among the 22.
		add(user("Sam", false), "dream/add", "title", "Sam's dream");
		LoginAccount me = user("Fay", false);
		call("user/follow", "token", me.getToken(), "id", String.valueOf(kim.getUid()));

		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnFeed).performClick();
		await(() -> page(FeedFragment.class) != null && page(FeedFragment.class).getView() != null);
		FeedView feedView = (FeedView) page(FeedFragment.class).getView().findViewById(R.id.feedView);
		List<Feed> feeds = twoPages(feedView.getListView(), feedView::onLoadMore);
		assertEquals(22, feeds.size());
		// Newest first: the last mood added leads, and the dream, added before any mood, ends the
		// list at index 21.
		assertEquals("Kim mood 20", feeds.get(0).getContent());
		assertEquals("Kim's dream", feeds.get(21).getTitle());

		String newMood = String.valueOf(add(kim, "mood/add", "dreamId", dream, "text", "Kim mood new"));
		// A refresh replaces the list with a fresh first page, so the new mood leads and only 20
		// rows remain.
		feedView.onRefresh();
		await(() -> "Kim mood new".equals(MainScreenJobsTest.<Feed>rows(feedView.getListView()).get(0).getContent()));
		assertEquals(20, rows(feedView.getListView()).size());

		Mood added = call("mood/detail", "token", me.getToken(), "id", newMood).getObject("data", Mood.class);
		// The broadcast's text differs from the server's, so seeing it at the top shows the list
		// took the feed from the broadcast, not from a reload.
		added.setText("Added elsewhere");
		main.sendBroadcast(new Intent(BroadcastAction.FeedAdded.name()).putExtra("feed", Feed.createFeed(added)));
		await(() -> "Added elsewhere".equals(MainScreenJobsTest.<Feed>rows(feedView.getListView()).get(0).getContent()));
	}
}
