/*
 * Lets the user pick a photo from the device's image store, preview it, and return a capture of
 * the preview to the caller. The screen holds a square preview area above a grid of thumbnails;
 * the album panel is dragged up over the preview with the drag button. While dragging, it follows
 * the finger, and on release it snaps to the top or the bottom. The album view's translation, its
 * layout height and the preview's translation change together, keyed to maxTranslationY. Pressing
 * OK captures the preview into a bitmap and finishes with RESULT_OK.
 */
package me.tenyears.futureline;

import android.app.Activity;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;
import android.widget.ImageButton;

import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.util.ArrayList;
import java.util.List;

import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.RuntimeCache;
import me.tenyears.futureline.adapters.AlbumAdapter;
import me.tenyears.futureline.adapters.AlbumAdapter.AlbumItem;
import me.tenyears.futureline.views.AlbumPreviewView;

public class AlbumActivity extends TenYearsActivity {
	private AlbumPreviewView imageView;
	private ImageButton      btnClose;
	private GridView         gridView;
	private View             previewView;
	private View             albumView;
	/**
	 * Full album height as first laid out, read once in the posted runnable in onCreate; every
	 * later height is derived from it.
	 */
	private int              albumHeight;
	private int              topButtonHeight;
	/**
	 * Distance the album slides between its top position (0) and its bottom position: screen width
	 * plus the top button height. For example, 1080 + 120 = 1200 px.
	 */
	private int              maxTranslationY;
	
	public static void startActivity(Activity currentActivity) { 
		Intent intent = new Intent(currentActivity, AlbumActivity.class);
		
		// Request code 1; the result comes from onOkClick.
		currentActivity.startActivityForResult(intent, 1);
		currentActivity.overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft); 
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        CommonUtil.hideStatusBarIfSupported(this);
        setContentView(R.layout.activity_album);
        
        imageView     = (AlbumPreviewView) findViewById(R.id.imageView);
        btnClose      = (ImageButton) findViewById(R.id.btnClose);
        gridView      = (GridView) findViewById(R.id.gridView);
        previewView   = findViewById(R.id.previewView);
        albumView     = findViewById(R.id.albumView);
        
        ImageButton btnDrag = (ImageButton) findViewById(R.id.btnDrag);
        View photoView = findViewById(R.id.photoView);
        
        topButtonHeight = btnClose.getLayoutParams().height;
        maxTranslationY = CommonUtil.getScreenWidth(this) + topButtonHeight;
        
        // The album starts at its bottom position, just below the square photo area whose height
        // is set to the screen width on the next line.
        albumView.setTranslationY(maxTranslationY);
        photoView.getLayoutParams().height = CommonUtil.getScreenWidth(this);
        btnDrag.setOnTouchListener(new AlbumMotionListener());

        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        
        CommonUtil.resetTopViewHeight(this, CommonUtil.getContentView(this));
        
