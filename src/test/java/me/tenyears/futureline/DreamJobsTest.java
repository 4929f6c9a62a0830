/*
 * Drives the dream screens end to end under Robolectric. Each test creates users and items through
 * backend calls made with an account's token, signs one user in, and opens a screen from a plain
 * host activity. It then clicks through the screen's views and dialogs and checks both what it
 * shows and what the backend's detail calls report. The static helpers are shared with
 * FeedJobsTest through static imports. Loading is asynchronous, so checks are wrapped as Callable
 * conditions handed to TestSupport.idleUntil instead of being asserted at once. Order matters:
 * newUser leaves the newest account signed in, so a test that creates a second user must call
 * signIn(me) again.
 */
package me.tenyears.futureline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.umeng.socialize.bean.SHARE_MEDIA;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;

import kankan.wheel.widget.WheelView;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.RuntimeCache;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.beans.LoginAccount;
import me.tenyears.futureline.beans.Plan;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.views.DreamHomeFeedView;
import me.tenyears.futureline.views.FollowedView;

@RunWith(RobolectricTestRunner.class)
public class DreamJobsTest {

	/**
	 * A fresh folder for each test, holding the PNG files that picture() writes; JUnit deletes it
	 * afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * The account signed in for most of each test; tests that create another user sign it in again
	 * with signIn(me).
	 */
	private LoginAccount me;
	/**
	 * A bare Activity used only as the caller of the startActivity helpers, so that each opened
	 * screen can be fetched with TestSupport.next.
	 */
	private Activity host;

	@Before
	public void setUp() {
		// Runs before any account is made, so Ann is created on top of whatever state
		// TestSupport.setUp prepares.
		TestSupport.setUp();
		me = newUser("Ann");
		host = Robolectric.setupActivity(Activity.class);
	}

	/** A new account with a name, kept as the app's login and current user. */
	static LoginAccount newUser(String name) {
		// The name is set through user/settings before signIn, so the User that signIn fetches
		// from user/info already carries it.
		LoginAccount account = TestSupport.newUser("secret1");
		call(account, "user/settings", "username", name);
		return signIn(account);
	}

	/** Keeps the account as the app's login and its user as the current user, as signing in does. */
	static LoginAccount signIn(LoginAccount account) {
		TestSupport.loggedIn(account.getUsername(), account, account.getPassword());
		// RuntimeInfo's static currentUser is cleared first, because static state outlives both a
		// switch between accounts and a single test.
		TestSupport.clearStatic(RuntimeInfo.class, "currentUser");
		RuntimeInfo.updateUser(RuntimeEnvironment.getApplication(),
				call(account, "user/info").getObject("data", User.class));
		return account;
	}

	/** Adds an item through the backend as the user; returns its id. */
	static int add(LoginAccount user, String url, String... args) {
		// Reads data.id from the reply; for example, a dream/add reply of {"data":{"id":7}} gives
		// 7.
		return call(user, url, args).getJSONObject("data").getIntValue("id");
	}

	/**
	 * Every backend call goes through here; the arguments alternate name and value.
	 */
	static JSONObject call(LoginAccount user, String url, String... args) {
		// Two extra slots hold the token name and value, and the caller's pairs keep their order
		// after them: call(user, "dream/follow", "id", "5") sends token, the user's token, id, 5.
		String[] all = new String[args.length + 2];
		all[0] = "token";
		all[1] = user.getToken();
		System.arraycopy(args, 0, all, 2, args.length);
		return TestSupport.call(url, all);
	}

	static JSONObject detail(LoginAccount viewer, String kind, int id) {
		// Returns only the data object of kind/detail, such as dream/detail or plan/detail.
		return call(viewer, kind + "/detail", "id", String.valueOf(id)).getJSONObject("data");
	}

	private DreamHomeActivity openHome(int dreamId) {
		// The dream is fetched as me sees it, then its home is started from host with the flag
		// true.
		Dream dream = detail(me, "dream", dreamId).toJavaObject(Dream.class);
		DreamHomeActivity.startActivity(host, dream, true);
		return TestSupport.next(host, DreamHomeActivity.class);
	}

