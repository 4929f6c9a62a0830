/*
 * Image switcher that shows a generated background: a solid colour from COLORS with a texture from
 * TEXTURES stretched over it at the view's size, cross-fading between images. currentTextureIndex
 * and currentColorIndex pick the pair, getNextTexture and getNextColor step them with wrap-around,
 * and setImageBitmap() renders the current pair and swaps it in. The switcher holds currentBitmap
 * and recycles the bitmap it replaces after a delay.
 */
package me.tenyears.futureline.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import java.io.InputStream;
import java.util.Random;

import me.tenyears.common.utils.CommonUtil;
import me.tenyears.futureline.R;

@SuppressWarnings("deprecation")
public class TextureSwitcher extends ImageSwitcher {
	public static final int[] TEXTURES = { R.raw.mask_arches, R.raw.mask_asfalt,
			R.raw.mask_batthern, R.raw.mask_bright_squares, R.raw.mask_fabric,
			R.raw.mask_gplay, R.raw.mask_gray_paper, R.raw.mask_line_paper,
			R.raw.mask_line, R.raw.mask_psneutral, R.raw.mask_skulls,
			R.raw.mask_triangular, R.raw.mask_white_diamond, R.raw.mask_whitewall };
	/**
	 * Each colour pairs by index with COLOR_NAMES. Both arrays have eleven entries, so an index
	 * valid for one is valid for the other.
	 */
	public static final int[] COLORS = { -16730999, -639154, -174580, -92928,
			-12406472, -15613261, -13854978, -13604392, -8829235,
			-2539135, -10066330};
	private static final String[] COLOR_NAMES  = {"feed","red","orange","yellow","green","cyan","darkblue","blue","purple","pink","dark"};
	
	/**
	 * Shared by every instance and by the static random getters.
	 */
	private static Random rand = new Random();
	private int currentTextureIndex;
	private int currentColorIndex;
	private Bitmap currentBitmap;
	private Paint paint;
	private Canvas canvas;
	private int defaultColorIndex;
	
	public TextureSwitcher(final Context context, AttributeSet attrs) {
		super(context, attrs);
		
		paint = new Paint();
		canvas = new Canvas();
		// The starting texture is random. The colour is chosen later, in the posted runnable or in
		// setDefaultColorIndex.
		currentTextureIndex = rand.nextInt(TEXTURES.length);

		setFactory(new ViewSwitcher.ViewFactory() {
			
			@Override
			public View makeView() {
				ImageView imageView = new ImageView(context);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				return imageView;
			}
		});
		
		// initial animation
		post(new Runnable() {
			
			@Override
			public void run() {
				// Runs after construction from the view's message queue, so a default index set by
				// then is used. An index outside COLORS falls back to a random colour.
				currentColorIndex = (defaultColorIndex >= 0 && defaultColorIndex < COLORS.length) ? defaultColorIndex : rand.nextInt(COLORS.length);
				Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
				Animation fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
				// Both fades last 500 ms, which the 1000 ms delay before recycling an old bitmap
				// outlasts.
				fadeIn.setDuration(500);
				fadeOut.setDuration(500);
				setInAnimation(fadeIn);
				setOutAnimation(fadeOut);
			}
		});
	}

	public void setImageBitmap() {
		try {
			// Needs a laid-out view: with width or height 0, Bitmap.createBitmap throws. The catch
			// below only logs it, leaving the current image in place.
			Bitmap bitmap = createBitmap(TEXTURES[currentTextureIndex], COLORS[currentColorIndex]);
			setImageBitmap(bitmap);
		} catch (Throwable e) {
			Log.e("TextureSwitcher.setImageBitmap", e.getMessage(), e);
		}
	}

	public void setImageBitmap(Bitmap bitmap) {
		final Bitmap oldBitmap = currentBitmap;
		currentBitmap = bitmap;
		setImageDrawable(new BitmapDrawable(getContext().getResources(), bitmap));
		// The outgoing view may still draw the old bitmap during the fade-out, so it is recycled
		// after 1000 ms instead of at once.
		if (oldBitmap != null) {
			CommonUtil.postDelayedInHandler(new Runnable() {
				
				@Override
				public void run() {
					oldBitmap.recycle();
				}
			}, 1000);
		}
	}

