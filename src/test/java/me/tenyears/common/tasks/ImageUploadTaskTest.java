/*
 * Runs ImageUploadTask end to end, with the UpYun block uploader writing into a temporary folder
 * named through a system property. setUp saves that property and writes a 40 by 30 PNG; tearDown
 * restores the property. The upload helper runs the task with an optional crop and idles the main
 * looper until the listener fires or ten seconds pass. Without a crop, the returned path must name
 * a file of the picture's size under the bucket folder. A crop outside the picture must return
 * null.
 */
package me.tenyears.common.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;

import com.upyun.block.api.main.UploaderManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import me.tenyears.common.utils.CommonUtil;

@RunWith(RobolectricTestRunner.class)
public class ImageUploadTaskTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private File picture;
	/**
	 * Holds the URL in a one-element array, so a null URL still counts as finished while a null
	 * array means the task is still running.
	 */
	private String[] result;
	private String dir;

	@Before
	public void setUp() throws Exception {
		dir = System.getProperty(UploaderManager.DIR_PROPERTY);
		// Every upload in this test lands under the temporary upyun folder.
		System.setProperty(UploaderManager.DIR_PROPERTY, folder.newFolder("upyun").getPath());
		picture = folder.newFile("shot.png");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	@After
	public void tearDown() {
		// If the property was unset before, it is cleared rather than set, because
		// System.setProperty rejects a null value.
		if (dir == null) {
			System.clearProperty(UploaderManager.DIR_PROPERTY);
		} else {
			System.setProperty(UploaderManager.DIR_PROPERTY, dir);
		}
	}

	private String upload(Rect cropRect) throws InterruptedException {
		result = null;
		ImageUploadTask task = new ImageUploadTask(new ImageUploadTask.OnUploadFinishedListener() {
			@Override
			public void onUploadFinished(String url, boolean canceled) {
				result = new String[] { url };
			}
		});
		task.setCropRect(cropRect);
		task.execute(picture.getPath());
		long deadline = System.currentTimeMillis() + 10000;
		while (result == null && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertNotNull("the task never finished", result);
		return result[0];
	}

	@Test
	public void uploadGivesTheStoredPathOrNullWhenRefused() throws Exception {
		String path = upload(null);
		assertNotNull(path);
		// The stored file sits at upyun/<bucket>/<returned path>; with no crop it must be exactly
		// as long as the PNG.
		File stored = new File(new File(folder.getRoot(), "upyun/" + CommonUtil.upYunBucket), path);
		assertTrue(stored.getPath(), stored.isFile());
		assertEquals(picture.length(), stored.length());

		// a crop outside the picture: the service refuses it
		assertNull(upload(new Rect(1000, 1000, 1100, 1100)));
	}
}
