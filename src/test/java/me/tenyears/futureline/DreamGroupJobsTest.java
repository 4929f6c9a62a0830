/*
 * Robolectric tests that drive the dream-group screens end to end and check each outcome against
 * the server's stored group detail. Before each test, setUp creates two accounts and one dream for
 * the second account, then waits for the current user to load. Each test seeds groups, dreams,
 * joins and posts through TestSupport.call, then launches screens, clicks their views and polls
 * the main looper until the expected text or state appears. Screen changes follow a fixed order:
 * click, take the started activity with TestSupport.next, act in it, then pass its result back
 * with back. Every wait advances the looper in 20 ms steps between checks.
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
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.kyleduo.switchbutton.SwitchButton;
import com.umeng.socialize.controller.UMSocialService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import me.tenyears.chat.domain.ChatUser;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.views.RefreshableListView;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.DreamGroup;
import me.tenyears.futureline.beans.LoginAccount;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.views.DreamGroupView;

@RunWith(RobolectricTestRunner.class)
public class DreamGroupJobsTest {
	/**
	 * JUnit creates this folder before each test and deletes it afterwards; setUp puts its root
	 * path into the "upyun.dir" system property.
	 */
	@Rule
	public TemporaryFolder upyun = new TemporaryFolder();

	/**
	 * Owner of the groups that the other account joins, leaves or applies to; its token seeds data
	 * directly on the server.
	 */
	private LoginAccount other;
	/**
	 * Account whose token every detail query uses, so flags such as isJoined and isApplying
	 * describe this account's relation to a group.
	 */
	private LoginAccount me;
	/**
	 * Tests that pick row 0 of the dream chooser expect this id back, which holds only while this
	 * account owns no other dream.
	 */
	private int myDream;

	@Before
	public void setUp() {
		// The shared setup runs before any account is created.
		TestSupport.setUp();
		// Each test gets a fresh folder for this property, so one test's files never reach the
		// next.
		System.setProperty("upyun.dir", upyun.getRoot().getPath());
		other = TestSupport.newUser("secret1");
		me = TestSupport.newUser("secret2");
		myDream = dream(me, "Run a marathon");
		// The one-argument lookup can return null until loading completes, so it is polled until
		// it yields a user.
		RuntimeInfo.getCurrentUser(RuntimeEnvironment.getApplication(), null, true); // as the app does once logged in
		until(new Callable<Boolean>() {
			public Boolean call() {
				return RuntimeInfo.getCurrentUser(RuntimeEnvironment.getApplication()) != null;
			}
		});
	}

	private static int dream(LoginAccount user, String title) {
		// Returns data.id from the server's answer, the new dream's id.
		return call("dream/add", "token", user.getToken(), "title", title).getJSONObject("data").getIntValue("id");
	}

	/**
	 * Every call also creates a new dream for the owner, titled "dream of " plus the title, and
	 * ties the group to it; validate sends permission "1", otherwise "0". For example,
	 * group(other, "Climbers", false) adds the dream "dream of Climbers" and a group with
	 * permission "0".
	 */
	private static int group(LoginAccount user, String title, boolean validate) {
		return call("group/add", "token", user.getToken(), "title", title, "text", "about " + title, "image", "cover.png",
				"permission", validate ? "1" : "0", "dreamId", String.valueOf(dream(user, "dream of " + title)))
				.getJSONObject("data").getIntValue("id");
	}

	private JSONObject detail(int groupId) {
		// The query always carries the token of the account in field me, whichever account owns
		// the group.
		return call("group/detail", "token", me.getToken(), "groupId", String.valueOf(groupId));
	}

	private static void idle(long millis) {
		// Advances the main looper's clock by millis and runs the tasks that fall due in that
		// window.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static void until(final Callable<Boolean> condition) {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Each poll first lets 20 ms of looper time pass, so posted callbacks and timers
				// can run before the condition is read.
				idle(20);
				return condition.call();
			}
		});
	}

	private static Callable<Boolean> shows(final Activity screen, final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// True once the text that TestSupport.texts gathers from the screen's whole view
				// tree contains the given text.
				return texts(screen.getWindow().getDecorView()).contains(text);
			}
		};
	}

	private static Callable<Boolean> finishing(final Activity screen) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return screen.isFinishing();
			}
		};
	}

	/** A group's home, started with the group as the server describes it (as the lists do). */
	private DreamGroupHomeActivity home(int groupId) {
		// The group is read back from the server rather than built by hand, so the screen gets
		// every field it would get from a list.
		DreamGroup group = detail(groupId).getObject("data", DreamGroup.class);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DreamGroupHomeActivity.class).putExtra("dream_group", group);
		DreamGroupHomeActivity home = Robolectric.buildActivity(DreamGroupHomeActivity.class, intent).setup().get();
		// Seeing the group's text means the screen has bound the group it was given.
		until(shows(home, group.getText()));
		return home;
	}

	private DreamGroupDetailActivity details(int groupId) {
		DreamGroupHomeActivity home = home(groupId);
		TestSupport.click(home, R.string.btn_detail);
		DreamGroupDetailActivity screen = TestSupport.next(home, DreamGroupDetailActivity.class);
		// A 100 ms idle lets the detail screen finish its first load before the caller reads its
		// views.
		idle(100);
		return screen;
	}

	/** Hands the finished screen's result back to the screen that started it. */
	private static void back(Activity child, Activity parent) {
		// Fails at once if the child has not finished, since a result from a live screen would not
		// be final.
		assertTrue(child.isFinishing());
		// Feeds the child's starting intent, result code and result intent to the parent's result
		// handler, as the platform would once the child closes.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** The row the list shows at the position, once it is there with a view of the id. */
	private static View row(final AbsListView list, final int position, final int id) {
		until(new Callable<Boolean>() {
			public Boolean call() {
				// The position counts attached children, not adapter items, so position 1 needs at
				// least two laid-out children, the second holding the id.
				return list.getChildCount() > position && list.getChildAt(position).findViewById(id) != null;
			}
		});
		return list.getChildAt(position);
	}

	private static void pickDream(Activity screen) {
		screen.findViewById(R.id.btnDream).performClick();
		DreamChooserActivity chooser = TestSupport.next(screen, DreamChooserActivity.class);
		// Picks the first dream row, which the callers expect to be myDream.
		row((AbsListView) chooser.findViewById(R.id.listView), 0, R.id.txtDreamName).performClick();
		back(chooser, screen);
	}

	/** A cover picked in the album and cropped. */
	private static void pickCover(Activity screen, View chooser) {
		// The nanoTime suffix makes every call write a differently named 80 by 60 picture.
		TestSupport.picture("DCIM/Camera", "cover" + System.nanoTime() + ".jpg", 80, 60);
		chooser.performClick();
		TenYearsAlbumActivity album = TestSupport.next(screen, TenYearsAlbumActivity.class);
		// Takes grid child 1, not child 0, and clicks its image view rather than the whole row.
		row((AbsListView) album.findViewById(R.id.gridView), 1, R.id.imageView).findViewById(R.id.imageView).performClick();
		TenYearsPictureCropActivity crop = TestSupport.next(album, TenYearsPictureCropActivity.class);
		idle(100);
		TestSupport.click(crop, R.string.ok);
		// Results go back from the innermost screen outward: crop to album first, then album to
		// the calling screen.
		back(crop, album);
		back(album, screen);
	}

	private static void input(Activity screen, View item, String text) {
		item.performClick();
		SettingInputActivity input = TestSupport.next(screen, SettingInputActivity.class);
		((EditText) input.findViewById(R.id.txtInput)).setText(text);
		// The input screen finishes on this click, which back then asserts.
		input.findViewById(R.id.btnNext).performClick();
		back(input, screen);
	}

	private static void confirm() {
		idle(100);
		// Clicks OK on the newest dialog, so no other dialog may open between the triggering click
		// and this call.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
	}

	private static String rows(ListView list) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Asks the adapter for a new view at each position with no view to reuse, so rows that
			// are off screen are included; each row's text ends with a newline.
			text.append(texts(list.getAdapter().getView(i, null, list))).append('\n');
		}
		return text.toString();
	}

	@Test
	public void listShowsAllGroupsAndLoadsMore() {
		// The tag keeps this run's titles apart from groups left by earlier runs, for example
		// "g4213-" giving titles "g4213-1" to "g4213-21".
		final String tag = "g" + System.nanoTime() % 100000 + "-";
		for (int i = 1; i <= 21; i++) {
			group(other, tag + i, false);
		}
		final DreamGroupListActivity activity = Robolectric.buildActivity(DreamGroupListActivity.class).setup().get();
		final ListView list = ((DreamGroupView) activity.findViewById(R.id.dreamGroupView)).getListViewAt(0);
		until(new Callable<Boolean>() {
			public Boolean call() {
				// The trailing comma keeps "g4213-2" from matching inside "g4213-21", which relies
				// on the row text placing a comma after the title.
				return rows(list).contains(tag + 2 + ",");
			}
		});
		// With 21 groups, the first page holds titles 21 down to 2, the 20 newest, while the
		// oldest waits for the next page.
		assertTrue(rows(list).contains(tag + 21 + ","));
		assertFalse(rows(list).contains(tag + 1 + ","));

		// scrolled to its end, the list asks for more (as its scroll listener does)
		list.setSelection(list.getAdapter().getCount() - 1);
		idle(100);
		((DreamGroupView) activity.findViewById(R.id.dreamGroupView)).loadMoreIfNeeded((RefreshableListView) list);
		// Group 1 appearing proves the second page was fetched and appended.
		until(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list).contains(tag + 1 + ",");
			}
		});
	}

	@Test
	public void createsGroupForOwnDreamWithCoverThenOpensIt() {
		DreamGroupListActivity list = Robolectric.buildActivity(DreamGroupListActivity.class).setup().get();
		// Switches to the user's own groups, the list at index 1, whose row 0 holds the create
		// button.
		list.findViewById(R.id.btnSelfGroup).performClick();
		final ListView mine = ((DreamGroupView) list.findViewById(R.id.dreamGroupView)).getListViewAt(1);
		row(mine, 0, R.id.btnCreate).findViewById(R.id.btnCreate).performClick();
		DreamGroupCreateActivity create = TestSupport.next(list, DreamGroupCreateActivity.class);
		((EditText) create.findViewById(R.id.txtName)).setText("Marathoners");
		((EditText) create.findViewById(R.id.txtDesc)).setText("We run together");
		// Picks the dream before the cover, and both finish before the create button is clicked.
		pickDream(create);
		pickCover(create, create.findViewById(R.id.coverView));
		TestSupport.click(create, R.string.create_dream_group);
		until(finishing(create));

		until(new Callable<Boolean>() { // the new group heads the user's groups
			public Boolean call() {
				// Position 0 is the create row, so the newest group sits at position 1.
				return mine.getAdapter().getCount() > 1 && texts(mine.getAdapter().getView(1, null, mine)).contains("Marathoners");
			}
		});
		View created = mine.getAdapter().getView(1, null, mine);
		created.findViewById(R.id.imgBg).performClick();
		// The home screen is started by the list screen, so next is asked of list rather than
		// create.
		DreamGroupHomeActivity home = TestSupport.next(list, DreamGroupHomeActivity.class);
		assertEquals("Marathoners", ((TextView) home.findViewById(R.id.txtGroupName)).getText().toString());
		DreamGroup group = (DreamGroup) home.getIntent().getSerializableExtra("dream_group");
		JSONObject stored = detail(group.getId()).getJSONObject("data");
		assertEquals("We run together", stored.getString("text"));
		assertEquals(myDream, stored.getJSONObject("dream").getIntValue("id"));
		// The create screen never touched a permission control, so this checks the value it sends
		// without one.
		assertTrue(stored.getBooleanValue("permission"));
		// The stored image is a URL under the image host instead of the local picture's path.
		assertTrue(stored.getString("image").startsWith("http://images.example/"));
	}

	@Test
	public void homeShowsFeedsChatAndSharesAndTakesMembersPosts() {
		// Built inline rather than through group, so the group is tied to myDream; the publish
		// check later depends on that.
		final int groupId = call("group/add", "token", me.getToken(), "title", "Runners", "text", "Run daily", "image",
				"cover.png", "permission", "0", "dreamId", String.valueOf(myDream)).getJSONObject("data").getIntValue("id");
		int otherDream = dream(other, "Swim");
		call("group/join", "token", other.getToken(), "groupId", String.valueOf(groupId), "dreamId", String.valueOf(otherDream));
		// The other account joins with its own dream and posts on it, and that post must appear in
		// the group's feed.
		call("mood/add", "token", other.getToken(), "dreamId", String.valueOf(otherDream), "text", "Swam 2 km");
		DreamGroupHomeActivity home = home(groupId);
		until(shows(home, "Swam 2 km"));
		// One post from one member gives the count "1" before the feed label.
		until(shows(home, "1 " + home.getString(R.string.feed))); // the group's post count

		EMChatManager.getInstance().login("tenyears" + me.getUid(), "x", null);
		EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
		message.setChatType(EMMessage.ChatType.GroupChat);
		message.setFrom("tenyears" + other.getUid());
		// Addressed to the group's chat id from the detail, as a received group message from the
		// other account.
		message.setTo(detail(groupId).getJSONObject("data").getString("hxGroupId"));
		message.addBody(new TextMessageBody("Who runs tonight?"));
		EMChatManager.getInstance().receiveMessage(message);
		until(shows(home, "Who runs tonight?"));
		home.findViewById(R.id.chatBar).performClick();
		Intent chat = shadowOf(home).getNextStartedActivity();
		assertEquals(2, chat.getIntExtra("chatType", 0));
		// The chat screen is opened for the group's chat id, carried as the friend's username.
		assertEquals(message.getTo(), ((ChatUser) chat.getSerializableExtra("friend")).getHxUsername());

		TestSupport.click(home, R.string.btn_share);
		idle(100);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The share dialog's targets are found by tag inside the dialog's own window.
		dialog.getWindow().getDecorView().findViewWithTag("wechat_friend").performClick();
		until(new Callable<Boolean>() {
			public Boolean call() {
				UMSocialService.PostedShare share = UMSocialService.getLastPostedShare();
				// Share posting may finish later, so the test polls until the last posted share
				// carries this group's link.
				return share != null && ("http://www.example/share/group/" + groupId).equals(share.targetUrl);
			}
		});
		assertEquals("Runners", UMSocialService.getLastPostedShare().title);

		home.findViewById(R.id.btnPublish).performClick();
		PublishActivity chooser = TestSupport.next(home, PublishActivity.class);
		// The publish chooser is handed the dream the group is tied to, myDream here.
		assertEquals(myDream, ((Dream) chooser.getIntent().getSerializableExtra("dream")).getId());
		// The idles before and after the click give the chooser time before the mood screen is
		// read.
		idle(400);
		chooser.findViewById(R.id.btnMood).performClick();
		idle(400);
		PublishMoodActivity mood = TestSupport.next(chooser, PublishMoodActivity.class);
		((EditText) mood.findViewById(R.id.txtContent)).setText("Ran 10 km");
		mood.findViewById(R.id.btnNext).performClick();
		// The new mood shows on the home screen once posted, without reopening it.
		until(shows(home, "Ran 10 km"));
	}

	@Test
	public void joinsFreeGroupAndAppliesToValidatingOne() {
		int free = group(other, "Free runners", false);
		DreamGroupHomeActivity home = home(free);
		// The publish button stays hidden until the account has joined.
		assertEquals(View.GONE, home.findViewById(R.id.btnPublish).getVisibility());
		home.findViewById(R.id.btnJoin).performClick();
		DreamGroupJoinActivity join = TestSupport.next(home, DreamGroupJoinActivity.class);
		pickDream(join);
		((EditText) join.findViewById(R.id.txtReason)).setText("I run too");
		TestSupport.click(join, R.string.apply_to_join);
		// Joining a free group closes the join screen straight away, while the button change on
		// home comes later.
		assertTrue(join.isFinishing());
		final View publish = home.findViewById(R.id.btnPublish);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return publish.getVisibility() == View.VISIBLE;
			}
		});
		JSONObject joined = detail(free).getJSONObject("data");
		assertTrue(joined.getBooleanValue("isJoined"));
		assertEquals(myDream, joined.getJSONObject("joinDream").getIntValue("id"));

		// A validating group only records an application: isApplying turns true while isJoined
		// stays false.
		final int closed = group(other, "Closed runners", true);
		home = home(closed);
		home.findViewById(R.id.btnJoin).performClick();
		join = TestSupport.next(home, DreamGroupJoinActivity.class);
		pickDream(join);
		((EditText) join.findViewById(R.id.txtReason)).setText("Let me in");
		TestSupport.click(join, R.string.apply_to_join);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return detail(closed).getJSONObject("data").getBooleanValue("isApplying");
			}
		});
		assertFalse(detail(closed).getJSONObject("data").getBooleanValue("isJoined"));

		// the creator reads the application in the system messages and agrees
		TestSupport.loggedIn(other.getUsername(), other, "secret1");
		ContactDetailActivity.startActivity(home, null, "system", 4);
		ContactDetailActivity notices = TestSupport.next(home, ContactDetailActivity.class);
		// The screen's list is reached through its refresh view, and rows are clicked on the inner
		// list.
		final ListView rows = ((me.tenyears.common.views.SwipeRefreshListView) notices.findViewById(R.id.refreshView)).getListView();
		until(new Callable<Boolean>() {
			public Boolean call() {
				// Waits both for data in the real adapter and for rows on screen, since
				// performItemClick needs an attached child.
				return CommonUtil.getListRealAdapter(rows).getCount() > 0 && rows.getChildCount() > 0;
			}
		});
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		idle(100);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog shows the reason typed in the join screen.
		assertEquals("Let me in", ((TextView) dialog.findViewById(R.id.txtReason)).getText().toString());
		dialog.findViewById(R.id.btnAgree).performClick();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return detail(closed).getJSONObject("data").getBooleanValue("isJoined");
			}
		});
	}

	@Test
	public void creatorEditsDetailsAndSeesMembers() {
		// The other account joins while the group is free, then the owner turns validation on.
		int groupId = group(me, "Walkers", false); // joined, then validated
		call("group/join", "token", other.getToken(), "groupId", String.valueOf(groupId), "dreamId",
				String.valueOf(dream(other, "Walk")));
		call("group/edit", "token", me.getToken(), "groupId", String.valueOf(groupId), "permission", "1");
		DreamGroupDetailActivity screen = details(groupId);
		screen.findViewById(R.id.itemMembers).performClick();
		UserListActivity members = TestSupport.next(screen, UserListActivity.class);
		ListView users = ((me.tenyears.common.views.SwipeRefreshListView) members.findViewById(R.id.refreshView)).getListView();
		// Two members: the creator and the joined account.
		assertEquals(2, CommonUtil.getListRealAdapter(users).getCount());

		screen.findViewById(R.id.btnNext).performClick(); // edit
		input(screen, screen.findViewById(R.id.itemName), "Night walkers");
		input(screen, screen.findViewById(R.id.itemDesc), "We walk at night");
		pickCover(screen, screen.findViewById(R.id.imgGroupCover));
		((SwitchButton) screen.findViewById(R.id.switchButton)).setChecked(false);
		screen.findViewById(R.id.btnNext).performClick(); // save
		until(finishing(screen));
		JSONObject stored = detail(groupId).getJSONObject("data");
		assertEquals("Night walkers", stored.getString("title"));
		assertEquals("We walk at night", stored.getString("text"));
		assertFalse(stored.getBooleanValue("permission"));
		// The edited cover ends up under a different host prefix than the one in the create test.
		assertTrue(stored.getString("image").startsWith("http://photos.example/"));
	}

	@Test
	public void memberLeavesAndCreatorDismissesAfterConfirming() {
		final int theirs = group(other, "Climbers", false);
		call("group/join", "token", me.getToken(), "groupId", String.valueOf(theirs), "dreamId", String.valueOf(myDream));
		final DreamGroupDetailActivity leave = details(theirs);
		// A group this account merely joined offers the exit label on the shared button.
		assertEquals(leave.getString(R.string.exit_dream_group), ((TextView) leave.findViewById(R.id.btnExitOrDismiss)).getText());
		leave.findViewById(R.id.btnExitOrDismiss).performClick();
		confirm();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return leave.findViewById(R.id.btnExitOrDismiss).getVisibility() == View.GONE;
			}
		});
		assertFalse(detail(theirs).getJSONObject("data").getBooleanValue("isJoined"));
		// Leaving hides the button but keeps the detail screen open, unlike dismissing.
		assertFalse(leave.isFinishing());

		final int mine = group(me, "Hikers", false);
		DreamGroupDetailActivity dismiss = details(mine);
		// For the account's own group the same button carries the dismiss label.
		assertEquals(dismiss.getString(R.string.dismiss_dream_group), ((TextView) dismiss.findViewById(R.id.btnExitOrDismiss)).getText());
		dismiss.findViewById(R.id.btnExitOrDismiss).performClick();
		confirm();
		until(finishing(dismiss));
		// Once the group is dismissed, its detail query answers with a non-zero code.
		assertTrue(detail(mine).getIntValue("code") != 0);
	}
}
