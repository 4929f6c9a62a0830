/*
 * Drives the app's publishing screens under Robolectric and checks what the backend stored,
 * reached through TestSupport.call. setUp points the upyun.dir property at a per-test temporary
 * folder so uploads land on disk, registers a user and gives it one dream. Helpers walk through
 * child screens: TestSupport.next captures a started child, the test clicks in it, and back hands
 * its result to the parent, so each child must have finished first. publish clicks the next button
 * and waits for a broadcast carrying the new Feed. detail then fetches that feed from the server,
 * and stored maps its image addresses to files in the folder.
 */
package me.tenyears.futureline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.kyleduo.switchbutton.SwitchButton;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import kankan.wheel.widget.WheelView;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.views.NinePhotoCard;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.beans.LoginAccount;
import me.tenyears.futureline.consts.TenYearsConst.BroadcastAction;
import me.tenyears.futureline.utils.RuntimeInfo;

/** Publishing moods, plans, articles and dreams through their screens, pictures included. */
@RunWith(RobolectricTestRunner.class)
public class PublishJobsTest {

	/**
	 * JUnit creates this folder before each test and deletes it after, so every test starts with
	 * an empty upload root.
	 */
	@Rule
	public TemporaryFolder upyun = new TemporaryFolder();

	/**
	 * The account made in setUp; its token signs every server call the tests make directly.
	 */
	private LoginAccount me;
	/**
	 * Id of the only dream the user has when a test starts, so row 0 of the dream chooser is
	 * expected to be this dream.
	 */
	private int dreamId;

	@Before
	public void setUp() {
		TestSupport.setUp();
		// The upload location is read from a system property, so it is set per test to keep files
		// where stored() looks for them.
		System.setProperty("upyun.dir", upyun.getRoot().getPath());
		me = TestSupport.newUser("secret");
		// The server reply holds the new dream under data, and its id is kept for later checks.
		dreamId = TestSupport.call("dream/add", "token", me.getToken(), "title", "Run a marathon")
				.getJSONObject("data").getIntValue("id");
	}

	/**
	 * Advances the main looper's clock by millis and runs every posted or delayed task that falls
	 * due in that span.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static <T extends Activity> T open(Class<T> cls) {
		// setup() takes the activity through create, start, resume and visible; the 300 ms idle
		// lets its delayed first work run before the test inspects it.
		T activity = Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).setup().get();
		idle(300);
		return activity;
	}

	/** Hands the finished screen's result back to the screen that started it. */
	private static void back(Activity child, Activity parent) {
		// A child that has not called finish has no settled result code or intent, so this is
		// checked before forwarding.
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
	}

	/** The text of the latest toast (the app's toasts show their text in a view of their own). */
	private static String toast() {
		// The last text found in the toast's view is taken as its message.
		List<String> texts = TestSupport.texts(ShadowToast.getLatestToast().getView());
		return texts.get(texts.size() - 1);
	}

