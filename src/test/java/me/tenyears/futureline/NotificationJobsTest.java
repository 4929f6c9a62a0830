/*
 * Runs the notification jobs through MainActivity's Message tab, the ContactDetailActivity lists
 * it opens, and the dialogs and screens a system message leads to. setUp makes a user with a
 * filled profile and logs it in a second time. Each test then has other users like, reply, follow
 * or apply through TestSupport.call before opening the tab. Each test checks the app's views and
 * then the server's state through later calls. Started activities are built by hand from their
 * intents, and results are passed back with receiveResult.
 */
package me.tenyears.futureline;

import static me.tenyears.futureline.TestSupport.call;
import static me.tenyears.futureline.TestSupport.idleUntil;
import static me.tenyears.futureline.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.baidu.android.pushservice.PushMessageReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import kankan.wheel.widget.WheelView;
import me.tenyears.common.views.SwipeRefreshListView;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.beans.LoginAccount;
import me.tenyears.futureline.beans.Notification;
import me.tenyears.futureline.beans.Plan;
import me.tenyears.futureline.fragments.ContactFragment;
import me.tenyears.futureline.utils.RuntimeInfo;

/** The jobs of messages and notifications, each run through its screens against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

	/**
	 * The user every test acts as; it is replaced in setUp by the account from the second login.
	 */
	private LoginAccount me;

	@Before
	public void setUp() {
		TestSupport.setUp();
		((TenYearsApplication) RuntimeEnvironment.getApplication()).initChat();
		me = TestSupport.newUser("secret1");
		call("user/settings", "token", me.getToken(), "username", "Me", "city", "Rome", "currentDesc", "now",
				"futureDesc", "later", "age", "30");
		// logged in a second time, with the profile filled: the app recommends no one
		me = TestSupport.loggedIn(me.getUsername(), call("account/login", "username", me.getUsername(), "password",
				TestSupport.md5("secret1")).getObject("data", LoginAccount.class), "secret1");
	}

	/**
	 * deadline is in seconds, as now() gives; 86400 * 400 is 400 days ahead, and now() - 60 is a
	 * minute past.
	 */
	private static int addDream(LoginAccount user, String title, long deadline) {
		return call("dream/add", "token", user.getToken(), "title", title, "deadline", String.valueOf(deadline))
				.getJSONObject("data").getIntValue("id");
	}

	private static long now() {
		// Epoch seconds, the unit every deadline and comparison in this class uses.
		return System.currentTimeMillis() / 1000;
	}

	private static void idle() {
		// Advances the main looper's clock by 500 ms so posted and delayed work runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static Callable<Boolean> shows(final View view, final String text) {
		return () -> texts(view).contains(text);
	}

	/**
	 * Throws rather than returning null, so a missing page fails here and not at a later null
	 * dereference.
	 */
	private static View contactPage(Activity activity) {
		for (Fragment fragment : activity.getFragmentManager().getFragments()) {
			if (fragment instanceof ContactFragment) {
				return fragment.getView();
			}
		}
		throw new AssertionError("no message page");
	}

	/** The Message tab of a started MainActivity. */
	private static MainActivity messageTab() {
		// The tab click needs the idle for its fragment to be added before contactPage looks for
		// it.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnMessage).performClick();
		idle();
		return main;
	}

	private static ListView list(Activity detail) {
		return ((SwipeRefreshListView) detail.findViewById(R.id.refreshView)).getListView();
	}

	@Test
	public void messageTabCountsUnreadOfEachKindAndOpeningAListClearsItsCount() {
		LoginAccount bob = TestSupport.otherUser("Bob");
		// One like, one reply, one follow and the past-deadline dream are meant to put 1 on each
		// of the four badges checked below.
		int dreamId = addDream(me, "Learn piano", now() + 86400 * 400);
		addDream(me, "Past dream", now() - 60);
		call("dream/like", "token", bob.getToken(), "id", String.valueOf(dreamId));
		call("dream/reply", "token", bob.getToken(), "id", String.valueOf(dreamId), "text", "Go on");
		call("user/follow", "token", bob.getToken(), "id", String.valueOf(me.getUid()));
		MainActivity main = messageTab();
		View page = contactPage(main);
		// Only the like badge is awaited; the loop expects the other badges to be filled by the
		// same load.
		idleUntil(() -> page.findViewById(R.id.contactLikeNum).getVisibility() == View.VISIBLE);
		for (int id : new int[] { R.id.contactLikeNum, R.id.contactMessageNum, R.id.contactFollowNum, R.id.contactSysMessageNum }) {
			assertEquals("1", ((TextView) page.findViewById(id)).getText().toString());
		}

		page.findViewById(R.id.btnContactLike).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		// Robolectric records the start but runs nothing, so the list is built from the recorded
		// intent.
		ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class, started).setup().get();
		// Opening the likes list must set the server's unread like count to 0.
		idleUntil(() -> call("notification/num", "token", me.getToken()).getJSONObject("data").getIntValue("like") == 0);
		idleUntil(TestSupport::requestsDone); // the list hears that its notices are viewed
		detail.finish();
		// The list's result is handed back to MainActivity by hand; it must then hide the like
		// badge while the reply badge stays.
		shadowOf(main).receiveResult(started, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		idleUntil(() -> page.findViewById(R.id.contactLikeNum).getVisibility() != View.VISIBLE);
		assertEquals(View.VISIBLE, page.findViewById(R.id.contactMessageNum).getVisibility());
	}

	private static ContactDetailActivity openList(MainActivity main, int buttonId) {
		contactPage(main).findViewById(buttonId).performClick();
		return Robolectric.buildActivity(ContactDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	@Test
	public void listsPageMarkViewedAndOpenTheFeedOfALikeOrReply() {
		LoginAccount bob = TestSupport.otherUser("Bob");
		int firstDream = 0;
		// 21 liked dreams make 21 like notices, one more than a page; firstDream keeps the id of
		// the dream added first, for the reply.
		for (int i = 0; i < 21; i++) {
			int dreamId = addDream(me, "Dream " + i, now() + 86400 * 400);
			firstDream = i == 0 ? dreamId : firstDream;
			call("dream/like", "token", bob.getToken(), "id", String.valueOf(dreamId));
		}
		call("dream/reply", "token", bob.getToken(), "id", String.valueOf(firstDream), "text", "Well done");
		MainActivity main = messageTab();

		ContactDetailActivity likes = openList(main, R.id.btnContactLike);
		ListView list = list(likes);
		// The adapter's count minus header and footer views is the number of data rows.
		idleUntil(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 20);
		idleUntil(() -> call("notification/num", "token", me.getToken()).getJSONObject("data").getIntValue("like") == 0);
		likes.onLoadMore(); // as the list does when scrolled to its end
		idleUntil(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 21);
		assertTrue(texts(list).contains("Bob"));
		// Row 0 is the newest notice, Bob's like on the last dream added, Dream 20.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent feed = TestSupport.next(likes, FeedDetailActivity.class).getIntent();
		assertEquals("Dream 20", ((Dream) ((Feed) feed.getSerializableExtra("feed")).getData()).getTitle());

		ContactDetailActivity replies = openList(main, R.id.btnContactReply);
		ListView replyList = list(replies);
		idleUntil(() -> texts(replyList).toString().contains("Well done"));
		replyList.performItemClick(replyList.getChildAt(0), 0, 0);
		feed = TestSupport.next(replies, FeedDetailActivity.class).getIntent();
		// The reply notice opens the feed of the dream it was made on.
		assertEquals(firstDream, ((Feed) feed.getSerializableExtra("feed")).getId());
	}

	/** Taps the row of the system message about the item with that text, and gives the dialog it opens. */
	private static Dialog tapMessage(ContactDetailActivity detail, String text) {
		ListView list = list(detail);
		// At least one data row must be loaded before the search; a row matches when it is a
		// Notification whose item text equals the given text.
		idleUntil(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() >= 1);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			if (row instanceof Notification && text.equals(((Notification) row).getItem().getText())) {
				// Clears earlier dialogs so getLatestDialog returns only the one this tap opens.
				ShadowDialog.reset();
				// performItemClick takes the position without headers, so the header count is
				// taken off the adapter index.
				list.performItemClick(null, i - list.getHeaderViewsCount(), 0);
				idleUntil(() -> ShadowDialog.getLatestDialog() != null);
				return ShadowDialog.getLatestDialog();
			}
		}
		throw new AssertionError("no message about " + text);
	}

	@Test
	public void aDreamPastItsDeadlineIsExtendedOrFinishedFromItsMessage() {
		// Both dreams are a minute past their deadline, so each gets a system message to act on.
		int extended = addDream(me, "Extend me", now() - 60);
		int finished = addDream(me, "Finish me", now() - 60);
		ContactDetailActivity system = openList(messageTab(), R.id.btnContactSysMessage);

		Dialog dialog = tapMessage(system, "Extend me");
		dialog.findViewById(R.id.btnDelayed).performClick();
		((WheelView) dialog.findViewById(R.id.wheelYear)).setCurrentItem(1);
		dialog.findViewById(R.id.btnOk).performClick();
		// Delaying must leave the server's status at 2 with a deadline after now.
		idleUntil(() -> call("dream/detail", "token", me.getToken(), "id", String.valueOf(extended)).getJSONObject("data").getIntValue("status") == 2
				&& call("dream/detail", "token", me.getToken(), "id", String.valueOf(extended)).getJSONObject("data").getLongValue("deadline") > now());

		dialog = tapMessage(system, "Finish me");
		dialog.findViewById(R.id.btnSucceed).performClick();
		dialog.findViewById(R.id.btnOk).performClick();
		// Succeeding opens the share screen with the finished dream, while the server's status is
		// still 0.
		Dream dream = (Dream) TestSupport.next(system, FinishDreamSharePicActivity.class).getIntent().getSerializableExtra("dream");
		assertEquals(finished, dream.getId());
		assertEquals(0, call("dream/detail", "token", me.getToken(), "id", String.valueOf(finished)).getJSONObject("data").getIntValue("status"));
	}

	@Test
	public void aPlanPastItsDeadlineIsDelayedOrClosedFromItsMessage() {
		int dreamId = addDream(me, "Big dream", now() + 86400 * 400);
		// Two plans of one dream, both a minute past their deadline, each give a system message.
		int delayed = call("plan/add", "token", me.getToken(), "dreamId", String.valueOf(dreamId), "title", "Delay plan",
				"deadline", String.valueOf(now() - 60)).getJSONObject("data").getIntValue("id");
		int closed = call("plan/add", "token", me.getToken(), "dreamId", String.valueOf(dreamId), "title", "Close plan",
				"deadline", String.valueOf(now() - 60)).getJSONObject("data").getIntValue("id");
		ContactDetailActivity system = openList(messageTab(), R.id.btnContactSysMessage);

		Dialog dialog = tapMessage(system, "Delay plan");
		dialog.findViewById(R.id.btnDelayed).performClick();
		((WheelView) dialog.findViewById(R.id.wheelYear)).setCurrentItem(1);
		dialog.findViewById(R.id.btnOk).performClick();
		idleUntil(() -> call("plan/detail", "token", me.getToken(), "id", String.valueOf(delayed)).getJSONObject("data").getLongValue("deadline") > now());

		dialog = tapMessage(system, "Close plan");
		// Failing and confirming opens FinishPlanActivity; its text and Next must store status 1
		// and that text on the server.
		dialog.findViewById(R.id.btnFailed).performClick();
		dialog.findViewById(R.id.btnOk).performClick();
		FinishPlanActivity finish = TestSupport.next(system, FinishPlanActivity.class);
		((TextView) finish.findViewById(R.id.txtContent)).setText("Rained out");
		finish.findViewById(R.id.btnNext).performClick();
		idleUntil(finish::isFinishing);
		JSONObject plan = call("plan/detail", "token", me.getToken(), "id", String.valueOf(closed)).getJSONObject("data");
		assertEquals(1, plan.getIntValue("status"));
		assertEquals("Rained out", plan.getString("text"));

		// the plan's title in its message opens the plan
		ListView list = list(system);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			if (row instanceof Notification && "Close plan".equals(((Notification) row).getItem().getText())) {
				// The row's view is built from the adapter, and its first ClickableSpan, on the
				// plan's title, is clicked.
				TextView info = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txtOverdueInfo);
				((Spanned) info.getText()).getSpans(0, info.length(), ClickableSpan.class)[0].onClick(info);
			}
		}
		Feed feed = (Feed) TestSupport.next(system, FeedDetailActivity.class).getIntent().getSerializableExtra("feed");
		assertTrue(feed.getData() instanceof Plan);
		assertEquals(closed, feed.getId());
	}

	private static void apply(LoginAccount user, int groupId, String reason) {
		// Each applicant applies with a dream of their own, made just before.
		int dreamId = addDream(user, "A dream of " + reason, now() + 86400 * 400);
		call("group/apply", "token", user.getToken(), "groupId", String.valueOf(groupId), "dreamId", String.valueOf(dreamId),
				"reason", reason);
	}

	private static boolean isMember(int groupId, LoginAccount user) {
		// Membership is read as the user sees the group, from isJoined.
		return call("group/detail", "token", user.getToken(), "groupId", String.valueOf(groupId)).getJSONObject("data")
				.getBooleanValue("isJoined");
	}

	@Test
	public void theCreatorAgreesToOneApplicationAndRefusesAnother() {
		int dreamId = addDream(me, "Group dream", now() + 86400 * 400);
		int groupId = call("group/add", "token", me.getToken(), "dreamId", String.valueOf(dreamId), "title", "Closed group",
				"permission", "1").getJSONObject("data").getIntValue("id");
		LoginAccount bob = TestSupport.otherUser("Bob");
		LoginAccount cat = TestSupport.otherUser("Cat");
		apply(bob, groupId, "Bob asks");
		apply(cat, groupId, "Cat asks");
		ContactDetailActivity system = openList(messageTab(), R.id.btnContactSysMessage);

		// The dialog must show the applicant's reason before Agree is pressed.
		Dialog dialog = tapMessage(system, "Bob asks");
		assertEquals("Bob asks", ((TextView) dialog.findViewById(R.id.txtReason)).getText().toString());
		dialog.findViewById(R.id.btnAgree).performClick();
		idleUntil(() -> isMember(groupId, bob));

		dialog = tapMessage(system, "Cat asks");
		dialog.findViewById(R.id.btnRefuse).performClick();
		// After Refuse, the member list stays at 2, the creator and Bob, and Cat's row status is
		// expected to become 102.
		idleUntil(() -> call("group/detail", "token", me.getToken(), "groupId", String.valueOf(groupId)).getJSONObject("data")
				.getJSONArray("members").size() == 2 && statusOf(system, "Cat asks") == 102);
		assertFalse(isMember(groupId, cat));
	}

	/** The status the row of the application with that reason shows. */
	private static int statusOf(ContactDetailActivity detail, String reason) {
		ListView list = list(detail);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			if (row instanceof Notification && reason.equals(((Notification) row).getItem().getText())) {
				return ((Notification) row).getItem().getStatus();
			}
		}
		// 0 when no row has that reason, which keeps the wait above running.
		return 0;
	}

	@Test
	public void aPushUpdatesTheCountsAndItsTapOpensTheMessages() {
		LoginAccount bob = TestSupport.otherUser("Bob");
		MainActivity main = messageTab();
		View page = contactPage(main);
		call("user/follow", "token", bob.getToken(), "id", String.valueOf(me.getUid()));
		// the push service delivers the notification the server made, as its custom content
		String content = call("notification/list", "token", me.getToken(), "type", "3").getJSONArray("data").getJSONObject(0).toJSONString();
		Application app = RuntimeEnvironment.getApplication();
		int count = RuntimeInfo.getNotificationCount(app);
		// The broadcast reaches the push receiver as the push service would; the follow badge must
		// read 1 and the app count must go up by one.
		app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE).putExtra("method", "notification_arrived")
				.putExtra("title", "Bob").putExtra("description", "followed you").putExtra("custom_content", content));
		idleUntil(() -> page.findViewById(R.id.contactFollowNum).getVisibility() == View.VISIBLE);
		assertEquals("1", ((TextView) page.findViewById(R.id.contactFollowNum)).getText().toString());
		assertEquals(count + 1, RuntimeInfo.getNotificationCount(app));

		// the service posted it; tapped while the app is not in front: the app starts on the Message tab
		android.app.Notification posted = shadowOf((NotificationManager) app.getSystemService(
				Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("followed you", shadowOf(posted).getContentText());
		// The intent the posted notification's tap sends; no task is set yet, so the app counts as
		// not in front and SplashActivity starts with the notification type.
		Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
		app.sendBroadcast(tap);
		idle();
		Intent launcher = shadowOf(app).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
		// A started MainActivity with that type must open on the Message tab.
		MainActivity started = Robolectric.buildActivity(MainActivity.class, new Intent()
				.putExtra("notification_type", launcher.getStringExtra("notification_type"))).setup().get(); // as AutoLogin passes it on
		idle();
		assertTrue(((RadioButton) started.findViewById(R.id.btnMessage)).isChecked());
		idleUntil(TestSupport::requestsDone); // its counts are loaded before the tap takes one off

		// tapped while the app is in front: the follows list opens
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = new ComponentName(app, MainActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		app.sendBroadcast(tap);
		idle();
		Intent list = shadowOf(app).getNextStartedActivity();
		assertEquals(ContactDetailActivity.class.getName(), list.getComponent().getClassName());
		// The follows list opens with type 3, the type the notice was fetched with, and the app
		// count drops back by the one the push added.
		assertEquals(3, list.getIntExtra("type", 0));
		assertEquals(count, RuntimeInfo.getNotificationCount(app));
	}
}
