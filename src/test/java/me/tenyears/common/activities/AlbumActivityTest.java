/*
 * Drives TenYearsAlbumActivity and its preview, crop and camera steps under Robolectric, over
 * three pictures written by TestSupport.picture: a.jpg and b.jpg in DCIM/Camera and c.jpg in
 * Download. The album helper opens the activity with a picture limit and a crop ratio. cell waits
 * until a list row is on screen. chosen checks that the album finished with RESULT_OK and reads
 * the paths it returned. The tests cover the folder list, the selection limit with unselecting in
 * the preview, cropping to a ratio, and a camera shot saved under 10Years/Pictures.
 */
package me.tenyears.common.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import me.tenyears.common.utils.RuntimeCache;
import me.tenyears.futureline.R;
import me.tenyears.futureline.TenYearsAlbumActivity;
import me.tenyears.futureline.TenYearsPictureCropActivity;
import me.tenyears.futureline.TenYearsPicturePreviewActivity;
import me.tenyears.futureline.TestSupport;

/** The album over the device's pictures, with its preview, crop and camera. */
@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {

	private File a, b, c;

	@Before
	public void setUp() {
		TestSupport.setUp();
		// c is written first and a last; the tests expect grid position 0 to be the camera cell, 1
		// to be a, 2 to be b and 3 to be c.
		c = TestSupport.picture("Download", "c.jpg", 40, 30);
		b = TestSupport.picture("DCIM/Camera", "b.jpg", 80, 40);
		a = TestSupport.picture("DCIM/Camera", "a.jpg", 40, 30);
	}

	private static TenYearsAlbumActivity album(int max, float ratio) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TenYearsAlbumActivity.class)
				.putExtra("max_picture_count", max).putExtra("cropped_ratio", ratio);
		return Robolectric.buildActivity(TenYearsAlbumActivity.class, intent).setup().get();
	}

	/** The view of the id in the row at the position, once the list shows it. */
	private static View cell(final AbsListView list, final int position, final int id) {
		TestSupport.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Each poll lets 20 ms of main-looper time pass, so the list can lay out its rows
				// before the check runs again.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				// getChildAt counts visible rows, so a child index equals the adapter position
				// only while the list is scrolled to its top, as it is in these tests.
				return list.getChildCount() > position && list.getChildAt(position).findViewById(id) != null;
			}
		});
		return list.getChildAt(position).findViewById(id);
	}

	private static AbsListView grid(Activity album) {
		return (AbsListView) album.findViewById(R.id.gridView);
	}

	private static String[] chosen(Activity album) {
		// Checked before the extra is read, so a test fails here with a clear cause rather than on
		// a null array.
		assertTrue(album.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
		return shadowOf(album).getResultIntent().getStringArrayExtra("picture_path");
	}

	@Test
	public void listsDevicePicturesByFolder() {
		TenYearsAlbumActivity album = album(9, 0);
		assertEquals(4, grid(album).getAdapter().getCount()); // the camera cell and three pictures
		album.findViewById(R.id.btnSwitchDir).performClick();
		AbsListView dirs = (AbsListView) album.findViewById(R.id.dirListView);
		// Row 0 counts every picture, so 3; replaceAll strips the label down to its digits.
		assertEquals("3", ((TextView) cell(dirs, 0, R.id.txtCount)).getText().toString().replaceAll("\\D", ""));
		assertEquals("Download", ((TextView) cell(dirs, 2, R.id.txtName)).getText().toString());
		cell(dirs, 2, R.id.overlayView).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Download", ((TextView) album.findViewById(R.id.btnSwitchDir)).getText().toString());
		// Download holds only c.jpg, and a single folder's grid has no camera cell, so the count
		// is 1 rather than 2.
		assertEquals(1, grid(album).getAdapter().getCount());
	}

	@Test
	public void selectsUpToTheLimitThenPreviewUnselects() {
		TenYearsAlbumActivity album = album(2, 0);
		for (int position = 1; position <= 3; position++) {
			cell(grid(album), position, R.id.btnSelect).performClick();
		}
		// With a limit of 2, the third click at position 3 is refused: its box stays unchecked and
		// the toast names the limit.
		assertFalse(((CheckBox) cell(grid(album), 3, R.id.btnSelect)).isChecked());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("2"));

		album.findViewById(R.id.btnPreview).performClick();
		TenYearsPicturePreviewActivity preview = TestSupport.next(album, TenYearsPicturePreviewActivity.class);
		// The [b] result below shows that this click unselects a, the first selected picture,
		// which the preview opens on.
		preview.findViewById(R.id.btnSelect).performClick();
		preview.findViewById(R.id.btnFinish).performClick();
		// Passes the preview's result to the album as onActivityResult would; the album then
		// finishes with a result of its own.
		shadowOf(album).receiveResult(preview.getIntent(), shadowOf(preview).getResultCode(),
				shadowOf(preview).getResultIntent());
		assertArrayEquals(new String[] { b.getPath() }, chosen(album));

		album = album(2, 0);
		cell(grid(album), 1, R.id.btnSelect).performClick();
		cell(grid(album), 2, R.id.btnSelect).performClick();
		album.findViewById(R.id.btnPreview).performClick();
		preview = TestSupport.next(album, TenYearsPicturePreviewActivity.class);
		preview.findViewById(R.id.btnFinish).performClick(); // nothing changed in the preview
		shadowOf(album).receiveResult(preview.getIntent(), shadowOf(preview).getResultCode(),
				shadowOf(preview).getResultIntent());
		// With no change in the preview, the order of selection is kept: a (position 1), then b
		// (position 2).
		assertArrayEquals(new String[] { a.getPath(), b.getPath() }, chosen(album));
	}

	@Test
	public void cropsThePictureToTheRatio() {
		TenYearsAlbumActivity album = album(1, 4f / 3f);
		// Clicking the image rather than the select box, with a limit of 1 and a ratio set, opens
		// the crop screen for b.
		cell(grid(album), 2, R.id.imageView).performClick();
		TenYearsPictureCropActivity crop = TestSupport.next(album, TenYearsPictureCropActivity.class);
		// Lets 100 ms pass so the crop screen can load and lay out the picture before OK is
		// pressed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		TestSupport.click(crop, R.string.ok);
		shadowOf(album).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

		assertTrue(album.isFinishing());
		Intent data = shadowOf(album).getResultIntent();
		assertEquals(b.getPath(), data.getStringExtra("picture_path"));
		Rect rect = data.getParcelableExtra("crop_rect");
		// b is 80x40, a ratio of 2, so the rect must be narrowed to about 4:3; the 0.05 tolerance
		// absorbs whole-pixel rounding, e.g. 53x40 gives 1.325.
		assertEquals(4f / 3f, rect.width() / (float) rect.height(), 0.05f);
		// The cropped bitmap comes back through RuntimeCache, under the key in the DataKey extra,
		// not in the intent itself.
		Bitmap bitmap = (Bitmap) RuntimeCache.removeData(data.getStringExtra("DataKey"));
		assertEquals(4f / 3f, bitmap.getWidth() / (float) bitmap.getHeight(), 0.05f);
	}

	@Test
	public void takesAPhotoWithTheCamera() throws Exception {
		// Granted before the click; the test expects the capture intent to be the very next
		// activity started.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		TenYearsAlbumActivity album = album(9, 0);
		cell(grid(album), 0, R.id.btnTakePicture).performClick();
		Intent capture = shadowOf(album).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// EXTRA_OUTPUT is a content Uri; its DATA column gives the file path the album expects the
		// photo at, and the test writes the bytes there as the camera would.
		Cursor output = album.getContentResolver().query((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		assertTrue(output.moveToFirst());
		OutputStream out = new FileOutputStream(output.getString(0));
		out.write(new byte[] { 1, 2, 3 }); // the camera's photo
		out.close();
		shadowOf(album).receiveResult(capture, Activity.RESULT_OK, null);
		String[] photo = chosen(album);
		// Three bytes were written, so a length of 3 shows that the returned path is that same
		// file.
		assertEquals(3, new File(photo[0]).length());
		assertTrue(photo[0].contains("10Years/Pictures/10Years_"));
	}
}
