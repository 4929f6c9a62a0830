/*
 * Robolectric tests that drive the app's people screens (own and other users' personal pages,
 * profile and avatar editing, followers, recommendation cards and search) and check each outcome
 * in the views and again on the server through TestSupport.call. Each test gets a fresh signed-in
 * account from setUp and seeds its data with call(). It then builds activities, clicks views and
 * moves the main looper forward with idle or idleUntil. Server replies land asynchronously, so
 * assertions on loaded content first poll until the text or state appears.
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
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import kankan.wheel.widget.WheelView;
import me.tenyears.chat.domain.ChatUser;
import me.tenyears.common.utils.RuntimeCache;
import me.tenyears.common.views.SplitRefreshListView;
import me.tenyears.common.views.SwipeRefreshListView;
import me.tenyears.common.views.ViewPager;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.DreamGroup;
import me.tenyears.futureline.beans.LoginAccount;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.fragments.PersonalFragment;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.views.SettingItemLayout;

/** The jobs of people, profiles and search, each run through its screens against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest {

	/**
	 * Account created anew before each test. Its token signs every request made as the signed-in
	 * user, and its uid makes search words unique to the test.
	 */
	private LoginAccount me;

	@Before
	public void setUp() {
		TestSupport.setUp();
		((TenYearsApplication) RuntimeEnvironment.getApplication()).initChat();
		me = TestSupport.newUser("secret1");
	}

	/**
	 * Returns a Unix time in whole seconds, as a string for a request field, shifted by whole
	 * years from now. A negative count gives a past deadline; for example, -2 yields the same
	 * moment two years ago. Dividing by 1000 drops the milliseconds.
	 */
	private static String deadline(int yearsFromNow) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.YEAR, yearsFromNow);
		return String.valueOf(calendar.getTimeInMillis() / 1000);
	}

	/**
	 * Creates a dream as the given user with its tags joined by commas, and returns the id read
	 * from the response's data object.
	 */
	private static int addDream(LoginAccount user, String title, int yearsFromNow, String... tags) {
		return call("dream/add", "token", user.getToken(), "title", title, "deadline", deadline(yearsFromNow),
				"tags", String.join(",", tags)).getJSONObject("data").getIntValue("id");
	}

	/**
	 * Condition for idleUntil that collects the texts again on each poll, so it notices content a
	 * view loads later.
	 */
	private static Callable<Boolean> shows(View view, String text) {
		return () -> texts(view).contains(text);
	}

	/**
	 * Moves the main looper's clock 500 ms ahead, running posted work and any delayed tasks due in
	 * that window, such as dialogs shown after a click.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/**
	 * Looks up the PersonalFragment among the activity's fragments. A missing page fails the test
	 * with a clear message rather than a null dereference later.
	 */
	private static View personalPage(Activity activity) {
		for (Fragment fragment : activity.getFragmentManager().getFragments()) {
			if (fragment instanceof PersonalFragment) {
				return fragment.getView();
			}
		}
		throw new AssertionError("no personal page");
	}

	/** Loads the signed-in user, as MainActivity does when it starts. */
	private static void loadCurrentUser() {
		// Starts the load, then polls until the cached user is set, so screens that read the
		// current user find it.
		RuntimeInfo.getCurrentUser(RuntimeEnvironment.getApplication(), null, true);
		idleUntil(() -> RuntimeInfo.getCurrentUser(RuntimeEnvironment.getApplication()) != null);
	}

	/**
	 * Opens the personal page for the uid passed as the "uid" extra; setup() takes the activity
	 * through create, start and resume.
	 */
	private static PersonalActivity personalActivity(int uid) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonalActivity.class).putExtra("uid", uid);
		return Robolectric.buildActivity(PersonalActivity.class, intent).setup().get();
	}

	@Test
	public void ownPageShowsProfileDreamsByYearAndLimitsPublishing() {
		call("user/settings", "token", me.getToken(), "username", "Alice", "currentDesc", "a student");
		// Dream 0 falls two years in the past and Dreams 1 to 5 fall one to five years ahead,
		// giving six distinct years.
		for (int i = 0; i < 6; i++) {
			addDream(me, "Dream " + i, i == 0 ? -2 : i);
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Switching to the Me tab shows the personal page; idle lets the switch finish before the
		// fragment is read.
		activity.findViewById(R.id.btnMe).performClick();
		idle();
		View page = personalPage(activity).findViewById(R.id.dreamView);
		idleUntil(shows(page, "Alice"));
		// The current description shows with a "Now: " prefix; on failure the message lists every
		// text found.
		assertTrue(texts(page).toString(), texts(page).contains("Now: a student"));
		ListView listView = ((SplitRefreshListView) page).getListView();
		// The wrapped adapter counts only dreams, leaving out the list's header rows.
		Adapter list = ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
		// the dream two years past is hidden behind the five to come, until its year is chosen
		idleUntil(() -> list.getCount() == 5);
		ViewGroup years = (ViewGroup) personalPage(activity).findViewById(R.id.navigationView);
		// One navigation entry per distinct dream year: years -2, 1, 2, 3, 4 and 5 from now give
		// six entries.
		assertEquals(6, years.getChildCount());
		TextView pastYear = (TextView) years.getChildAt(0);
		// Entries run oldest first, so the first one is the current year minus two.
		assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 2), pastYear.getText().toString());
		pastYear.performClick();
		// Two seconds rather than idle's half second, so the list has time to load the past year's
		// dream.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(6, list.getCount());
		assertEquals("Dream 0", ((Dream) list.getItem(0)).getTitle());

		// six dreams underway: publishing asks first
		personalPage(activity).findViewById(R.id.btnPublish).performClick();
		idle();
		// The confirmation dialog states the count of dreams underway, here 6.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) dialog.findViewById(R.id.content)).getText().toString().contains("6"));
		// Confirming goes on to the publish screen despite the warning.
		dialog.findViewById(R.id.btnOk).performClick();
		assertEquals(PublishDreamActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anotherUsersPageFollowsUnfollowsAndOpensTheChat() {
		LoginAccount bob = TestSupport.otherUser("Bob");
		addDream(bob, "Sail around", 3);
		// The current user must be loaded before the page opens.
		loadCurrentUser();
		PersonalActivity activity = personalActivity(bob.getUid());
		View page = activity.findViewById(R.id.dreamView);
		// The dream list and the owner's name load separately, so the test waits for each.
		idleUntil(shows(page, "Sail around"));
		idleUntil(shows(page, "Bob"));
		CheckBox btnFollow = (CheckBox) activity.findViewById(R.id.btnFollow);
		assertFalse(btnFollow.isChecked());

		// A click on the button's parent toggles following; the follower count shows as the number
		// and the label on separate lines.
		activity.findViewById(R.id.followButtonParent).performClick();
		idleUntil(shows(page, "1\nFollowers"));
		idleUntil(TestSupport::requestsDone); // the page reloads on its own UserUpdated broadcast
		assertTrue(btnFollow.isChecked());
		// The server's following list for the signed-in user now holds exactly this person first.
		assertEquals(bob.getUid(), call("user/following", "token", me.getToken())
				.getJSONArray("data").getJSONObject(0).getIntValue("id"));
		// A second click undoes the follow and the count returns to 0.
		activity.findViewById(R.id.followButtonParent).performClick();
		idleUntil(shows(page, "0\nFollowers"));
		idleUntil(TestSupport::requestsDone);
		assertFalse(btnFollow.isChecked());
		assertTrue(call("user/following", "token", me.getToken()).getJSONArray("data").isEmpty());

		activity.findViewById(R.id.btnChat).performClick();
		Intent chat = shadowOf(activity).getNextStartedActivity();
		// The chat screen is started with the other user as a serializable ChatUser under
		// "friend".
		assertEquals(bob.getUid(), ((ChatUser) chat.getSerializableExtra("friend")).getUid());

		// his profile opens read-only
		activity.findViewById(R.id.btnPersonalInfo).performClick();
		PersonalInfoActivity info = TestSupport.next(activity, PersonalInfoActivity.class);
		assertEquals("Bob", ((SettingItemLayout) info.findViewById(R.id.itemNickname)).getText().toString());
		// An input type of 0 (InputType.TYPE_NULL) means the field takes no typing on another
		// user's profile.
		assertEquals(0, ((SettingItemLayout) info.findViewById(R.id.itemNickname)).getEditor().getInputType());
		assertTrue(info.findViewById(R.id.btnOk).getVisibility() != View.VISIBLE);
	}

	/**
	 * Opens the wheel dialog behind a setting, picks the given index and confirms. In the profile
	 * test index 29 saves age 30 and index 1 saves gender 2.
	 */
	private static void choose(Activity activity, int viewId, int index) {
		activity.findViewById(viewId).performClick();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((WheelView) dialog.findViewById(R.id.wheelView)).setCurrentItem(index);
		dialog.findViewById(R.id.btnOk).performClick();
	}

	/**
	 * Sets the editor's text directly, with no key events.
	 */
	private static void type(Activity activity, int itemId, String text) {
		((SettingItemLayout) activity.findViewById(itemId)).getEditor().setText(text);
	}

	@Test
	public void profileFilledAfterFirstLoginIsSavedAndRefreshesTheMeTab() throws Exception {
		// With no profile filled yet, starting the main screen opens the profile form titled
		// "Complete your profile".
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		PersonalInfoActivity info = TestSupport.next(main, PersonalInfoActivity.class);
		assertEquals("Complete your profile", ((TextView) info.findViewById(R.id.txtTitle)).getText().toString());
		// The Me tab is opened now so the test can later see it refresh with the saved name.
		main.findViewById(R.id.btnMe).performClick();
		idle();

		type(info, R.id.itemNickname, "Carol");
		type(info, R.id.itemAddress, "Paris");
		type(info, R.id.itemCDesc, "a baker");
		type(info, R.id.itemFDesc, "a chef");
		choose(info, R.id.itemAge, 29);
		choose(info, R.id.itemGender, 1);
		info.findViewById(R.id.btnMotto).performClick();
		SettingInputActivity input = TestSupport.next(info, SettingInputActivity.class);
		((TextView) input.findViewById(R.id.txtInput)).setText("Carpe diem");
		input.findViewById(R.id.btnNext).performClick();
		// Robolectric does not deliver results between activities by itself, so the motto screen's
		// result code and intent are handed back to the form here.
		shadowOf(info).receiveResult(input.getIntent(), shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());

		// the background, as the album returns it after cropping
		info.findViewById(R.id.imgUserBg).performClick();
		Intent album = shadowOf(info).getNextStartedActivity();
		// The cropped picture is given both as a 40x30 PNG file and as the same bitmap in
		// RuntimeCache under "bg"; the result names that key through "DataKey", along with a crop
		// rectangle covering the whole image.
		File picture = File.createTempFile("back", ".png");
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(picture));
		RuntimeCache.addData("bg", bitmap);
		shadowOf(info).receiveResult(album, Activity.RESULT_OK, new Intent().putExtra("DataKey", "bg")
				.putExtra("picture_path", picture.getPath()).putExtra("crop_rect", new Rect(0, 0, 40, 30)));

		info.findViewById(R.id.btnOk).performClick();
		// The form finishes only after the save completes, so waiting on isFinishing orders the
		// server checks after it.
		idleUntil(info::isFinishing);
		JSONObject user = call("user/info", "token", me.getToken()).getJSONObject("data");
		assertEquals("Carol", user.getString("username"));
		assertEquals("Paris", user.getString("city"));
		// Wheel index 29 was chosen, so the saved age is one more; the gender index 1 is likewise
		// saved as 2.
		assertEquals(30, user.getIntValue("age"));
		assertEquals(2, user.getIntValue("gender"));
		assertEquals("Carpe diem", user.getString("motto"));
		// The background upload is stored as a URL on the media server.
		assertTrue(user.getString("image"), user.getString("image").startsWith("http://media.example/"));
		idleUntil(shows(personalPage(main), "Carol"));
	}

	@Test
	public void textAvatarWithColoursAndPictureBackgroundIsSaved() throws Exception {
		// Places a 40x40 image in the album folder; it shows as the first cell of the album grid.
		File picture = TestSupport.picture("DCIM", "album.jpg", 40, 40);
		loadCurrentUser();
		// The form receives the loaded current user as its "user" extra.
		PersonalInfoActivity info = Robolectric.buildActivity(PersonalInfoActivity.class, new Intent()
				.putExtra("user", RuntimeInfo.getCurrentUser(RuntimeEnvironment.getApplication()))).setup().get();
		info.findViewById(R.id.imgUserHeader).performClick();
		AvatarEditActivity edit = TestSupport.next(info, AvatarEditActivity.class);
		idle();
		((TextView) edit.findViewById(R.id.txtName)).setText("Dora");

		// the font colour: drag to the bottom of the colour square, which is black
		View picker = edit.findViewById(R.id.color_picker_view);
		// A press one pixel above the bottom of the colour square, then a move 10 pixels past it;
		// the pick stays at the bottom edge, which is black.
		picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, picker.getHeight() - 1, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, picker.getHeight() + 10, 0));
		assertEquals(Color.BLACK, ((TextView) edit.findViewById(R.id.txtName)).getCurrentTextColor());

		// the background: a picture of the album, cropped
		edit.findViewById(R.id.buttonGroupBgBtn).performClick();
		((ViewPager) edit.findViewById(R.id.pager)).setCurrentItem(1);
		idle();
		GridView grid = (GridView) edit.findViewById(R.id.gridView);
		// Tapping the first cell's overlay starts cropping that picture, passing its path.
		grid.getChildAt(0).findViewById(R.id.overlayView).performClick();
		Intent crop = shadowOf(edit).getNextStartedActivity();
		assertEquals(picture.getPath(), crop.getStringExtra("picture_path"));
		// The crop comes back as a 20x20 bitmap under "crop", matching the 20x20 rectangle from
		// (10,10) to (30,30).
		RuntimeCache.addData("crop", Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
		shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("DataKey", "crop")
				.putExtra("picture_path", picture.getPath()).putExtra("crop_rect", new Rect(10, 10, 30, 30)));

		edit.findViewById(R.id.btnOk).performClick();
		idleUntil(edit::isFinishing);
		JSONObject avatar = call("user/avatar/get", "token", me.getToken()).getJSONObject("data");
		assertEquals("Dora", avatar.getString("text"));
		// Upper-casing makes the check ignore the hex case the server returns.
		assertEquals("#000000", avatar.getString("color").toUpperCase());
		// The avatar background is stored as a URL on the image server.
		assertTrue(avatar.getString("bgImage"), avatar.getString("bgImage").startsWith("http://images.example/"));
	}

	@Test
	public void followersAreFollowedBackAndGroupMembersListed() {
		LoginAccount bob = TestSupport.otherUser("Bob");
		// The other user follows the signed-in one through the server first, so the Me tab shows
		// one follower.
		call("user/follow", "token", bob.getToken(), "id", String.valueOf(me.getUid()));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnMe).performClick();
		idle();
		idleUntil(shows(personalPage(main), "1\nFollowers"));
		personalPage(main).findViewById(R.id.followerNumber).performClick();
		FriendsActivity friends = TestSupport.next(main, FriendsActivity.class);
		ListView list = ((SwipeRefreshListView) friends.findViewById(R.id.refreshView)).getListView();
		idleUntil(shows(list, "Bob"));
		// Rows start after the list's header views, so the first follower sits at index
		// getHeaderViewsCount().
		CheckBox follow = (CheckBox) list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.btnFollow);
		assertFalse(follow.isChecked());
		follow.performClick();
		// Following back is sent in the background; the test polls the server until the list is no
		// longer empty.
		idleUntil(() -> !call("user/following", "token", me.getToken()).getJSONArray("data").isEmpty());
		assertEquals(bob.getUid(), call("user/following", "token", me.getToken()).getJSONArray("data").getJSONObject(0).getIntValue("id"));
		// Tapping the follower row opens that person's page with their uid.
		list.performItemClick(list.getChildAt(list.getHeaderViewsCount()), list.getHeaderViewsCount(), 0);
		assertEquals(bob.getUid(), shadowOf(friends).getNextStartedActivity().getIntExtra("uid", 0));

		// a group's members
		addDream(bob, "Run a marathon", 1);
		int dreamId = call("user/dreams", "token", bob.getToken()).getJSONArray("data").getJSONObject(0).getIntValue("id");
		int groupId = call("group/add", "token", bob.getToken(), "dreamId", String.valueOf(dreamId), "title", "Runners")
				.getJSONObject("data").getIntValue("id");
		// The group is fetched as the signed-in user and parsed into a DreamGroup, which the
		// detail screen takes as "dream_group".
		DreamGroup group = call("group/detail", "token", me.getToken(), "groupId", String.valueOf(groupId)).getObject("data", DreamGroup.class);
		DreamGroupDetailActivity detail = Robolectric.buildActivity(DreamGroupDetailActivity.class,
				new Intent().putExtra("dream_group", group)).setup().get();
		detail.findViewById(R.id.itemMembers).performClick();
		UserListActivity members = TestSupport.next(detail, UserListActivity.class);
		ListView memberList = ((SwipeRefreshListView) members.findViewById(R.id.refreshView)).getListView();
		idle();
		assertTrue(texts(memberList).contains("Bob"));
		// Tapping the member row opens that member's page by uid.
		memberList.performItemClick(memberList.getChildAt(0), 0, 0);
		assertEquals(bob.getUid(), shadowOf(members).getNextStartedActivity().getIntExtra("uid", 0));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void recommendedPeopleAreFollowedBySwipingRightAndSkippedLeft() {
		addDream(TestSupport.otherUser("Bob"), "Fly a plane", 2);
		addDream(TestSupport.otherUser("Cat"), "Climb a peak", 2);
		addDream(TestSupport.otherUser("Eve"), "Sail a sea", 2);
		call("user/settings", "token", me.getToken(), "username", "Dan", "city", "Oslo", "currentDesc", "now",
				"futureDesc", "later", "age", "20");
		// With the profile filled, starting the main screen opens the recommendation cards, where
		// the profile test got the profile form.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		RefereeDreamerCardActivity cards = TestSupport.next(main, RefereeDreamerCardActivity.class);
		// The people shown arrive as a serializable list under "dreamer_referee"; three other
		// users with dreams were created, so at least three are offered.
		List<User> users = (List<User>) cards.getIntent().getSerializableExtra("dreamer_referee");
		assertTrue(users.size() >= 3);
		assertTrue(texts(cards.findViewById(R.id.image_slide_panel)).contains(users.get(0).getUsername()));
		// The right button follows the top card's person and moves to the next card.
		cards.findViewById(R.id.card_right_btn).performClick();
		idle();
		int last = users.size() - 1;
		// Cards 1 to last-1 are skipped with the left button and the last is swiped right; with
		// three users, card 1 is skipped and card 2 followed. The screen must stay open until that
		// last card.
		for (int i = 1; i <= last; i++) {
			assertFalse(cards.isFinishing());
			// the last card's right swipe follows too, then closes the screen
			cards.findViewById(i < last ? R.id.card_left_btn : R.id.card_right_btn).performClick();
			idle();
		}
		assertTrue(cards.isFinishing());
		// Follows are sent asynchronously, so the test polls until exactly two show on the server.
		TestSupport.idleUntil(() -> call("user/following", "token", me.getToken()).getJSONArray("data").size() == 2);
		JSONArray following = call("user/following", "token", me.getToken()).getJSONArray("data");
		Set<Integer> followed = new HashSet<Integer>();
		for (int i = 0; i < following.size(); i++) {
			followed.add(following.getJSONObject(i).getIntValue("id"));
		}
		// Compared as sets, because the order of the server's following list is not checked.
		assertEquals(new HashSet<Integer>(Arrays.asList(users.get(0).getId(), users.get(last).getId())), followed);
	}

	@Test
	public void searchFindsFeedsDreamsAndPeopleFromAKeywordOrHotTag() {
		// Both the keyword and the tag contain the account's uid, so they match only this test's
		// data.
		String word = "zq" + me.getUid();
		String tag = "tag" + me.getUid();
		LoginAccount bob = TestSupport.otherUser("Bob " + word);
		int dreamId = addDream(bob, "Tagged dream", 2, tag);
		addDream(bob, "Tagged again", 3, tag);
		// The feed entry holds the keyword but not the tag, so searching by tag finds no feed.
		call("mood/add", "token", bob.getToken(), "dreamId", String.valueOf(dreamId), "text", "thinking of " + word);
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		View page = search.findViewById(android.R.id.content);
		idleUntil(shows(search.findViewById(R.id.hotTags), tag));

		// a hot tag: no feed says it, two dreams bear it
		ViewGroup hotTags = (ViewGroup) search.findViewById(R.id.hotTags);
		// Clicking the chip whose text equals the tag fills the search box with it and runs the
		// search.
		for (int i = 0; i < hotTags.getChildCount(); i++) {
			if (((TextView) hotTags.getChildAt(i)).getText().toString().equals(tag)) {
				hotTags.getChildAt(i).performClick();
			}
		}
		assertEquals(tag, ((TextView) search.findViewById(R.id.txtInput)).getText().toString());
		// The feed results come first, and no feed carries the tag.
		idleUntil(shows(page, "Nothing found"));
		// The dream results list both dreams with that tag.
		search.findViewById(R.id.btnDream).performClick();
		idleUntil(shows(search.findViewById(R.id.dreamView), "Tagged again"));
		assertTrue(texts(search.findViewById(R.id.dreamView)).contains("Tagged dream"));

		// a keyword typed in: the feed, then the person
		search.findViewById(R.id.btnFeed).performClick();
		EditText input = (EditText) search.findViewById(R.id.txtInput);
		input.setText(word);
		// Releasing Enter in the box runs the typed search.
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		idleUntil(shows(search.findViewById(R.id.feedView), "thinking of " + word));
		// The people results find the user whose name contains the keyword.
		search.findViewById(R.id.btnDreamer).performClick();
		idleUntil(shows(search.findViewById(R.id.userView), "Bob " + word));
	}
}
