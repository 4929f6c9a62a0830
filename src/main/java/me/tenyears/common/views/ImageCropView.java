package me.tenyears.common.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import me.tenyears.common.utils.CommonConst;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;

/**
 * Shows a picture fitted inside the view with a crop frame of a fixed width/height ratio over it.
 * The frame is moved by dragging inside it and resized (keeping the ratio) by dragging one of its
 * corners; it always stays within the picture. The area outside the frame is dimmed.
 */
public class ImageCropView extends View {

	private float imageRatio = 1f;
	private String imageFilePath;
	private Bitmap bitmap;
	// sample size the shown bitmap was decoded with
	private int bitmapSampleSize = 1;

	// where the bitmap is drawn, and the crop frame, both in view coordinates
	private RectF imageRect = new RectF();
	private RectF cropFrame = new RectF();

	private Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Paint dimPaint = new Paint();
	private Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private int touchSlop;
	private int minFrameSize;
	// 0 none, 1 move, 2..5 corner: left-top, right-top, right-bottom, left-bottom
	private int dragMode;
	private float lastX, lastY;

	public ImageCropView(Context context) {
		super(context);
		init(context);
	}

	public ImageCropView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		dimPaint.setColor(0x99000000);
		framePaint.setColor(0xFFFFFFFF);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(CommonUtil.dp2pxInt(context, 1.5f));
		touchSlop = CommonUtil.dp2pxInt(context, 24);
		minFrameSize = CommonUtil.dp2pxInt(context, 48);
	}

	/**
	 * @param imageRatio width / height of the crop frame
	 */
	public void setImageRatio(float imageRatio) {
		this.imageRatio = imageRatio > 0 ? imageRatio : 1f;
		resetFrame();
		invalidate();
	}

	/**
	 * Loads the picture, decoded no larger than needed for maxWidth x maxHeight.
	 */
	public void setImageFilePath(String imageFilePath, int maxWidth, int maxHeight) {
		this.imageFilePath = imageFilePath;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imageFilePath, options);
		bitmapSampleSize = ResourceUtil.calculateInSampleSize(options, maxWidth, maxHeight);
		options = new BitmapFactory.Options();
		options.inSampleSize = bitmapSampleSize;
		bitmap = BitmapFactory.decodeFile(imageFilePath, options);
		resetFrame();
		invalidate();
	}

	public String getImageFilePath() {
		return imageFilePath;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetFrame();
	}

	/**
	 * Fits the picture in the view and puts the largest frame of the ratio in its middle.
	 */
	private void resetFrame() {
		int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		if (bitmap == null || viewWidth <= 0 || viewHeight <= 0) {
			imageRect.setEmpty();
			cropFrame.setEmpty();
			return;
		}
		float scale = Math.min((float) viewWidth / bitmap.getWidth(), (float) viewHeight / bitmap.getHeight());
		float w = bitmap.getWidth() * scale;
		float h = bitmap.getHeight() * scale;
		float left = getPaddingLeft() + (viewWidth - w) / 2f;
		float top = getPaddingTop() + (viewHeight - h) / 2f;
		imageRect.set(left, top, left + w, top + h);

		float frameWidth = w;
		float frameHeight = w / imageRatio;
		if (frameHeight > h) {
			frameHeight = h;
			frameWidth = h * imageRatio;
		}
		float cx = imageRect.centerX();
		float cy = imageRect.centerY();
		cropFrame.set(cx - frameWidth / 2f, cy - frameHeight / 2f, cx + frameWidth / 2f, cy + frameHeight / 2f);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bitmap == null || imageRect.isEmpty()) {
			return;
		}
		canvas.drawBitmap(bitmap, null, imageRect, bitmapPaint);
		// dim everything outside the frame
		canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropFrame.top, dimPaint);
		canvas.drawRect(imageRect.left, cropFrame.bottom, imageRect.right, imageRect.bottom, dimPaint);
		canvas.drawRect(imageRect.left, cropFrame.top, cropFrame.left, cropFrame.bottom, dimPaint);
		canvas.drawRect(cropFrame.right, cropFrame.top, imageRect.right, cropFrame.bottom, dimPaint);
		canvas.drawRect(cropFrame, framePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (bitmap == null || cropFrame.isEmpty()) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			dragMode = findDragMode(x, y);
			lastX = x;
			lastY = y;
			if (dragMode != 0 && getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			return dragMode != 0;
		case MotionEvent.ACTION_MOVE:
			if (dragMode == 1) {
				moveFrame(x - lastX, y - lastY);
			} else if (dragMode > 1) {
				resizeFrame(x, y);
			}
			lastX = x;
			lastY = y;
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragMode = 0;
			return true;
		}
		return true;
	}

	private int findDragMode(float x, float y) {
		float[][] corners = { { cropFrame.left, cropFrame.top }, { cropFrame.right, cropFrame.top },
				{ cropFrame.right, cropFrame.bottom }, { cropFrame.left, cropFrame.bottom } };
		for (int i = 0; i < corners.length; i++) {
			if (Math.abs(x - corners[i][0]) <= touchSlop && Math.abs(y - corners[i][1]) <= touchSlop) {
				return i + 2;
			}
		}
		return cropFrame.contains(x, y) ? 1 : 0;
	}

	private void moveFrame(float dx, float dy) {
		dx = Math.max(imageRect.left - cropFrame.left, Math.min(dx, imageRect.right - cropFrame.right));
		dy = Math.max(imageRect.top - cropFrame.top, Math.min(dy, imageRect.bottom - cropFrame.bottom));
		cropFrame.offset(dx, dy);
	}

	/**
	 * Moves the dragged corner to (x, y) keeping the opposite corner fixed and the ratio, within
	 * the picture.
	 */
	private void resizeFrame(float x, float y) {
		boolean left = dragMode == 2 || dragMode == 5;
		boolean top = dragMode == 2 || dragMode == 3;
		float anchorX = left ? cropFrame.right : cropFrame.left;
		float anchorY = top ? cropFrame.bottom : cropFrame.top;

		float width = Math.abs(anchorX - x);
		float height = Math.abs(anchorY - y);
		// follow the larger movement, then keep the ratio
		if (width / imageRatio < height) {
			width = height * imageRatio;
		}
		float maxWidth = left ? anchorX - imageRect.left : imageRect.right - anchorX;
		float maxHeight = top ? anchorY - imageRect.top : imageRect.bottom - anchorY;
		width = Math.min(width, Math.min(maxWidth, maxHeight * imageRatio));
		width = Math.max(width, Math.min(minFrameSize, Math.min(maxWidth, maxHeight * imageRatio)));
		height = width / imageRatio;

		float newLeft = left ? anchorX - width : anchorX;
		float newTop = top ? anchorY - height : anchorY;
		cropFrame.set(newLeft, newTop, newLeft + width, newTop + height);
	}

	/**
	 * The frame's part of the shown picture, or null when no picture is loaded.
	 */
	public Bitmap getCroppedBitmap() {
		if (bitmap == null || cropFrame.isEmpty()) {
			return null;
		}
		Rect rect = getFrameInBitmap(1f);
		return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
	}

	/**
	 * The crop area in the picture decoded at upload size (the longer side within
	 * CommonConst.MAX_IMAGE_SIDE, as ImageUploadTask samples it), which the upload scales back to
	 * the original file.
	 */
	public Rect getCropRect() {
		if (bitmap == null || cropFrame.isEmpty()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imageFilePath, options);
		int reqWidth = CommonConst.MAX_IMAGE_SIDE;
		int reqHeight = CommonConst.MIN_IMAGE_SIDE;
		if (options.outWidth < options.outHeight) {
			reqWidth = CommonConst.MIN_IMAGE_SIDE;
			reqHeight = CommonConst.MAX_IMAGE_SIDE;
		}
		int uploadSampleSize = ResourceUtil.calculateInSampleSize(options, reqWidth, reqHeight);
		return getFrameInBitmap((float) bitmapSampleSize / uploadSampleSize);
	}

	/**
	 * The frame in the shown bitmap's pixels, multiplied by factor.
	 */
	private Rect getFrameInBitmap(float factor) {
		float scale = bitmap.getWidth() / imageRect.width() * factor;
		int maxWidth = (int) (bitmap.getWidth() * factor);
		int maxHeight = (int) (bitmap.getHeight() * factor);
		int left = Math.max(0, Math.round((cropFrame.left - imageRect.left) * scale));
		int top = Math.max(0, Math.round((cropFrame.top - imageRect.top) * scale));
		int right = Math.min(maxWidth, Math.round((cropFrame.right - imageRect.left) * scale));
		int bottom = Math.min(maxHeight, Math.round((cropFrame.bottom - imageRect.top) * scale));
		return new Rect(left, top, Math.max(right, left + 1), Math.max(bottom, top + 1));
	}
}
