package me.tenyears.futureline;

import static me.tenyears.futureline.TestSupport.call;
import static me.tenyears.futureline.TestSupport.idleUntil;
import static me.tenyears.futureline.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.GridView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.Callable;

import com.alibaba.fastjson.JSONObject;

import kankan.wheel.widget.WheelView;
import me.tenyears.chat.domain.ChatUser;
import me.tenyears.common.utils.RuntimeCache;
import me.tenyears.common.views.SwipeRefreshListView;
import me.tenyears.common.views.ViewPager;
import me.tenyears.futureline.beans.DreamGroup;
import me.tenyears.futureline.beans.LoginAccount;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.views.SettingItemLayout;

@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest {

	private LoginAccount me;

	@Before
	public void setUp() {
		TestSupport.setUp();
		org.robolectric.shadows.ShadowLog.stream = System.out;
		((TenYearsApplication) RuntimeEnvironment.getApplication()).initChat();
		me = TestSupport.newUser("secret1");
	}

	private static String deadline(int yearsFromNow) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.YEAR, yearsFromNow);
		return String.valueOf(calendar.getTimeInMillis() / 1000);
	}

	private static void addDream(LoginAccount user, String title, int yearsFromNow) {
		call("dream/add", "token", user.getToken(), "title", title, "deadline", deadline(yearsFromNow));
	}

	private static Callable<Boolean> shows(final View view, final String text) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return texts(view).contains(text);
			}
		};
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static View personalPage(Activity activity) {
		for (android.app.Fragment fragment : activity.getFragmentManager().getFragments()) {
			if (fragment instanceof me.tenyears.futureline.fragments.PersonalFragment) {
				return fragment.getView();
			}
		}
		throw new AssertionError("no personal page");
	}

	/** Another user, registered and named over HTTP; the app stays logged in as me. */
	private static LoginAccount other(String name) {
		String mobile = TestSupport.newMobile();
		call("code/registration", "username", mobile);
		LoginAccount user = call("account/register", "mobile", mobile, "password", "other1", "code",
				standin.server.StandInServer.lastCode(mobile)).getObject("data", LoginAccount.class);
		call("user/settings", "token", user.getToken(), "username", name);
		return user;
	}

	/** Loads the signed-in user, as MainActivity does when it starts. */
	private static void loadCurrentUser() {
		RuntimeInfo.getCurrentUser(RuntimeEnvironment.getApplication(), null, true);
		idleUntil(() -> RuntimeInfo.getCurrentUser(RuntimeEnvironment.getApplication()) != null);
	}

	private static PersonalActivity personalActivity(int uid) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonalActivity.class).putExtra("uid", uid);
		return Robolectric.buildActivity(PersonalActivity.class, intent).setup().get();
	}

	@Test
	public void ownPageShowsProfileDreamsByYearAndLimitsPublishing() {
		call("user/settings", "token", me.getToken(), "username", "Alice", "currentDesc", "a student");
		for (int i = 0; i < 6; i++) {
			addDream(me, "Dream " + i, i == 0 ? -2 : i);
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		((RadioButton) activity.findViewById(R.id.btnMe)).performClick();
		idle();
		View page = personalPage(activity).findViewById(R.id.dreamView);
		idleUntil(shows(page, "Alice"));
		assertTrue(texts(page).toString(), texts(page).contains("Now: a student"));
		ListView listView = ((me.tenyears.common.views.SplitRefreshListView) page).getListView();
		android.widget.Adapter list = ((android.widget.HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
		// the dream two years past is hidden behind the five to come, until its year is chosen
		assertEquals(5, list.getCount());
		ViewGroup years = (ViewGroup) personalPage(activity).findViewById(R.id.navigationView);
		assertEquals(6, years.getChildCount());
		TextView pastYear = (TextView) years.getChildAt(0);
		assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 2), pastYear.getText().toString());
		pastYear.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(6, list.getCount());
		assertEquals("Dream 0", ((me.tenyears.futureline.beans.Dream) list.getItem(0)).getTitle());

		// six dreams underway: publishing asks first
		personalPage(activity).findViewById(R.id.btnPublish).performClick();
		idle();
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) dialog.findViewById(R.id.content)).getText().toString().contains("6"));
		dialog.findViewById(R.id.btnOk).performClick();
		assertEquals(PublishDreamActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anotherUsersPageFollowsUnfollowsAndOpensTheChat() {
		LoginAccount bob = other("Bob");
		addDream(bob, "Sail around", 3);
		loadCurrentUser();
		PersonalActivity activity = personalActivity(bob.getUid());
		View page = activity.findViewById(R.id.dreamView);
		idleUntil(shows(page, "Sail around"));
		assertTrue(texts(page).contains("Bob"));
		CheckBox btnFollow = (CheckBox) activity.findViewById(R.id.btnFollow);
		assertFalse(btnFollow.isChecked());

		activity.findViewById(R.id.followButtonParent).performClick();
		idleUntil(shows(page, "1\nFollowers"));
		TestSupport.settle(1000); // the page reloads on its own UserUpdated broadcast
		assertTrue(btnFollow.isChecked());
		assertEquals(bob.getUid(), call("user/following", "token", me.getToken())
				.getJSONArray("data").getJSONObject(0).getIntValue("id"));
		activity.findViewById(R.id.followButtonParent).performClick();
		idleUntil(shows(page, "0\nFollowers"));
		TestSupport.settle(1000);
		assertFalse(btnFollow.isChecked());
		assertTrue(call("user/following", "token", me.getToken()).getJSONArray("data").isEmpty());

		activity.findViewById(R.id.btnChat).performClick();
		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals(bob.getUid(), ((ChatUser) chat.getSerializableExtra("friend")).getUid());

		// his profile opens read-only
		activity.findViewById(R.id.btnPersonalInfo).performClick();
		PersonalInfoActivity info = TestSupport.next(activity, PersonalInfoActivity.class);
		assertEquals("Bob", ((SettingItemLayout) info.findViewById(R.id.itemNickname)).getText().toString());
		assertEquals(0, ((SettingItemLayout) info.findViewById(R.id.itemNickname)).getEditor().getInputType());
		assertTrue(info.findViewById(R.id.btnOk).getVisibility() != View.VISIBLE);
	}

	private static void choose(Activity activity, int viewId, int index) {
		activity.findViewById(viewId).performClick();
		idle();
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		((WheelView) dialog.findViewById(R.id.wheelView)).setCurrentItem(index);
		dialog.findViewById(R.id.btnOk).performClick();
	}

	private static void type(Activity activity, int itemId, String text) {
		((SettingItemLayout) activity.findViewById(itemId)).getEditor().setText(text);
	}

	@Test
	public void profileFilledAfterFirstLoginIsSavedAndRefreshesTheMeTab() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		PersonalInfoActivity info = TestSupport.next(main, PersonalInfoActivity.class);
		assertEquals("Complete your profile", ((TextView) info.findViewById(R.id.txtTitle)).getText().toString());
		((RadioButton) main.findViewById(R.id.btnMe)).performClick();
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
		shadowOf(info).receiveResult(input.getIntent(), shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());

		// the background, as the album returns it after cropping
		info.findViewById(R.id.imgUserBg).performClick();
		Intent album = shadowOf(info).getNextStartedActivity();
		File picture = File.createTempFile("back", ".png");
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(picture));
		RuntimeCache.addData("bg", bitmap);
		shadowOf(info).receiveResult(album, Activity.RESULT_OK, new Intent().putExtra("DataKey", "bg")
				.putExtra("picture_path", picture.getPath()).putExtra("crop_rect", new Rect(0, 0, 40, 30)));

		info.findViewById(R.id.btnOk).performClick();
		idleUntil(info::isFinishing);
		JSONObject user = call("user/info", "token", me.getToken()).getJSONObject("data");
		assertEquals("Carol", user.getString("username"));
		assertEquals("Paris", user.getString("city"));
		assertEquals(30, user.getIntValue("age"));
		assertEquals(2, user.getIntValue("gender"));
		assertEquals("Carpe diem", user.getString("motto"));
		assertTrue(user.getString("image"), user.getString("image").startsWith("http://media.example/"));
		idleUntil(shows(personalPage(main), "Carol"));
	}

	/** A picture in the device's album, as MediaStore lists it. */
	private static File albumPicture() throws Exception {
		File picture = File.createTempFile("album", ".png");
		Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(picture));
		final MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME });
		cursor.addRow(new Object[] { picture.getPath(), "Camera" });
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
			@Override public boolean onCreate() { return true; }
			@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return cursor; }
			@Override public String getType(Uri uri) { return null; }
			@Override public Uri insert(Uri uri, ContentValues values) { return null; }
			@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
			@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		});
		return picture;
	}

	@Test
	public void textAvatarWithColoursAndPictureBackgroundIsSaved() throws Exception {
		File picture = albumPicture();
		loadCurrentUser();
		PersonalInfoActivity info = Robolectric.buildActivity(PersonalInfoActivity.class, new Intent()
				.putExtra("user", RuntimeInfo.getCurrentUser(RuntimeEnvironment.getApplication()))).setup().get();
		info.findViewById(R.id.imgUserHeader).performClick();
		AvatarEditActivity edit = TestSupport.next(info, AvatarEditActivity.class);
		idle();
		((TextView) edit.findViewById(R.id.txtName)).setText("Dora");

		// the font colour: drag to the bottom of the colour square, which is black
		View picker = edit.findViewById(R.id.color_picker_view);
		picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, picker.getHeight() - 1, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, picker.getHeight() + 10, 0));
		assertEquals(Color.BLACK, ((TextView) edit.findViewById(R.id.txtName)).getCurrentTextColor());

		// the background: a picture of the album, cropped
		edit.findViewById(R.id.buttonGroupBgBtn).performClick();
		((ViewPager) edit.findViewById(R.id.pager)).setCurrentItem(1);
		idle();
		GridView grid = (GridView) edit.findViewById(R.id.gridView);
		grid.getChildAt(0).findViewById(R.id.overlayView).performClick();
		Intent crop = shadowOf(edit).getNextStartedActivity();
		assertEquals(picture.getPath(), crop.getStringExtra("picture_path"));
		RuntimeCache.addData("crop", Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
		shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("DataKey", "crop")
				.putExtra("picture_path", picture.getPath()).putExtra("crop_rect", new Rect(10, 10, 30, 30)));

		edit.findViewById(R.id.btnOk).performClick();
		idleUntil(edit::isFinishing);
		JSONObject avatar = call("user/avatar/get", "token", me.getToken()).getJSONObject("data");
		assertEquals("Dora", avatar.getString("text"));
		assertEquals("#000000", avatar.getString("color").toUpperCase());
		assertTrue(avatar.getString("bgImage"), avatar.getString("bgImage").startsWith("http://images.example/"));
	}

	@Test
	public void followersAreFollowedBackAndGroupMembersListed() {
		LoginAccount bob = other("Bob");
		call("user/follow", "token", bob.getToken(), "id", String.valueOf(me.getUid()));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((RadioButton) main.findViewById(R.id.btnMe)).performClick();
		idle();
		idleUntil(shows(personalPage(main), "1\nFollowers"));
		personalPage(main).findViewById(R.id.followerNumber).performClick();
		FriendsActivity friends = TestSupport.next(main, FriendsActivity.class);
		ListView list = ((SwipeRefreshListView) friends.findViewById(R.id.refreshView)).getListView();
		idleUntil(shows(list, "Bob"));
		CheckBox follow = (CheckBox) list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.btnFollow);
		assertFalse(follow.isChecked());
		follow.performClick();
		idleUntil(() -> !call("user/following", "token", me.getToken()).getJSONArray("data").isEmpty());
		assertEquals(bob.getUid(), call("user/following", "token", me.getToken()).getJSONArray("data").getJSONObject(0).getIntValue("id"));
		list.performItemClick(list.getChildAt(list.getHeaderViewsCount()), list.getHeaderViewsCount(), 0);
		assertEquals(bob.getUid(), shadowOf(friends).getNextStartedActivity().getIntExtra("uid", 0));

		// a group's members
		addDream(bob, "Run a marathon", 1);
		int dreamId = call("user/dreams", "token", bob.getToken()).getJSONArray("data").getJSONObject(0).getIntValue("id");
		int groupId = call("group/add", "token", bob.getToken(), "dreamId", String.valueOf(dreamId), "title", "Runners")
				.getJSONObject("data").getIntValue("id");
		DreamGroup group = call("group/detail", "token", me.getToken(), "groupId", String.valueOf(groupId)).getObject("data", DreamGroup.class);
		DreamGroupDetailActivity detail = Robolectric.buildActivity(DreamGroupDetailActivity.class,
				new Intent().putExtra("dream_group", group)).setup().get();
		detail.findViewById(R.id.itemMembers).performClick();
		UserListActivity members = TestSupport.next(detail, UserListActivity.class);
		ListView memberList = ((SwipeRefreshListView) members.findViewById(R.id.refreshView)).getListView();
		idle();
		assertTrue(texts(memberList).contains("Bob"));
		memberList.performItemClick(memberList.getChildAt(0), 0, 0);
		assertEquals(bob.getUid(), shadowOf(members).getNextStartedActivity().getIntExtra("uid", 0));
	}
}