	/** The row the list shows at the position, once it is there with a view of the id. */
	private static View row(final AbsListView list, final int position, final int id) {
		// Polls in 20 ms looper steps until the list has laid out more than position children and
		// that child holds the id. Children are visible rows, so position only matches an adapter
		// position while the list sits at its top.
		TestSupport.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				idle(20);
				return list.getChildCount() > position && list.getChildAt(position).findViewById(id) != null;
			}
		});
		return list.getChildAt(position);
	}

	private static void pickDream(Activity screen) {
		// Opens the dream chooser, taps its first row (the dream from setUp) and returns the
		// choice to the screen. The screen must have a btnDream.
		screen.findViewById(R.id.btnDream).performClick();
		DreamChooserActivity chooser = TestSupport.next(screen, DreamChooserActivity.class);
		row((AbsListView) chooser.findViewById(R.id.listView), 0, R.id.txtDreamName).performClick();
		back(chooser, screen);
	}

	/** Picks the album's pictures at the grid positions (0 is the camera cell). */
	private static void pickPictures(Activity screen, int... positions) {
		// The caller must already have started the album, for example by clicking the picture
		// button.
		TenYearsAlbumActivity album = TestSupport.next(screen, TenYearsAlbumActivity.class);
		AbsListView grid = (AbsListView) album.findViewById(R.id.gridView);
		// A max_picture_count above 1 means multi-select: each cell's select button toggles and a
		// finish button returns. Otherwise tapping an image returns it at once. A missing extra
		// counts as 1.
		boolean multi = album.getIntent().getIntExtra("max_picture_count", 1) > 1;
		for (int position : positions) {
			if (multi) {
				row(grid, position, R.id.btnSelect).findViewById(R.id.btnSelect).performClick();
			} else {
				row(grid, position, R.id.imageView).findViewById(R.id.imageView).performClick();
			}
		}
		if (multi) {
			album.findViewById(R.id.btnFinish).performClick();
		}
		// In single mode the image tap itself finishes the album, and in multi mode the finish
		// button does.
		back(album, screen);
	}

	/** Turns the date wheel to next year and confirms. */
	private static Calendar chooseNextYear(Activity screen) {
		screen.findViewById(R.id.btnDate).performClick();
		idle(100);
		// The date picker is the newest dialog; item 1 of its year wheel is treated as the year
		// after the current one.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((WheelView) dialog.findViewById(R.id.wheelYear)).setCurrentItem(1);
		dialog.findViewById(R.id.btnOk).performClick();
		// OK must close the dialog, or the date was not accepted.
		assertFalse(dialog.isShowing());
		// The expected date is computed apart from the wheel, so callers compare only its YEAR
		// field.
		Calendar date = Calendar.getInstance();
		date.add(Calendar.YEAR, 1);
		return date;
	}

	/** Publishes and waits for the screen to close and the feed to come back in the broadcast. */
	private static Feed publish(final Activity screen, final String action) {
		screen.findViewById(R.id.btnNext).performClick();
		// A one-slot array lets the anonymous Callable hand the matching intent back.
		final Intent[] sent = new Intent[1];
		TestSupport.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The shadow keeps every broadcast sent so far, and the loop keeps the last one
				// whose action matches. This lets the plan test tell FeedAdded from the later
				// FeedUpdated.
				for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
					if (intent.getAction().equals(action)) {
						sent[0] = intent;
					}
				}
				return sent[0] != null;
			}
		});
		// Finishing and the success toast are only checked once the broadcast has arrived.
		assertTrue(screen.isFinishing());
		assertEquals(screen.getString(R.string.publish_success), toast());
		// The broadcast's feed extra carries the server's Feed, whose id detail() uses.
		return (Feed) sent[0].getSerializableExtra("feed");
	}

	private JSONObject detail(String kind, int id) {
		// For example, detail("mood", 7) calls mood/detail with the token and id "7" and returns
		// its data object.
		return TestSupport.call(kind + "/detail", "token", me.getToken(), "id", String.valueOf(id)).getJSONObject("data");
	}

	/** The uploaded file behind an image address. */
	private File stored(String url) {
		// Removes the image host prefix and places the rest under the bucket name inside the
		// temporary folder. An address without that prefix is kept whole.
		return new File(upyun.getRoot(), CommonUtil.upYunBucket + url.replace("http://images.example", ""));
	}

	@Test
	public void chooserOpensMoodPlanAndArticle() {
		// buttons[i] must open screens[i]; a fresh chooser is built each round because the click
		// finishes it.
		int[] buttons = { R.id.btnMood, R.id.btnPlan, R.id.btnArticle };
		Class<?>[] screens = { PublishMoodActivity.class, PublishPlanActivity.class, PublishArticleActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			PublishActivity chooser = open(PublishActivity.class);
			chooser.findViewById(buttons[i]).performClick();
			idle(400);
			assertEquals(screens[i].getName(), shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
			assertTrue(chooser.isFinishing());
		}
	}

	@Test
	public void publishesMoodWithDreamPhotosAndTopic() {
		// Two pictures for the album, one landscape and one portrait, picked below at grid cells 1
		// and 2 after the camera cell.
		TestSupport.picture("DCIM/Camera", "a.jpg", 40, 30);
		TestSupport.picture("DCIM/Camera", "b.jpg", 30, 40);
		PublishMoodActivity screen = open(PublishMoodActivity.class);
		pickDream(screen);
		assertEquals("Run a marathon", ((TextView) screen.findViewById(R.id.btnDream)).getText().toString());

		TestSupport.click(screen, R.string.picture);
		pickPictures(screen, 1, 2);
		assertEquals(2, ((NinePhotoCard) screen.findViewById(R.id.photoCard)).getAllUrls().length);

		EditText text = (EditText) screen.findViewById(R.id.txtContent);
		text.setText("Ran 10 km ");
		// The topic is inserted at the cursor, so the cursor goes to the end. With topic T, "Ran
		// 10 km " becomes "Ran 10 km #T#".
		text.setSelection(text.length());
		TestSupport.click(screen, R.string.topic);
		TopicChooserActivity topics = TestSupport.next(screen, TopicChooserActivity.class);
		// The topic list is reached through the chooser's refresh view, and its first row is
		// tapped.
		row(topics.refreshView.getListView(), 0, R.id.topicView).findViewById(R.id.topicView).performClick();
		String topic = topics.topicList.get(0).getTitle();
		back(topics, screen);
		assertEquals("Ran 10 km #" + topic + "#", text.getText().toString());

		Feed feed = publish(screen, BroadcastAction.FeedAdded.name());
		JSONObject mood = detail("mood", feed.getId());
		assertEquals(dreamId, mood.getJSONObject("dream").getIntValue("id"));
		assertEquals(topic, mood.getJSONArray("topics").getJSONObject(0).getString("title"));
		// Images come back as comma-separated addresses, so two pictures give two parts.
		String[] images = mood.getString("images").split(",");
		assertEquals(2, images.length);
		assertTrue(stored(images[0]).isFile() && stored(images[1]).isFile());
	}

	@Test
	public void createsPlanWithDeadlineAndEditsItFromTheFeedMenu() {
		// The controller is kept so the screen can be recreated as on rotation while the date
		// wheel is showing.
		ActivityController<PublishPlanActivity> controller = Robolectric.buildActivity(PublishPlanActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PublishPlanActivity.class)).setup();
		controller.get().findViewById(R.id.btnDate).performClick();
		idle(100);
		controller.recreate(); // turned with the date wheel open
		idle(300);
		// After recreate, get() returns the new instance, and the rest of the test uses only that
		// instance.
		PublishPlanActivity screen = controller.get();
		((EditText) screen.findViewById(R.id.txtDesc)).setText("Run 5 km");
		pickDream(screen);
		Calendar deadline = chooseNextYear(screen);
		Feed feed = publish(screen, BroadcastAction.FeedAdded.name());
		JSONObject plan = detail("plan", feed.getId());
		assertEquals("Run 5 km", plan.getString("title"));
		// The deadline comes back in seconds; yearOf turns it into a year to compare.
		assertEquals(deadline.get(Calendar.YEAR), yearOf(plan.getLongValue("deadline")));

		// Requests the current user and waits until it is cached before the feed detail screen is
		// opened.
		RuntimeInfo.getCurrentUser(screen, null, true);
		TestSupport.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return RuntimeInfo.getCurrentUser(null) != null;
			}
		});
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedDetailActivity.class).putExtra("feed", feed);
		ActivityController<FeedDetailActivity> detailController = Robolectric.buildActivity(FeedDetailActivity.class, intent).setup();
		detailController.get().findViewById(R.id.btnMore).performClick();
		idle(100);
		// The detail screen is recreated with its menu open, then the menu is opened again on the
		// new instance.
		detailController.recreate(); // turned with the menu open
		FeedDetailActivity detail = detailController.get();
		detail.findViewById(R.id.btnMore).performClick();
		idle(100);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnEditPlan).performClick();
		PublishPlanActivity edit = TestSupport.next(detail, PublishPlanActivity.class);
		EditText title = (EditText) edit.findViewById(R.id.txtDesc);
		assertEquals("Run 5 km", title.getText().toString());
		title.setText("Run 10 km");
		// Editing an existing plan is expected to broadcast FeedUpdated, not FeedAdded.
		publish(edit, BroadcastAction.FeedUpdated.name());
		assertEquals("Run 10 km", detail("plan", feed.getId()).getString("title"));
	}

	/**
	 * Server times are Unix seconds, scaled by 1000 for Calendar and read in the default time
	 * zone; 86400 gives 1970-01-02 in UTC.
	 */
	private static int yearOf(long seconds) {
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(seconds * 1000);
		return date.get(Calendar.YEAR);
	}

	@Test
	public void publishesArticleWithUpToThreePictures() {
		// Three landscape pictures, one for each of the article's three allowed slots.
		for (String name : new String[] { "a.jpg", "b.jpg", "c.jpg" }) {
			TestSupport.picture("Pictures", name, 40, 30);
		}
		PublishArticleActivity screen = open(PublishArticleActivity.class);
		pickDream(screen);
		((EditText) screen.findViewById(R.id.txtTitle)).setText("My first race");
		EditText text = (EditText) screen.findViewById(R.id.txtContent);
		text.setText("It rained.\n");
		// Focus and an end cursor make each picture go after the text already typed.
		text.requestFocus();
		// Round i picks grid cell i, so the three pictures are distinct.
		for (int i = 1; i <= 3; i++) {
			text.setSelection(text.length());
			TestSupport.click(screen, R.string.picture);
			pickPictures(screen, i);
		}
		// A fourth attempt must show the limit toast and start no album.
		TestSupport.click(screen, R.string.picture);
		assertEquals(screen.getString(R.string.article_picture_limit_info), toast());
		assertNull(shadowOf(screen).getNextStartedActivity());

		Feed feed = publish(screen, BroadcastAction.FeedAdded.name());
		String html = detail("article", feed.getId()).getString("text");
		assertTrue(html, html.startsWith("<p>It rained.<br>"));
		// Collects each image address in the article HTML, up to a quote or a space, and checks
		// each one has a stored file.
		java.util.regex.Matcher urls = java.util.regex.Pattern.compile("http://images\\.example[^\"' ]+").matcher(html);
		int count = 0;
		while (urls.find()) {
			assertTrue(stored(urls.group()).isFile());
			count++;
		}
		assertEquals(3, count);
	}

	@Test
	public void failedUploadPublishesNothing() throws Exception {
		TestSupport.picture("DCIM/Camera", "a.jpg", 40, 30);
		// newFile makes a regular file, so using it as the upload folder makes writing the picture
		// fail.
		System.setProperty("upyun.dir", upyun.newFile("not-a-folder").getPath());
		PublishMoodActivity screen = open(PublishMoodActivity.class);
		pickDream(screen);
		TestSupport.click(screen, R.string.picture);
		pickPictures(screen, 1);
		((EditText) screen.findViewById(R.id.txtContent)).setText("Ran 10 km");
		screen.findViewById(R.id.btnNext).performClick();
		final String failed = screen.getString(R.string.upload_image_failed);
		TestSupport.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowToast.getLatestToast() != null && failed.equals(toast());
			}
		});
		// On failure the screen stays open, and the dream's news list stays empty, which shows no
		// mood was posted.
		assertFalse(screen.isFinishing());
		assertTrue(TestSupport.call("dream/news", "token", me.getToken(), "dreamId", String.valueOf(dreamId))
				.getJSONArray("data").isEmpty());
	}

	@Test
	public void createsDreamWithChannelTagsAndCroppedCoverThenOffersItsSharePicture() {
		// An 80×40 picture to be cropped into the cover.
		TestSupport.picture("DCIM/Camera", "cover.jpg", 80, 40);
		((TenYearsApplication) RuntimeEnvironment.getApplication()).initChat();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// a new account is sent to fill in its profile first
		TestSupport.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		// Drains every queued start intent so the later check on main sees only new starts.
		while (shadowOf(main).getNextStartedActivity() != null) {
		}
		PublishDreamActivity screen = open(PublishDreamActivity.class);
		((EditText) screen.findViewById(R.id.txtName)).setText("Learn to swim");
		((EditText) screen.findViewById(R.id.txtDesc)).setText("Cross the lake by summer");
		Calendar deadline = chooseNextYear(screen);

		screen.findViewById(R.id.btnChannel).performClick();
		ChannelChooserActivity channels = TestSupport.next(screen, ChannelChooserActivity.class);
		// The channel at grid position 1 is expected to be saved as channel 2.
		row((AbsListView) channels.findViewById(R.id.gridView), 1, R.id.imgChannel).findViewById(R.id.imgChannel).performClick();
		back(channels, screen);

		screen.findViewById(R.id.tagView).performClick();
		TagEditActivity tags = TestSupport.next(screen, TagEditActivity.class);
		idle(100);
		// editView holds one EditText per tag. Enter in the first slot must leave a second child,
		// which the next step fills.
		ViewGroup slots = (ViewGroup) tags.findViewById(R.id.editView);
		((EditText) slots.getChildAt(0)).setText("swim");
		slots.getChildAt(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		((EditText) slots.getChildAt(1)).setText("summer");
		tags.findViewById(R.id.btnNext).performClick();
		back(tags, screen);

		((View) screen.findViewById(R.id.imgCover).getParent()).performClick();
		// Tapping the cover area opens the album, and tapping a picture starts the crop screen
		// instead of returning.
		TenYearsAlbumActivity album = TestSupport.next(screen, TenYearsAlbumActivity.class);
		row((AbsListView) album.findViewById(R.id.gridView), 1, R.id.imageView).findViewById(R.id.imageView).performClick();
		TenYearsPictureCropActivity crop = TestSupport.next(album, TenYearsPictureCropActivity.class);
		idle(100);
		TestSupport.click(crop, R.string.ok);
		// Results flow inward first: from crop to album, then from album to the dream screen.
		back(crop, album);
		back(album, screen);
		// The cover placeholder text is hidden once a cover is set.
		assertEquals(View.GONE, screen.findViewById(R.id.txtCover).getVisibility());
		((SwitchButton) screen.findViewById(R.id.itemPrivate).findViewById(R.id.switchButton)).setChecked(true);

		Feed feed = publish(screen, BroadcastAction.FeedAdded.name());
		JSONObject dream = detail("dream", feed.getId());
		assertEquals("Learn to swim", dream.getString("title"));
		assertEquals(deadline.get(Calendar.YEAR), yearOf(dream.getLongValue("deadline")));
		assertEquals(2, dream.getIntValue("channel"));
		// Tags are stored in the order they were entered.
		assertEquals("[\"swim\",\"summer\"]", dream.getJSONArray("tags").toJSONString());
		assertTrue(dream.getBooleanValue("privateDream"));
		assertTrue(stored(dream.getString("image")).isFile());

		// Gives main time to react to the new dream before its dream area is tapped.
		idle(1000);
		main.findViewById(R.id.toDreamLayout).performClick();
		TestSupport.next(main, DreamSharePicActivity.class);
	}

	@Test
	public void draftIsKeptOnLeavingAndRestoredOnce() {
		// screens[i] is checked through its field fields[i].
		Class<?>[] screens = { PublishMoodActivity.class, PublishPlanActivity.class, PublishArticleActivity.class,
				PublishDreamActivity.class };
		int[] fields = { R.id.txtContent, R.id.txtDesc, R.id.txtTitle, R.id.txtName };
		for (int i = 0; i < screens.length; i++) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) screens[i];
			Activity screen = open(cls);
			// Only the mood and article screens are given a dream here.
			boolean withDream = cls == PublishMoodActivity.class || cls == PublishArticleActivity.class;
			if (withDream) {
				pickDream(screen);
			}
			((EditText) screen.findViewById(fields[i])).setText("Half done");
			// Back asks whether to keep the draft, and OK keeps it and closes the screen.
			screen.findViewById(R.id.btnBack).performClick();
			idle(100);
			ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
			assertTrue(screen.isFinishing());
			final Activity restored = open(cls);
			assertEquals("Half done", ((EditText) restored.findViewById(fields[i])).getText().toString());
			if (withDream) { // the restored draft names its dream
				TestSupport.idleUntil(() -> "Run a marathon".equals(((TextView) restored.findViewById(R.id.btnDream)).getText().toString()));
			}
			// A third opening shows an empty field, so the draft is restored only once.
			assertEquals("", ((EditText) open(cls).findViewById(fields[i])).getText().toString());
		}

		// A mood's draft with one dream, then the screen opened for another: the draft's text, the given dream.
		Activity screen = open(PublishMoodActivity.class);
		pickDream(screen);
		((EditText) screen.findViewById(R.id.txtContent)).setText("Half done");
		screen.findViewById(R.id.btnBack).performClick();
		idle(100);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
		// A second dream is created and read back as a Dream bean to pass in the intent.
		Dream swim = detail("dream", TestSupport.call("dream/add", "token", me.getToken(), "title", "Swim")
				.getJSONObject("data").getIntValue("id")).toJavaObject(Dream.class);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PublishMoodActivity.class).putExtra("dream", swim);
		screen = Robolectric.buildActivity(PublishMoodActivity.class, intent).setup().get();
		idle(300);
		// The text comes from the saved draft, while the published mood must carry the dream from
		// the intent.
		assertEquals("Half done", ((EditText) screen.findViewById(R.id.txtContent)).getText().toString());
		Feed mood = publish(screen, BroadcastAction.FeedAdded.name());
		assertEquals(swim.getId(), detail("mood", mood.getId()).getJSONObject("dream").getIntValue("id"));
	}
}
