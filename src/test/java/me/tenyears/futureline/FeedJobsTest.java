/*
 * Exercises the feed screens: the detail of each feed kind with its likers and paged replies,
 * replying and @replying, deleting and liking replies, liking a feed in a list and undoing it in
 * the detail, the liker list, the replies between two people, and the feed menu. Every test starts
 * with Bob and then Ann created, so Ann is signed in and owns one dream; tests that post as Bob
 * sign her in again. The backend helpers are DreamJobsTest's static ones, and open maps a kind
 * name to its bean class to start FeedDetailActivity from a Feed. Screen checks wait on Callable
 * conditions, and the backend's replies and detail calls confirm each change.
 */
package me.tenyears.futureline;

import static me.tenyears.futureline.DreamJobsTest.add;
import static me.tenyears.futureline.DreamJobsTest.call;
import static me.tenyears.futureline.DreamJobsTest.click;
import static me.tenyears.futureline.DreamJobsTest.detail;
import static me.tenyears.futureline.DreamJobsTest.newUser;
import static me.tenyears.futureline.DreamJobsTest.signIn;
import static me.tenyears.futureline.DreamJobsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.views.SwipeRefreshListView;
import me.tenyears.futureline.beans.Article;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.beans.LoginAccount;
import me.tenyears.futureline.beans.Mood;
import me.tenyears.futureline.beans.Plan;
import me.tenyears.futureline.beans.RootObject;
import me.tenyears.futureline.views.DreamHomeFeedView;