	private Bitmap createBitmap(int textureResId, int color) {
		// create the view bitmap
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(),
				Bitmap.Config.ARGB_8888);
		Bitmap textureBitmap = createTextureBitmap(textureResId);
		Rect rectSrc = new Rect(0, 0, textureBitmap.getWidth(), textureBitmap.getHeight());
		Rect rectDst = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The one shared canvas is re-pointed at each new bitmap rather than allocated per call.
		canvas.setBitmap(bitmap);
		canvas.drawColor(color);
		// The whole texture is scaled to fill the whole bitmap, ignoring aspect ratio, over the
		// solid colour drawn first. The texture is then recycled, since only the result is kept.
		canvas.drawBitmap(textureBitmap, rectSrc, rectDst, paint);
		textureBitmap.recycle();
		return bitmap;
	}

	private Bitmap createTextureBitmap(int resId) {
		Resources resources = getContext().getResources();
		InputStream inputStream = resources.openRawResource(resId);
		Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
		try {
			inputStream.close();
		} catch (Throwable e) {
			Log.e("TextureSwitcher.createTextureBitmap(int)", e.getMessage(), e);
		}
		return bitmap;
	}
	
	public int getNextTexture(boolean next) {
		int total = TEXTURES.length;
		// Wraps both ways: with 14 textures, stepping forward from 13 gives 0 and stepping back
		// from 0 gives 13. Only the index changes, so setImageBitmap() must be called to show it.
		int pos = currentTextureIndex + (next ? 1 : -1);
		if (pos < 0) {
			pos = total - 1;
		} else {
			pos = pos >= total ? 0 : pos;
		}
		currentTextureIndex = pos;
		return TEXTURES[pos];
	}

	public int getNextColor(boolean next) {
		int total = COLORS.length;
		int pos = currentColorIndex + (next ? 1 : -1);
		if (pos < 0) {
			pos = total - 1;
		} else {
			pos = pos >= total ? 0 : pos;
		}
		currentColorIndex = pos;
		return COLORS[pos];
	}
	
	public String getCurrentImageName() {
		// Argument order is colour index first, then texture index.
		return getTextureImageName(currentColorIndex, currentTextureIndex);
	}
	
	public Bitmap getBitmap() {
		return currentBitmap;
	}

	public void recycleBitmap() {
		if (currentBitmap != null) {
			// Nulling the field means the next setImageBitmap(Bitmap) has no old bitmap to recycle
			// a second time.
			currentBitmap.recycle();
			currentBitmap = null;
		}
	}
	
	public int getDefaultColorIndex() {
		return defaultColorIndex;
	}

	public void setDefaultColorIndex(int defaultColorIndex) {
		this.defaultColorIndex = defaultColorIndex;
		// Same range rule as the constructor's runnable. The image is redrawn right away, which
		// only succeeds once the view has a size.
		currentColorIndex = (defaultColorIndex >= 0 && defaultColorIndex < COLORS.length) ? defaultColorIndex : rand.nextInt(COLORS.length);
		setImageBitmap();
	}

	public static int getRandomTexture() {
		return TEXTURES[rand.nextInt(TEXTURES.length)];
	}

	public static int getRandomTextureColor() {
		return COLORS[rand.nextInt(COLORS.length)];
	}
	
	public static String getTextureImageName(int colorIndex, int textureIndex) {
		// Texture numbering is one-based: colour index 2 with texture index 0 gives "orange1.png".
		// A colour index outside COLOR_NAMES throws.
		int textureIdx = textureIndex + 1;
        return new StringBuilder().append(COLOR_NAMES[colorIndex]).append(textureIdx).append(".png").toString();
	}
	

	public static interface OnInterruptTouchListener {
		void onInterruptTouch(boolean intercept);
	}
}