        // Posted because albumView.getHeight() is only valid after the first layout pass. The grid
        // adapter is also set here, after the album has been shrunk to its visible part.
        albumView.post(new Runnable() {
			@Override
			public void run() {
				albumHeight = albumView.getHeight();
				resetAlbumHeight(false);
				gridView.setAdapter(new AlbumAdapter(imageView, getDCIMDatas()));
			}
        });
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.in_leftright, R.anim.out_leftright);
	}
	
	public void close(View view) {
		finish();
	}
	
	public void onOkClick(View view) {
		Bitmap bitmap = ResourceUtil.createScreenCapture(imageView);
		// The bitmap travels through RuntimeCache under the class name; the caller must read
		// "DataKey" and fetch it from there.
		String key    = getClass().getName();
		Intent data   = new Intent();
		
		RuntimeCache.addData(key, bitmap);
		
		data.putExtra("DataKey", key);
		setResult(RESULT_OK, data);
		finish();
	}
	
	private void resetAlbumHeight(boolean show) {
		// When shown at the top, the album takes its full height. Otherwise it loses
		// maxTranslationY, so its bottom stays at the screen bottom while translated down.
		albumView.getLayoutParams().height = show ? albumHeight : albumHeight - maxTranslationY;
		albumView.getParent().requestLayout();
	}

	// Get DCIM data list items order by id desc
	private List<AlbumAdapter.AlbumItem> getDCIMDatas() {
		List<AlbumAdapter.AlbumItem> list = new ArrayList<AlbumItem>();
		
		try {
			Uri uri             = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			String[] projection = new String[] { Media._ID, Media.DATA, Media.BUCKET_DISPLAY_NAME };
			// Excludes buckets whose display name contains "drawable". Rows are sorted newest
			// first by descending _ID.
			String selection    = Media.BUCKET_DISPLAY_NAME + " not like ?";
			String[] selArgs    = new String[] {"%drawable%"};
			String sortOrder    = Media._ID + " desc";
			CursorLoader loader = new CursorLoader(AlbumActivity.this, uri, projection, selection, selArgs, sortOrder);	
			Cursor c            = loader.loadInBackground();
			AlbumAdapter.AlbumItem defItem = null;
			
			if (c.getCount() > 0) {
				while (c.moveToNext()) {
					int dataIdx         = c.getColumnIndex(Media.DATA);
					String path         = c.getString(dataIdx);
	    			AlbumAdapter.AlbumItem item = new AlbumItem(path);

	    			list.add(item);
	    			
	    			// The first row, which is the newest image, becomes the only pre-checked item.
	    			if (defItem == null) {
	    				defItem = item;
	    			}
				}
				
				if (defItem != null) {
					defItem.setChecked(true);
				}
			}
			
			c.close();
		} catch (Throwable e) {
			Log.e("AlbumActivity.getDCIMThumbnailsList", e.getMessage(), e);
		}
		
		return list;
	}
	
	private class AlbumMotionListener implements View.OnTouchListener {
		private Interpolator interpolator;
		private float startX;
		private float startY;
		private boolean fromTop;
		
		public AlbumMotionListener() {
			interpolator = new LinearInterpolator();
		}

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Records which end the drag began from: the top if the album is less than
					// halfway down. This choice picks the snap threshold on release.
					fromTop = albumView.getTranslationY() < maxTranslationY / 2;
					startX  = event.getRawX();
					startY  = event.getRawY();
					break;
				case MotionEvent.ACTION_MOVE:
					float dx = event.getRawX() - startX;
					float dy = event.getRawY() - startY;
					
					// Start points move on every event, so dx and dy are per-event deltas rather
					// than totals.
					startX = event.getRawX();
					startY = event.getRawY();
				
					// Data changed only if Y move is more than X move
					if (Math.abs(dy) > Math.abs(dx)) {
						float oldTranslationY = albumView.getTranslationY();
						// Clamped to [0, maxTranslationY]. For example, with max 1200, old 1000
						// and dy -300, the result is 700, and the preview moves to 700 - 1200 =
						// -500. Shrinking the height by the same 700 keeps the album's bottom edge
						// fixed.
						float newTranslationY = Math.min(Math.max(0f, oldTranslationY + dy), maxTranslationY);
						
						if (oldTranslationY != newTranslationY) {
							albumView.setTranslationY(newTranslationY);
							previewView.setTranslationY(newTranslationY - maxTranslationY);
							albumView.getLayoutParams().height = (int) (albumHeight - newTranslationY);
							albumView.getParent().requestLayout();
						}
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// A quarter of the travel from the starting end is enough to flip. With max
					// 1200: from the top, checkY is 300, so releasing at 400 snaps down to 1200.
					// From the bottom, checkY is 900, so releasing at 800 snaps up to 0.
					float checkY      = fromTop ? maxTranslationY / 4 : maxTranslationY * 3 / 4;
					float oldY        = albumView.getTranslationY();
					float newY        = fromTop ? (oldY > checkY ? maxTranslationY : 0) : (oldY < checkY ? 0 : maxTranslationY);
					// Scales 300 ms by the distance still to travel. For example, 400 to 1200 is
					// 800/1200 of the travel, which gives 200 ms.
					long  duration    = (long) (300f * (Math.abs(oldY - newY) / maxTranslationY));
					
					// The view is moved to its final position first, and the animation starts
					// offset by oldY - newY. It therefore appears to slide from where the finger
					// left it.
					TranslateAnimation ta = new TranslateAnimation(0, 0, oldY - newY, 0);
					ta.setDuration(duration);
					ta.setInterpolator(interpolator);
					albumView.setTranslationY(newY);
					albumView.startAnimation(ta);
					ta.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// The height is restored only after the slide ends: full when the
							// album snapped to the top, reduced otherwise.
							resetAlbumHeight(newY == 0f);
						}
					});
					
					// The preview goes fully off the top when the album covers it, and back to 0
					// when the album is down.
					float previewNewY = newY == 0f ? -maxTranslationY : 0;
					float previewTranslationY = previewView.getTranslationY();
					TranslateAnimation p = new TranslateAnimation(0, 0, previewTranslationY - previewNewY, 0);
					p.setDuration(duration);
					p.setInterpolator(interpolator);
					previewView.setTranslationY(previewNewY);
					previewView.startAnimation(p);
					break;
			}
			
			return true;
		}
	}
}