/** A tall screen, so that a feed's detail shows its likers and replies below it without scrolling. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class FeedJobsTest {

	private LoginAccount me;
	private LoginAccount bob;
	private Activity host;
	/**
	 * Ann's dream from setUp, used by the tests that post to her own dream.
	 */
	private int dreamId;

	@Before
	public void setUp() {
		TestSupport.setUp();
		// Bob is made first, so Ann, made second, is the account left signed in.
		bob = newUser("Bob");
		me = newUser("Ann");
		dreamId = add(me, "dream/add", "title", "Open a bakery", "deadline", "2000000000");
		host = Robolectric.setupActivity(Activity.class);
	}

	/**
	 * TYPES and KINDS are parallel: the index of a kind in KINDS picks its bean class, so
	 * "article" at index 2 maps to Article.
	 */
	private static final Class<?>[] TYPES = { Dream.class, Mood.class, Article.class, Plan.class };
	private static final String[] KINDS = { "dream", "mood", "article", "plan" };

	private <T extends FeedDetailActivity> T open(Class<T> screen, String kind, int id) {
		// An unknown kind gives index -1 and an ArrayIndexOutOfBoundsException. The parsed bean is
		// cast to RootObject so that Feed.createFeed can wrap it.
		RootObject data = (RootObject) detail(me, kind, id).toJavaObject(TYPES[java.util.Arrays.asList(KINDS).indexOf(kind)]);
		FeedDetailActivity.startActivity(host, Feed.createFeed(data), false);
		return TestSupport.next(host, screen);
	}

	static ListView replies(Activity detail) {
		// The reply list lies inside the refresh view; the liker, replies and between-two-people
		// screens are read through this same helper.
		return ((SwipeRefreshListView) detail.findViewById(R.id.refreshView)).getListView();
	}

	/** The row of the reply list at the position, as the list shows it. */
	static View row(ListView list, int position) {
		// In these tests row 0 is the newest reply, as the assertion on "Great run" after sending
		// shows.
		return CommonUtil.getListRealAdapter(list).getView(position, null, list);
	}

	static Callable<Boolean> rows(final ListView list, final int n) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Unlike DreamJobsTest.count, this checks for a null adapter first, so it can be
				// polled before the list has one.
				ListAdapter adapter = CommonUtil.getListRealAdapter(list);
				return adapter != null && adapter.getCount() == n;
			}
		};
	}

	static Callable<Boolean> shows(final Activity activity, final String text) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return TestSupport.texts(activity.getWindow().getDecorView()).contains(text);
			}
		};
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private int mood(LoginAccount owner, int dream, String text) {
		return add(owner, "mood/add", "dreamId", String.valueOf(dream), "text", text);
	}

	private static int reply(LoginAccount user, String kind, int id, String text, String... more) {
		// id and text come first, then any extra pairs such as toUserId and toReplyId; reply(bob,
		// "mood", 5, "Hi") posts to mood/reply with id 5 and text Hi.
		String[] args = new String[4 + more.length];
		args[0] = "id";
		args[1] = String.valueOf(id);
		args[2] = "text";
		args[3] = text;
		System.arraycopy(more, 0, args, 4, more.length);
		return add(user, kind + "/reply", args);
	}

	@Test
	public void feedDetailShowsEachTypeWithItsLikersAndPagedReplies() {
		String d = String.valueOf(dreamId);
		// One item of each kind, in KINDS order; shown holds the text each one displays.
		int[] ids = { dreamId, add(me, "mood/add", "dreamId", d, "text", "Baked bread", "images", "bread.jpg"),
				add(me, "article/add", "dreamId", d, "title", "On yeast", "text", "Yeast is alive"),
				add(me, "plan/add", "dreamId", d, "title", "Rent a shop", "deadline", "1900000000") };
		String[] shown = { "Open a bakery", "Baked bread", "On yeast", "Rent a shop" };
		int oldest = 0;
		for (int i = 0; i < 4; i++) {
			call(bob, KINDS[i] + "/like", "id", String.valueOf(ids[i]));
			int first = reply(bob, KINDS[i], ids[i], "Nice " + KINDS[i]);
			// Only the mood's first reply, at i == 1, is kept as oldest.
			oldest = i == 1 ? first : oldest;
			FeedDetailActivity screen = open(FeedDetailActivity.class, KINDS[i], ids[i]);
			TestSupport.idleUntil(rows(replies(screen), 1));
			// the likes that the opened feed holds are counted
			TestSupport.idleUntil(shows(screen, "1 likes"));
			// The feed's own text is found inside the reply list view, so the feed is drawn within
			// that list.
			assertTrue(TestSupport.texts(replies(screen)).contains(shown[i]));
			if (i == 1) { // the mood's one picture is its photo card's only view
				assertEquals(1, ((ViewGroup) replies(screen).findViewById(R.id.feedContentImages)).getChildCount());
			}
			// Row 0 is Bob's only reply.
			assertEquals("Nice " + KINDS[i], text(row(replies(screen), 0), R.id.txtReply));
		}

		// 41 replies to the mood: two pages of 20, then Bob takes back the oldest, so the third page is empty
		for (int i = 0; i < 40; i++) {
			reply(bob, "mood", ids[1], "Reply " + i);
		}
		FeedDetailActivity screen = open(FeedDetailActivity.class, "mood", ids[1]);
		ListView list = replies(screen);
		TestSupport.idleUntil(rows(list, 20));
		screen.onLoadMore();
		TestSupport.idleUntil(rows(list, 40));
		// The list keeps its 40 rows when the next page comes back empty.
		call(bob, "mood/unreply", "id", String.valueOf(oldest));
		screen.onLoadMore();
		// The toast is checked for null first, because toast() reads the latest toast without
		// checking.
		TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null && screen.getString(R.string.no_more_datas).equals(toast()));
		assertEquals(40, CommonUtil.getListRealAdapter(list).getCount());
	}

	@Test
	public void replyAndAtReplyAppearAtOnceAndAnEmptyOneIsRefused() {
		// Bob's mood on his own dream already has one reply before Ann opens it.
		int moodId = mood(bob, add(bob, "dream/add", "title", "Bob's dream", "deadline", "2000000000"), "Ran 5 km");
		reply(bob, "mood", moodId, "First!");
		signIn(me);
		FeedDetailActivity screen = open(FeedDetailActivity.class, "mood", moodId);
		ListView list = replies(screen);
		TestSupport.idleUntil(rows(list, 1));
		View send = screen.findViewById(R.id.btnSend);
		EditText input = (EditText) screen.findViewById(R.id.txtInput);
		// Send starts disabled while the input is empty.
		assertFalse(send.isEnabled());

		input.setText("Great run");
		send.performClick();
		TestSupport.idleUntil(rows(list, 2));
		// The new reply appears at row 0, above Bob's.
		assertEquals("Great run", text(row(list, 0), R.id.txtReply));
		TestSupport.idleUntil(shows(screen, "Replies 2"));

		// @reply: Bob's reply, from its menu
		row(list, 1).performClick();
		click(R.id.btnReply);
		// The @reply fills the input with "@Bob " and leaves send disabled, so the prefix alone
		// counts as empty.
		assertEquals("@Bob ", input.getText().toString());
		assertFalse(send.isEnabled());
		input.append("thanks");
		send.performClick();
		TestSupport.idleUntil(rows(list, 3));

		// Bob sees both replies, the second one answering him
		JSONArray seen = call(bob, "mood/replies", "id", String.valueOf(moodId)).getJSONArray("data");
		assertEquals(3, seen.size());
		// The backend lists the newest reply first: "thanks", with toUser set to Bob.
		assertEquals("thanks", seen.getJSONObject(0).getString("text"));
		assertEquals(bob.getUid(), seen.getJSONObject(0).getJSONObject("toUser").getIntValue("id"));
	}

	@Test
	public void ownReplyIsDeletedFromItsMenuAndAReplyIsLiked() {
		int moodId = mood(bob, add(bob, "dream/add", "title", "Bob's dream", "deadline", "2000000000"), "Swam");
		final int bobsReply = reply(bob, "mood", moodId, "Cold water");
		reply(me, "mood", moodId, "Brave");
		signIn(me);
		FeedDetailActivity screen = open(FeedDetailActivity.class, "mood", moodId);
		final ListView list = replies(screen);
		TestSupport.idleUntil(rows(list, 2));

		// Row 1 is Bob's reply, since rows run newest first. The like is confirmed on screen and
		// then through the backend's stats.
		row(list, 1).findViewById(R.id.btnLike).performClick();
		TestSupport.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text(row(list, 1), R.id.txtLikedNum).equals("1");
			}
		});
		JSONObject liked = call(bob, "mood/replies", "id", String.valueOf(moodId)).getJSONArray("data").getJSONObject(1);
		assertEquals(bobsReply, liked.getIntValue("id"));
		assertEquals(1, liked.getJSONObject("stats").getIntValue("nLikes"));

		// another's reply offers no delete
		row(list, 1).performClick();
		TestSupport.settle(50);
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).getVisibility());
		click(R.id.btnCancel);
		// Row 0 is Ann's own reply; deleting it needs OK in the confirm dialog.
		row(list, 0).performClick();
		click(R.id.btnDelete);
		click(R.id.btnOk);
		TestSupport.idleUntil(rows(list, 1));
		assertEquals(screen.getString(R.string.reply_deleted_success), toast());
		assertEquals(1, call(bob, "mood/replies", "id", String.valueOf(moodId)).getJSONArray("data").size());
	}

	@Test
	public void aFeedIsLikedFromTheListAndUnlikedFromTheDetail() {
		int bobsDream = add(bob, "dream/add", "title", "Bob's dream", "deadline", "2000000000");
		final int moodId = mood(bob, bobsDream, "Lifted 100 kg");
		signIn(me);
		// Ann opens Bob's dream home and likes his mood from its list row.
		DreamHomeActivity.startActivity(host, detail(me, "dream", bobsDream).toJavaObject(Dream.class), true);
		DreamHomeActivity home = TestSupport.next(host, DreamHomeActivity.class);
		final ListView feeds = ((DreamHomeFeedView) home.findViewById(R.id.viewFeed)).getListViewAt(0);
		TestSupport.idleUntil(rows(feeds, 1));

		row(feeds, 0).findViewById(R.id.btnLike).performClick();
		TestSupport.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text(row(feeds, 0), R.id.likedNum).equals("1");
			}
		});
		assertEquals(1, detail(bob, "mood", moodId).getJSONObject("stats").getIntValue("nLikes"));

		// Clicking the row opens its detail, and the settle lets it load before its like button is
		// used.
		row(feeds, 0).performClick();
		final FeedDetailActivity screen = TestSupport.next(home, FeedDetailActivity.class);
		TestSupport.settle(300);
		// The mood is already liked, so this click takes the like back.
		screen.findViewById(R.id.btnLike).performClick();
		TestSupport.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return detail(bob, "mood", moodId).getJSONObject("stats").getIntValue("nLikes") == 0;
			}
		});
		// the detail, and through the FeedUpdated broadcast the list, show the like taken back
		TestSupport.idleUntil(() -> !TestSupport.texts(screen.findViewById(R.id.likedNum)).contains("1")
				&& !text(row(feeds, 0), R.id.likedNum).equals("1"));
	}

	@Test
	public void everyoneWhoLikedAFeedIsListed() {
		int moodId = mood(me, dreamId, "Sold 50 loaves");
		LoginAccount carl = newUser("Carl");
		// Bob and then Carl like Ann's mood.
		call(bob, "mood/like", "id", String.valueOf(moodId));
		call(carl, "mood/like", "id", String.valueOf(moodId));
		signIn(me);
		FeedDetailActivity screen = open(FeedDetailActivity.class, "mood", moodId);
		TestSupport.idleUntil(shows(screen, "2 likes"));

		// txtAdmireNum opens the list of likers.
		screen.findViewById(R.id.txtAdmireNum).performClick();
		FeedLikerActivity likers = TestSupport.next(screen, FeedLikerActivity.class);
		// its first frame: the list loads once its content view is laid out
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		ListView list = replies(likers);
		TestSupport.idleUntil(rows(list, 2));
		// Likers are listed newest first, so Carl, who liked last, is row 0.
		assertEquals("Carl", text(row(list, 0), R.id.txtUser));
		assertEquals("Bob", text(row(list, 1), R.id.txtUser));
	}

	@Test
	public void aDreamsRepliesAndTheRepliesBetweenTwoPeople() {
		LoginAccount carl = newUser("Carl");
		// Four replies to Ann's dream: Bob, Carl, Ann answering Bob, and Bob answering Ann.
		int bobsReply = reply(bob, "dream", dreamId, "When do you open?");
		reply(carl, "dream", dreamId, "I'd buy there");
		int mine = reply(me, "dream", dreamId, "In May", "toUserId", String.valueOf(bob.getUid()), "toReplyId", String.valueOf(bobsReply));
		reply(bob, "dream", dreamId, "See you there", "toUserId", String.valueOf(me.getUid()), "toReplyId", String.valueOf(mine));
		signIn(me);
		DreamHomeActivity.startActivity(host, detail(me, "dream", dreamId).toJavaObject(Dream.class), true);
		DreamHomeActivity home = TestSupport.next(host, DreamHomeActivity.class);
		TestSupport.idleUntil(() -> home.findViewById(R.id.btnReply).hasOnClickListeners()); // the dream is loaded

		home.findViewById(R.id.btnReply).performClick();
		FeedRepliesActivity dreamReplies = TestSupport.next(home, FeedRepliesActivity.class);
		ListView list = replies(dreamReplies);
		TestSupport.idleUntil(rows(list, 4));
		// Counting newest first, row 1 is Ann's answer to Bob; btnViewReplies opens the exchange
		// between the two.
		row(list, 1).performClick();
		click(R.id.btnViewReplies);
		RepliesPKActivity pk = TestSupport.next(dreamReplies, RepliesPKActivity.class);
		ListView between = replies(pk);
		TestSupport.idleUntil(rows(between, 2));
		// Only the two answers show, newest first, each prefixed with @ and the name it answers.
		assertEquals("@Ann See you there", text(row(between, 0), R.id.txtReply));
		assertEquals("@Bob In May", text(row(between, 1), R.id.txtReply));
	}

	@Test
	public void theFeedMenuEditsAPlanDeletesOnesFeedAndReportsAndSharesAnothers() {
		// The mood is posted after the plan, so in the list it is row 0 and the plan is row 1.
		int planId = add(me, "plan/add", "dreamId", String.valueOf(dreamId), "title", "Buy an oven", "deadline", "1900000000");
		mood(me, dreamId, "Flour everywhere");
		DreamHomeActivity.startActivity(host, detail(me, "dream", dreamId).toJavaObject(Dream.class), true);
		DreamHomeActivity home = TestSupport.next(host, DreamHomeActivity.class);
		ListView feeds = ((DreamHomeFeedView) home.findViewById(R.id.viewFeed)).getListViewAt(0);
		TestSupport.idleUntil(rows(feeds, 2));

		row(feeds, 1).findViewById(R.id.btnMore).performClick();
		// btnEditPlan opens PublishPlanActivity with the plan's title filled in.
		click(R.id.btnEditPlan);
		PublishPlanActivity editor = TestSupport.next(home, PublishPlanActivity.class);
		assertTrue(TestSupport.texts(editor.getWindow().getDecorView()).contains("Buy an oven"));

		row(feeds, 1).findViewById(R.id.btnMore).performClick();
		// Opening the menu again, btnDeleteFeed and then OK delete the plan, and the list drops to
		// the mood alone.
		click(R.id.btnDeleteFeed);
		click(R.id.btnOk);
		TestSupport.idleUntil(rows(feeds, 1));
		assertEquals(home.getString(R.string.plan_deleted_success), toast());
		assertEquals("Flour everywhere", text(row(feeds, 0), R.id.feedContentText));
		// plan/detail for the deleted id must answer with a nonzero code.
		assertTrue(call(me, "plan/detail", "id", String.valueOf(planId)).getIntValue("code") != 0);

		// another's feed: its menu is the share dialog, with the report item
		int moodId = mood(bob, add(bob, "dream/add", "title", "Bob's dream", "deadline", "2000000000"), "Sunrise");
		signIn(me);
		FeedDetailActivity screen = open(FeedDetailActivity.class, "mood", moodId);
		// Lets the detail load before its menu button is used.
		TestSupport.settle(300);
		screen.findViewById(R.id.btnMore).performClick();
		click(R.id.btnExpose);
		TestSupport.settle(50);
		((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.dialogContent)).getChildAt(0).performClick();
		assertEquals(screen.getString(R.string.expose_success), toast());
		screen.findViewById(R.id.btnMore).performClick();
		TestSupport.settle(50);
		// The share item is found by its tag inside buttonParent1; the posted text is the mood's
		// own text.
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonParent1).findViewWithTag("wechat_friend").performClick();
		TestSupport.settle(100);
		assertEquals(SHARE_MEDIA.WEIXIN, UMSocialService.getLastPostedShare().platform);
		assertEquals("Sunrise", UMSocialService.getLastPostedShare().text);
	}
}
