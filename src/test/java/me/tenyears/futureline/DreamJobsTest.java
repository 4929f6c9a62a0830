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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import kankan.wheel.widget.WheelView;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.RuntimeCache;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.LoginAccount;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.views.DreamHomeFeedView;

@RunWith(RobolectricTestRunner.class)
public class DreamJobsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private LoginAccount me;
	private Activity host;

	@Before
	public void setUp() {
		TestSupport.setUp();
		me = TestSupport.newUser("secret1");
		host = Robolectric.setupActivity(Activity.class);
	}

	/** Adds an item through the backend as the user; returns its id. */
	static int add(LoginAccount user, String url, String... args) {
		return call(user, url, args).getJSONObject("data").getIntValue("id");
	}

	static JSONObject call(LoginAccount user, String url, String... args) {
		String[] all = new String[args.length + 2];
		all[0] = "token";
		all[1] = user.getToken();
		System.arraycopy(args, 0, all, 2, args.length);
		return TestSupport.call(url, all);
	}

	static JSONObject detail(LoginAccount viewer, String kind, int id) {
		return call(viewer, kind + "/detail", "id", String.valueOf(id)).getJSONObject("data");
	}

	private DreamHomeActivity openHome(int dreamId) {
		Dream dream = detail(me, "dream", dreamId).toJavaObject(Dream.class);
		DreamHomeActivity.startActivity(host, dream, true);
		return TestSupport.next(host, DreamHomeActivity.class);
	}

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
		assertTrue(callee.isFinishing());
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(),
				shadowOf(callee).getResultIntent());
	}

	static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		TestSupport.settle(50);
	}

	/** In the status dialog shown last: checks the option (or none), turns the year one on, and clicks OK. */
	static void chooseStatus(int optionId) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (optionId != 0) {
			dialog.findViewById(optionId).performClick();
		}
		((WheelView) dialog.findViewById(R.id.wheelYear)).setCurrentItem(1);
		click(dialog, R.id.btnOk);
	}

	String picture() throws Exception {
		File file = folder.newFile();
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file.getPath();
	}

	private DreamEditActivity openEditor(DreamHomeActivity home) {
		((DreamHomeFeedView) home.findViewById(R.id.viewFeed)).getEditDreamButton().performClick();
		return TestSupport.next(home, DreamEditActivity.class);
	}

	private void input(DreamEditActivity edit, int itemId, String text) {
		edit.findViewById(itemId).performClick();
		SettingInputActivity input = TestSupport.next(edit, SettingInputActivity.class);
		((EditText) input.findViewById(R.id.txtInput)).setText(text);
		input.findViewById(R.id.btnNext).performClick();
		returnResult(edit, input);
	}

	@Test
	public void dreamHomeShowsFeedsPlansAndFollowersWithLoadMore() {
		int dreamId = add(me, "dream/add", "title", "Run a marathon", "deadline", "2000000000");
		for (int i = 0; i < 22; i++) {
			add(me, "mood/add", "dreamId", String.valueOf(dreamId), "text", "mood " + i);
		}
		add(me, "plan/add", "dreamId", String.valueOf(dreamId), "title", "Run 10 km", "deadline", "1900000000");
		LoginAccount fan = TestSupport.newUser("secret2");
		call(fan, "dream/follow", "id", String.valueOf(dreamId));
		TestSupport.loggedIn(me.getUsername(), me, "secret1");

		DreamHomeActivity home = openHome(dreamId);
		DreamHomeFeedView feedView = (DreamHomeFeedView) home.findViewById(R.id.viewFeed);
		// 22 moods and the plan: a page of 20, then the rest
		TestSupport.idleUntil(count(feedView.getListViewAt(0), 20));
		feedView.onLoadMore();
		TestSupport.idleUntil(count(feedView.getListViewAt(0), 23));
		assertTrue(TestSupport.texts(feedView).contains("Run a marathon"));

		feedView.findViewById(R.id.btnPlan).performClick();
		TestSupport.idleUntil(count(feedView.getListViewAt(1), 1));
		assertEquals(View.VISIBLE, feedView.findViewById(R.id.followerParent).getVisibility());
	}

	@Test
	public void editingADreamSavesItAndUpdatesItsHome() throws Exception {
		int dreamId = add(me, "dream/add", "title", "Learn piano", "deadline", "2000000000");
		DreamHomeActivity home = openHome(dreamId);
		DreamEditActivity edit = openEditor(home);

		input(edit, R.id.itemName, "Play piano");
		input(edit, R.id.itemDesc, "Every day an hour");
		edit.findViewById(R.id.itemTags).performClick();
		TagEditActivity tags = TestSupport.next(edit, TagEditActivity.class);
		TestSupport.settle(50);
		((EditText) ((ViewGroup) tags.findViewById(R.id.editView)).getChildAt(0)).setText("music");
		tags.findViewById(R.id.btnNext).performClick();
		returnResult(edit, tags);
		edit.findViewById(R.id.itemDeadline).performClick();
		chooseStatus(0);
		edit.findViewById(R.id.switchButton).performClick();
		// the cover, as the album's crop screen hands it back
		edit.findViewById(R.id.imgDream).performClick();
		Intent album = shadowOf(edit).getNextStartedActivity();
		assertEquals(TenYearsAlbumActivity.class.getName(), album.getComponent().getClassName());
		RuntimeCache.addData("cover", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
		shadowOf(edit).receiveResult(album, Activity.RESULT_OK, new Intent().putExtra("DataKey", "cover")
				.putExtra("picture_path", picture()).putExtra("crop_rect", new Rect(0, 0, 80, 60)));

		edit.findViewById(R.id.btnOk).performClick();
		TestSupport.idleUntil(finishing(edit));
		JSONObject saved = detail(me, "dream", dreamId);
		assertEquals("Play piano", saved.getString("title"));
		assertEquals("Every day an hour", saved.getString("text"));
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

		edit.findViewById(R.id.btnDelete).performClick();
		click(ShadowDialog.getLatestDialog(), R.id.btnCancel);
		assertEquals(1, call(me, "user/dreams", "userId", "0").getJSONArray("data").size());
		edit.findViewById(R.id.btnDelete).performClick();
		click(ShadowDialog.getLatestDialog(), R.id.btnOk);
		TestSupport.idleUntil(finishing(home));
		assertTrue(edit.isFinishing());
		assertEquals(0, call(me, "user/dreams", "userId", "0").getJSONArray("data").size());
	}

	@Test
	public void followingAndLikingAnothersDreamChangesItsCounts() {
		LoginAccount owner = TestSupport.newUser("secret2");
		int dreamId = add(owner, "dream/add", "title", "Climb Everest", "deadline", "2000000000");
		TestSupport.loggedIn(me.getUsername(), me, "secret1");
		DreamHomeActivity home = openHome(dreamId);
		final DreamHomeFeedView feedView = (DreamHomeFeedView) home.findViewById(R.id.viewFeed);
		final TextView likes = (TextView) home.findViewById(R.id.txtLikeCount);
		TestSupport.settle(300);

		feedView.getFollowButton().performClick();
		TestSupport.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return feedView.findViewById(R.id.followerParent).getVisibility() == View.VISIBLE;
			}
		});
		assertTrue(feedView.getFollowButton().isChecked());
		assertEquals(1, detail(owner, "dream", dreamId).getJSONObject("stats").getIntValue("nFollowers"));
		home.findViewById(R.id.btnLike).performClick();
		TestSupport.idleUntil(shows(home, "1"));
		assertEquals("1", likes.getText().toString());
		assertEquals(1, detail(owner, "dream", dreamId).getJSONObject("stats").getIntValue("nLikes"));

		home.findViewById(R.id.btnLike).performClick();
		feedView.getFollowButton().performClick();
		TestSupport.settle(1000);
		assertEquals("", likes.getText().toString());
		assertFalse(feedView.getFollowButton().isChecked());
		JSONObject stats = detail(owner, "dream", dreamId).getJSONObject("stats");
		assertEquals(0, stats.getIntValue("nLikes"));
		assertEquals(0, stats.getIntValue("nFollowers"));
	}

	@Test
	public void aPassedDeadlineIsExtendedAndTheDreamFinishedWithItsPicture() {
		long yesterday = System.currentTimeMillis() / 1000 - 86400;
		int dreamId = add(me, "dream/add", "title", "Write a book", "deadline", String.valueOf(yesterday));
		// the reminder in the system notices
		ContactDetailActivity.startActivity(host, null, "system", 4);
		ContactDetailActivity notices = TestSupport.next(host, ContactDetailActivity.class);
		final ListView list = (ListView) notices.findViewById(android.R.id.list) != null
				? (ListView) notices.findViewById(android.R.id.list) : null;
		TestSupport.idleUntil(shows(notices, "Write a book"));
		ListView rows = findList(notices.getWindow().getDecorView());
		rows.performItemClick(null, 0, 0);
		TestSupport.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		chooseStatus(R.id.btnDelayed);
		TestSupport.settle(1000);
		JSONObject delayed = detail(me, "dream", dreamId);
		assertEquals(2, delayed.getIntValue("status"));
		assertTrue(delayed.getLongValue("deadline") > System.currentTimeMillis() / 1000 + 300 * 86400);

		DreamEditActivity edit = openEditor(openHome(dreamId));
		edit.findViewById(R.id.itemStatus).performClick();
		chooseStatus(R.id.btnSucceed);
		edit.findViewById(R.id.btnOk).performClick();
		FinishDreamSharePicActivity picture = TestSupport.next(edit, FinishDreamSharePicActivity.class);
		assertEquals(0, detail(me, "dream", dreamId).getIntValue("status"));
		assertNotNull(picture.getWindow().getDecorView());
	}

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