	/**
	 * Tests the exact count of the adapter that CommonUtil.getListRealAdapter returns, so a list
	 * that goes past n never satisfies the condition.
	 */
	private static Callable<Boolean> count(final ListView list, final int n) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return CommonUtil.getListRealAdapter(list).getCount() == n;
			}
		};
	}

	private static Callable<Boolean> finishing(final Activity activity) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.isFinishing();
			}
		};
	}

	/**
	 * TestSupport.texts returns a List of whole texts, so contains checks that one text equals the
	 * string exactly; it is not a substring search.
	 */
	private static Callable<Boolean> shows(final Activity activity, final String text) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return TestSupport.texts(activity.getWindow().getDecorView()).contains(text);
			}
		};
	}

	/** Hands the result the callee set back to the caller, as the system does when it finishes. */
	static void returnResult(Activity caller, Activity callee) {
		// A result is handed back only from a finishing callee; the assertion fails fast when the
		// screen did not close.
		assertTrue(callee.isFinishing());
		// The callee's own start intent identifies the request, and the code and data it passed to
		// setResult reach the caller's onActivityResult.
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(),
				shadowOf(callee).getResultIntent());
	}

	/** Clicks the view in the dialog shown last. */
	static void click(int id) {
		// The settle before the click lets the dialog appear, and the one after it lets the
		// click's effects run.
		TestSupport.settle(50);
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		TestSupport.settle(50);
	}

	/** In the status dialog shown last: checks the option (or none), turns the year one on, and clicks OK. */
	static void chooseStatus(int optionId) {
		// With optionId 0 no option is clicked; in every case the year wheel moves to index 1, and
		// the tests then expect a deadline more than 300 days ahead.
		TestSupport.settle(50);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (optionId != 0) {
			dialog.findViewById(optionId).performClick();
		}
		((WheelView) dialog.findViewById(R.id.wheelYear)).setCurrentItem(1);
		click(R.id.btnOk);
	}

	/** The text of the toast shown last (ToastUtil shows most in a view of its own). */
	static String toast() {
		// A toast without a custom view has its text read from the shadow; otherwise the text is
		// read from the view's R.id.textView.
		if (ShadowToast.getLatestToast().getView() == null) {
			return ShadowToast.getTextOfLatestToast();
		}
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textView)).getText().toString();
	}

	String picture() throws Exception {
		File file = folder.newFile();
		FileOutputStream out = new FileOutputStream(file);
		// An 80x60 ARGB bitmap written as PNG at quality 100; its path is what the album results
		// carry.
		Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file.getPath();
	}

	private DreamEditActivity openEditor(DreamHomeActivity home) {
		((DreamHomeFeedView) home.findViewById(R.id.viewFeed)).getEditDreamButton().performClick();
		return TestSupport.next(home, DreamEditActivity.class);
	}

	private void input(DreamEditActivity edit, int itemId, String text) {
		// Each text item opens a SettingInputActivity. The typed text reaches the editor only
		// through returnResult, so btnNext must have finished the input screen.
		edit.findViewById(itemId).performClick();
		SettingInputActivity input = TestSupport.next(edit, SettingInputActivity.class);
		((EditText) input.findViewById(R.id.txtInput)).setText(text);
		input.findViewById(R.id.btnNext).performClick();
		returnResult(edit, input);
	}

	@Test
	public void dreamHomeShowsFeedsPlansAndFollowersWithLoadMore() {
		int dreamId = add(me, "dream/add", "title", "Run a marathon", "deadline", "2000000000");
		// 22 moods, one plan and one article make 24 feeds, more than fit on the first page.
		for (int i = 0; i < 22; i++) {
			add(me, "mood/add", "dreamId", String.valueOf(dreamId), "text", "mood " + i);
		}
		add(me, "plan/add", "dreamId", String.valueOf(dreamId), "title", "Run 10 km", "deadline", "1900000000");
		add(me, "article/add", "dreamId", String.valueOf(dreamId), "title", "Race day", "text",
				"<p>Left at dawn.<br><img alt=\"\" src=\"http://images.example/a.jpg\"/>Back by noon");
		// Bob follows the dream and Ann is then signed in again, so the follower section has
		// someone to show.
		LoginAccount fan = newUser("Bob");
		call(fan, "dream/follow", "id", String.valueOf(dreamId));
		signIn(me);

		DreamHomeActivity home = openHome(dreamId);
		DreamHomeFeedView feedView = (DreamHomeFeedView) home.findViewById(R.id.viewFeed);
		// 22 moods, the plan and the article: a page of 20, then the rest
		ListView feeds = feedView.getListViewAt(0);
		TestSupport.idleUntil(count(feeds, 20));
		// the article's row shows its text without the HTML
		assertEquals("Left at dawn.\nBack by noon", ((TextView) CommonUtil.getListRealAdapter(feeds).getView(0, null, feeds)
				.findViewById(R.id.feedContentText)).getText().toString());
		// Called directly instead of scrolling the list to its end.
		feedView.onLoadMore();
		TestSupport.idleUntil(count(feeds, 24));
		// The dream's own title appears in the feed view along with the feeds.
		assertTrue(TestSupport.texts(feedView).contains("Run a marathon"));

		// btnPlan switches to list 1, which holds only the one plan. The follower part turns
		// visible once Bob's follow has loaded.
		feedView.findViewById(R.id.btnPlan).performClick();
		TestSupport.idleUntil(count(feedView.getListViewAt(1), 1));
		TestSupport.idleUntil(() -> feedView.findViewById(R.id.followerParent).getVisibility() == View.VISIBLE);
	}

	@Test
	public void editingADreamSavesItAndUpdatesItsHome() throws Exception {
		int dreamId = add(me, "dream/add", "title", "Learn piano", "deadline", "2000000000");
		DreamHomeActivity home = openHome(dreamId);
		DreamEditActivity edit = openEditor(home);

		input(edit, R.id.itemName, "Play piano");
		input(edit, R.id.itemDesc, "Every day an hour");
		// Tags have their own screen; the first child of its editView is the field that gets typed
		// into.
		edit.findViewById(R.id.itemTags).performClick();
		TagEditActivity tags = TestSupport.next(edit, TagEditActivity.class);
		// Lets the tag editor build its fields before the first child is read.
		TestSupport.settle(50);
		((EditText) ((ViewGroup) tags.findViewById(R.id.editView)).getChildAt(0)).setText("music");
		tags.findViewById(R.id.btnNext).performClick();
		returnResult(edit, tags);
		edit.findViewById(R.id.itemDeadline).performClick();
		// The deadline item opens the status dialog. chooseStatus(0) only moves the year, and the
		// assertion below expects a deadline over 300 days away.
		chooseStatus(0);
		// The switch makes the dream private, as the privateDream assertion checks.
		edit.findViewById(R.id.switchButton).performClick();
		// the cover, as the album's crop screen hands it back
		edit.findViewById(R.id.imgDream).performClick();
		// The picture click must start the album screen; the test then answers that intent itself.
		Intent album = shadowOf(edit).getNextStartedActivity();
		assertEquals(TenYearsAlbumActivity.class.getName(), album.getComponent().getClassName());
		// The cropped bitmap is kept in RuntimeCache under "cover". The result names that key as
		// DataKey, together with the PNG's path and an 80x60 crop rectangle that matches the PNG.
		RuntimeCache.addData("cover", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
		shadowOf(edit).receiveResult(album, Activity.RESULT_OK, new Intent().putExtra("DataKey", "cover")
				.putExtra("picture_path", picture()).putExtra("crop_rect", new Rect(0, 0, 80, 60)));

		edit.findViewById(R.id.btnOk).performClick();
		// Saving includes the upload, so the test waits for the editor to finish before it reads
		// the detail.
		TestSupport.idleUntil(finishing(edit));
		JSONObject saved = detail(me, "dream", dreamId);
		assertEquals("Play piano", saved.getString("title"));
		assertEquals("Every day an hour", saved.getString("text"));
		// The tags come back as a JSON array in string form.
		assertEquals("[\"music\"]", saved.getString("tags"));
		assertTrue(saved.getBooleanValue("privateDream"));
		assertTrue(saved.getLongValue("deadline") > System.currentTimeMillis() / 1000 + 300 * 86400);
		assertTrue(saved.getString("image").startsWith("http://images.example/"));
		// the DreamUpdated broadcast
		TestSupport.idleUntil(shows(home, "Play piano"));
	}

	@Test
	public void deletingADreamAfterConfirmingClosesItsHome() {
		int dreamId = add(me, "dream/add", "title", "Sail around", "deadline", "2000000000");
		DreamHomeActivity home = openHome(dreamId);
		DreamEditActivity edit = openEditor(home);

		// The first delete is cancelled in its confirm dialog, and user/dreams still lists the one
		// dream.
		edit.findViewById(R.id.btnDelete).performClick();
		TestSupport.settle(50);
		click(R.id.btnCancel);
		assertEquals(1, call(me, "user/dreams", "userId", "0").getJSONArray("data").size());
		edit.findViewById(R.id.btnDelete).performClick();
		TestSupport.settle(50);
		// Confirming deletes the dream; both the home and the editor end up finishing, and the
		// list is then empty.
		click(R.id.btnOk);
		TestSupport.idleUntil(finishing(home));
		assertTrue(edit.isFinishing());
		assertEquals(0, call(me, "user/dreams", "userId", "0").getJSONArray("data").size());
	}

	@Test
	public void followingAndLikingAnothersDreamChangesItsCounts() {
		// Bob owns the dream and Ann views it, so the follow and like buttons act on another
		// user's dream.
		LoginAccount owner = newUser("Bob");
		int dreamId = add(owner, "dream/add", "title", "Climb Everest", "deadline", "2000000000");
		signIn(me);
		DreamHomeActivity home = openHome(dreamId);
		final DreamHomeFeedView feedView = (DreamHomeFeedView) home.findViewById(R.id.viewFeed);
		final TextView likes = (TextView) home.findViewById(R.id.txtLikeCount);
		TestSupport.idleUntil(() -> home.findViewById(R.id.btnReply).hasOnClickListeners()); // the dream is loaded

		feedView.getFollowButton().performClick();
		TestSupport.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return feedView.findViewById(R.id.followerParent).getVisibility() == View.VISIBLE;
			}
		});
		assertTrue(feedView.getFollowButton().isChecked());
		// Counts are read as the owner sees them, from the stats object in the detail.
		assertEquals(1, detail(owner, "dream", dreamId).getJSONObject("stats").getIntValue("nFollowers"));
		home.findViewById(R.id.btnLike).performClick();
		// shows(home, "1") matches any whole text "1" on the screen, so the like count field
		// itself is asserted right after.
		TestSupport.idleUntil(shows(home, "1"));
		assertEquals("1", likes.getText().toString());
		assertEquals(1, detail(owner, "dream", dreamId).getJSONObject("stats").getIntValue("nLikes"));

		// Clicking both buttons again undoes them; a like count of zero shows as empty text, not
		// "0".
		home.findViewById(R.id.btnLike).performClick();
		feedView.getFollowButton().performClick();
		TestSupport.idleUntil(() -> likes.getText().length() == 0 && !feedView.getFollowButton().isChecked());
		assertEquals("", likes.getText().toString());
		assertFalse(feedView.getFollowButton().isChecked());
		JSONObject stats = detail(owner, "dream", dreamId).getJSONObject("stats");
		assertEquals(0, stats.getIntValue("nLikes"));
		assertEquals(0, stats.getIntValue("nFollowers"));
	}

	@Test
	public void aPassedDeadlineIsExtendedAndTheDreamFinishedWithItsPicture() {
		// Deadlines are in seconds, as the comparisons with currentTimeMillis() / 1000 show; this
		// one lies a day in the past.
		long yesterday = System.currentTimeMillis() / 1000 - 86400;
		int dreamId = add(me, "dream/add", "title", "Write a book", "deadline", String.valueOf(yesterday));
		// the reminder in the system notices
		ContactDetailActivity.startActivity(host, null, "system", 4);
		ContactDetailActivity notices = TestSupport.next(host, ContactDetailActivity.class);
		// findList returns the first visible ListView in the notices screen.
		ListView rows = findList(notices.getWindow().getDecorView());
		TestSupport.idleUntil(count(rows, 1));
		// Row 0 is clicked with a null view; the dialog it opens is awaited because it appears
		// asynchronously.
		rows.performItemClick(null, 0, 0);
		TestSupport.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		chooseStatus(R.id.btnDelayed);
		// The backend status is polled, since the change is saved asynchronously after OK.
		TestSupport.idleUntil(() -> detail(me, "dream", dreamId).getIntValue("status") == 2);
		JSONObject delayed = detail(me, "dream", dreamId);
		assertEquals(2, delayed.getIntValue("status"));
		assertTrue(delayed.getLongValue("deadline") > System.currentTimeMillis() / 1000 + 300 * 86400);

		// A second pass goes through the editor's status item. Saving with the succeed option
		// leads to the finish picture screen.
		DreamEditActivity edit = openEditor(openHome(dreamId));
		edit.findViewById(R.id.itemStatus).performClick();
		chooseStatus(R.id.btnSucceed);
		edit.findViewById(R.id.btnOk).performClick();
		FinishDreamSharePicActivity picture = TestSupport.next(edit, FinishDreamSharePicActivity.class);
		assertEquals(0, detail(me, "dream", dreamId).getIntValue("status"));
		assertNotNull(picture.getWindow().getDecorView());
	}

	@Test
	public void aPlanIsDelayedThenClosedWithANoteAndPhotosAndItsMedal() throws Exception {
		int dreamId = add(me, "dream/add", "title", "Speak French", "deadline", "2000000000");
		int planId = add(me, "plan/add", "dreamId", String.valueOf(dreamId), "title", "Read a novel", "deadline", "1900000000");
		DreamHomeActivity home = openHome(dreamId);
		DreamHomeFeedView feedView = (DreamHomeFeedView) home.findViewById(R.id.viewFeed);
		// The plan list is list 1; the dream's posts in list 0 hold the plan as their one feed.
		feedView.findViewById(R.id.btnPlan).performClick();
		ListView plans = feedView.getListViewAt(1);
		TestSupport.idleUntil(count(plans, 1));
		ListView posts = feedView.getListViewAt(0);
		TestSupport.idleUntil(count(posts, 1));

		// A row is built from the adapter so that its status button can be clicked.
		CommonUtil.getListRealAdapter(plans).getView(0, null, plans).findViewById(R.id.btnStatus).performClick();
		chooseStatus(R.id.btnDelayed);
		// Polls until the deadline moves off its original 1900000000.
		TestSupport.idleUntil(() -> detail(me, "plan", planId).getLongValue("deadline") != 1900000000L);
		final long delayed = detail(me, "plan", planId).getLongValue("deadline");
		assertTrue(delayed > System.currentTimeMillis() / 1000 + 300 * 86400);
		// the home's posts show the plan's new deadline at once
		TestSupport.idleUntil(() -> ((Plan) ((Feed) CommonUtil.getListRealAdapter(posts).getItem(0)).getData()).getDeadline() == delayed);

		CommonUtil.getListRealAdapter(plans).getView(0, null, plans).findViewById(R.id.btnStatus).performClick();
		chooseStatus(R.id.btnSucceed);
		// Choosing succeed on a plan starts FinishPlanActivity from the home.
		FinishPlanActivity closing = TestSupport.next(home, FinishPlanActivity.class);
		// A first btnNext with no text is refused with the feed_must_has_desc toast.
		closing.findViewById(R.id.btnNext).performClick();
		assertEquals(closing.getString(R.string.feed_must_has_desc), toast());
		((EditText) closing.findViewById(R.id.txtContent)).setText("Read it in French");
		// showImageChooser(null) starts the album; its result returns two picture paths as a
		// String array.
		closing.showImageChooser(null);
		Intent album = shadowOf(closing).getNextStartedActivity();
		shadowOf(closing).receiveResult(album, Activity.RESULT_OK,
				new Intent().putExtra("picture_path", new String[] { picture(), picture() }));
		// With text and photos, btnNext leads to the medal screen. The plan then stores both
		// photos as a comma-separated images string.
		closing.findViewById(R.id.btnNext).performClick();
		FinishPlanSharePicActivity medal = TestSupport.next(closing, FinishPlanSharePicActivity.class);
		JSONObject plan = detail(me, "plan", planId);
		assertEquals(0, plan.getIntValue("status"));
		assertEquals("Read it in French", plan.getString("text"));
		assertEquals(2, plan.getString("images").split(",").length);
		assertTrue(plan.getString("image").startsWith("http://img-bucket.example/"));
		// The share button's post is read back through UMSocialService.getLastPostedShare after a
		// settle.
		medal.findViewById(R.id.pyqIv).performClick();
		TestSupport.settle(100);
		assertEquals(SHARE_MEDIA.WEIXIN_CIRCLE, UMSocialService.getLastPostedShare().platform);
	}

	@Test
	public void sharePicturesOfADreamAndAPlanAreSavedAndShared() {
		int dreamId = add(me, "dream/add", "title", "Paint a mural", "deadline", "2000000000");
		add(me, "plan/add", "dreamId", String.valueOf(dreamId), "title", "Buy paint", "deadline", "1900000000");
		DreamHomeActivity home = openHome(dreamId);
		ListView feeds = ((DreamHomeFeedView) home.findViewById(R.id.viewFeed)).getListViewAt(0);
		TestSupport.idleUntil(count(feeds, 1));

		// btnReward opens a dialog, and its btnMakePic leads to DreamSharePicActivity.
		home.findViewById(R.id.btnReward).performClick();
		click(R.id.btnMakePic);
		DreamSharePicActivity dreamPicture = TestSupport.next(home, DreamSharePicActivity.class);
		List<String> texts = TestSupport.texts(dreamPicture.getWindow().getDecorView());
		// The list of texts is the failure message; the picture must show the title and the
		// owner's name after an @.
		assertTrue(texts.toString(), texts.contains("Paint a mural") && texts.contains("@Ann"));
		dreamPicture.findViewById(R.id.pyqIv).performClick();
		TestSupport.settle(100);
		UMSocialService.PostedShare shared = UMSocialService.getLastPostedShare();
		assertEquals(SHARE_MEDIA.WEIXIN_CIRCLE, shared.platform);
		assertNotNull(shared.imageBitmap);
		// moreIv opens a dialog whose btnDownloadPic saves the picture and shows the save_success
		// toast.
		dreamPicture.findViewById(R.id.moreIv).performClick();
		click(R.id.btnDownloadPic);
		assertEquals(dreamPicture.getString(R.string.save_success), toast());

		// the plan's picture, from the share item of its menu in the feeds
		CommonUtil.getListRealAdapter(feeds).getView(0, null, feeds).findViewById(R.id.btnMore).performClick();
		// The feed menu's btnShare, then btnMakePic, opens PlanSharePicActivity from the home.
		click(R.id.btnShare);
		click(R.id.btnMakePic);
		PlanSharePicActivity planPicture = TestSupport.next(home, PlanSharePicActivity.class);
		assertTrue(TestSupport.texts(planPicture.getWindow().getDecorView()).contains("Buy paint"));
		planPicture.findViewById(R.id.qqzoneIv).performClick();
		TestSupport.settle(100);
		assertEquals(SHARE_MEDIA.QZONE, UMSocialService.getLastPostedShare().platform);
		assertNotNull(UMSocialService.getLastPostedShare().imageBitmap);
	}

	@Test
	public void followedShowsTheFollowedPeopleAndDreams() {
		LoginAccount bob = newUser("Bob");
		int dreamId = add(bob, "dream/add", "title", "Bob's garden", "deadline", "2000000000");
		signIn(me);
		// Ann follows both Bob and his dream, so each of the two lists holds one row.
		call(me, "user/follow", "id", String.valueOf(bob.getUid()));
		call(me, "dream/follow", "id", String.valueOf(dreamId));

		FollowedActivity.startActivity(host, RuntimeInfo.getCurrentUser(host));
		FollowedActivity followed = TestSupport.next(host, FollowedActivity.class);
		FollowedView view = (FollowedView) followed.findViewById(R.id.followedView);
		// List 0 holds people; btnDream switches to list 1, which holds dreams.
		TestSupport.idleUntil(count(view.getListViewAt(0), 1));
		assertTrue(TestSupport.texts(view.getListViewAt(0)).contains("Bob"));
		followed.findViewById(R.id.btnDream).performClick();
		TestSupport.idleUntil(count(view.getListViewAt(1), 1));
		assertTrue(TestSupport.texts(view.getListViewAt(1)).contains("Bob's garden"));
	}

	/**
	 * Depth-first, children in order, and it returns null when no visible list is found. Only each
	 * view's own visibility is checked. A hidden ListView is still searched through as a
	 * ViewGroup.
	 */
	static ListView findList(View view) {
		if (view instanceof ListView && view.getVisibility() == View.VISIBLE) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView list = findList(((ViewGroup) view).getChildAt(i));
				if (list != null) {
					return list;
				}
			}
		}
		return null;
	}
}
