/*
 * Shows one to nine photos in fixed mosaic arrangements inside a custom ViewGroup, loading them
 * from resource ids, local files or network URLs, with optional per-photo remove buttons. Child
 * views are created lazily: onPhotoCountChanged creates and shows the photo views for the first
 * photoCount slots, and their remove buttons while removeable is set, then hides the rest;
 * setPhotoCount, setRemoveable and setFactory all run it. onMeasure computes each visible child's
 * rectangle into the card's own LayoutParams, and onLayout applies those rectangles, pinning each
 * remove button to its photo's top-right corner. The loadPhotos overloads fill the slots in order
 * and record each source in photoUrls, which getAllUrls passes to the click listeners and which
 * the remove buttons compact and reload using the last load type.
 */
package me.tenyears.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.tenyears.common.R;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.CompatibilityUtil;
import me.tenyears.common.utils.ResourceUtil;

/**
 * A card displaying 1 to 9 photos.
 *
 */
public class NinePhotoCard extends ViewGroup {
    /**
     * Height of a full-width photo as a fraction of the content width, so a 1000 px content width
     * gives a 750 px tall photo.
     */
    private static final float MAX_PHOTO_RATIO = 0.75f;

    /**
     * Gap in pixels between neighboring photos, both across and down.
     */
    private int spacing;
    /**
     * Number of slots currently shown. setPhotoCount keeps it between 1 and 9, but removing photos
     * through the remove buttons can bring it down to 0, and then onMeasure matches no layout
     * case.
     */
    private int photoCount;
    private boolean removeable;
    /**
     * Optional hook that creates photo views and loads images; a null view or a false load result
     * falls back to the card's own code.
     */
    private PhotoCardFactory factory;
    private OnPhotoClickListener onPhotoClickListener;
    private OnPhotoLongClickListener onPhotoLongClickListener;

    /**
     * The three slot arrays are indexed 0 to 8 in parallel. A null view or button means that
     * slot's child has not been created yet, or was dropped by setFactory.
     */
    private ImageView[] photoViews;
    private ImageButton[] removeButtons;
    /**
     * Source of each slot's current image as passed to loadPhotos, with resource ids stored as
     * decimal strings; null marks an empty slot.
     */
    private String[] photoUrls;
    private int removeButtonSize;
    /**
     * Null until the first loadPhotos call. The remove buttons read it to reload the remaining
     * photos the same way they were first loaded.
     */
    private LoadType lastLoadType;

    public interface OnPhotoClickListener {
        /**
         * Receives the clicked view, the result of getAllUrls at click time and the slot index.
         */
        void onPhotoClick(ImageView photoView, String[] urls, int index);
    }

    public interface OnPhotoLongClickListener {
        boolean onPhotoLongClick(ImageView photoView, String[] urls, int index);
    }

    public interface PhotoCardFactory {
        /**
         * Returning null makes the card create a CENTER_CROP ImageView itself.
         */
        ImageView createPhotoView(Context context);
        /**
         * Returning false makes the card load the image through ResourceUtil instead, so an
         * implementation can handle only some URLs.
         */
        boolean loadPhoto(ImageView photoView, boolean local, int placeHolderResId, int errorResId,
                String url);
    }

    /**
     * Both defaults decline, so a subclass overrides only the step it wants to take over and the
     * card does the rest.
     */
    public static abstract class AbstractPhotoCardFactory implements PhotoCardFactory {

        @Override
        public ImageView createPhotoView(Context context) {
            return null;
        }

        @Override
        public boolean loadPhoto(ImageView photoView, boolean local, int placeHolderResId,
                int errorResId, String url) {
            return false;
        }
    }

    /**
     * Carries each child's rectangle computed in onMeasure; x and y are offsets within the card
     * that already include its padding.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        private int x, y;
        /**
         * Whether onLayout should place the child. onPhotoCountChanged sets it together with the
         * child's visibility, so hidden children keep their last rectangle but are not laid out.
         */
        private boolean show;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    private enum LoadType {
        Resource, Local, Network
    }

    public NinePhotoCard(Context context) {
        super(context);
        init(null);
    }

    public NinePhotoCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public NinePhotoCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Without attributes the card shows one photo with no spacing and no remove buttons. If
     * reading an attribute throws, the values read so far are kept and the rest stay at their
     * defaults; the TypedArray is recycled in every case.
     */
    private void init(AttributeSet attrs) {
        boolean createChildrenImmediately = true;
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.NinePhotoCard);
            try {
                spacing = ta.getDimensionPixelSize(R.styleable.NinePhotoCard_spacing, 0);
                photoCount = ta.getInteger(R.styleable.NinePhotoCard_photo_count, 1);
                removeable = ta.getBoolean(R.styleable.NinePhotoCard_removeable, false);
                createChildrenImmediately = ta.getBoolean(
                        R.styleable.NinePhotoCard_create_children_immediately, true);
            } catch (Throwable e) {
                // ignore
            } finally {
                ta.recycle();
            }
        } else {
            photoCount = 1;
        }
        // The arrays always hold nine slots, which fixes the card's maximum photo count regardless
        // of the photo_count attribute.
        photoViews = new ImageView[9];
        removeButtons = new ImageButton[photoViews.length];
        photoUrls = new String[photoViews.length];
        removeButtonSize = CommonUtil.dp2pxInt(getContext(), 30);

        // When create_children_immediately is false, no child exists until setPhotoCount,
        // setRemoveable or setFactory runs onPhotoCountChanged. onMeasure reads photoViews[i] for
        // every i below photoCount, so those views must exist by then.
        if (createChildrenImmediately) {
            onPhotoCountChanged();
        }
    }

    /**
     * Picks a placeholder by how much of the screen width the view takes. With a 1080 px screen,
     * widths up to 360 px get the small drawable, up to 720 px the normal one, and wider views the
     * big one. A view that has not been laid out yet reports width 0 and gets the normal
     * placeholder.
     */
    private int getDefaultPlaceholder(ImageView photoView) {
        int placeHolderResId = R.drawable.common_placeholder;
        int width = photoView.getWidth();
        if (width > 0) {
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            if (width < screenWidth / 3 + 1) {
                placeHolderResId = R.drawable.common_placeholder_small;
            } else if (width < screenWidth * 2 / 3 + 1) {
                placeHolderResId = R.drawable.common_placeholder;
            } else {
                placeHolderResId = R.drawable.common_placeholder_big;
            }
        }
        return placeHolderResId;
    }

    /**
     * Load photo by resource id.
     *
     * This method will remove all previously loaded photos even the newly loaded
     * photos contain less photos.
     *
     * @param resIds resource id.
     */
    public void loadPhotos(int...resIds) {
        // Recording the type here lets a later remove click parse the stored strings back into
        // resource ids.
        this.lastLoadType = LoadType.Resource;

        boolean hasPhoto = resIds != null && resIds.length > 0;
        for (int i = 0; i < photoViews.length; ++i) {
            if (photoViews[i] != null) {
                // A resource id of 0 counts as no photo, so that slot is cleared like a missing
                // entry.
                if (hasPhoto && i < resIds.length && resIds[i] != 0) {
                    photoViews[i].setImageResource(resIds[i]);
                    // Stored as text so photoUrls can hold every load type; the Resource case of
                    // the remove click parses it back with Integer.parseInt.
                    photoUrls[i] = String.valueOf(resIds[i]);
                } else {
                    photoViews[i].setImageDrawable(null);
                    photoUrls[i] = null;
                }
            } else {
                // Slots with no created view still get their URL cleared, so photoUrls never keeps
                // entries from an earlier load.
                photoUrls[i] = null;
            }
        }
    }

    /**
     * Loads files when local is true and URLs otherwise, using a width-based default placeholder
     * for both the placeholder and the error image. Entries beyond the number of created views are
     * not loaded or recorded.
     */
    public void loadPhotos(boolean local, String...urls) {
        this.lastLoadType = local ? LoadType.Local : LoadType.Network;

        boolean hasPhoto = urls != null && urls.length > 0;
        for (int i = 0; i < photoViews.length; ++i) {
            if (photoViews[i] != null) {
                int placeHolderResId = getDefaultPlaceholder(photoViews[i]);
                if (hasPhoto && i < urls.length && urls[i] != null) {
                    boolean loaded = false;
                    if (factory != null) {
                        // The factory gets the first chance to load; the card's own loading runs
                        // only when no factory is set or the factory returns false.
                        loaded = factory.loadPhoto(photoViews[i],
                                local, placeHolderResId, placeHolderResId, urls[i]);
                    }
                    if (!loaded) {
                        if (local) {
                            // Local paths are wrapped in a File so ResourceUtil takes the
                            // file-loading overload.
                            ResourceUtil.loadImage(photoViews[i], new File(urls[i]),
                                    placeHolderResId, placeHolderResId, true);
                        } else {
                            ResourceUtil.loadImage(
                                    photoViews[i], urls[i], placeHolderResId, placeHolderResId);
                        }
                    }
                    // The URL is recorded whether or not loading later succeeds, so getAllUrls
                    // reports what was requested.
                    photoUrls[i] = urls[i];
                } else {
                    photoViews[i].setImageDrawable(null);
                    photoUrls[i] = null;
                }
            } else {
                photoUrls[i] = null;
            }
        }
    }

    /**
     * Same as the overload above, but with caller-chosen placeholder and error drawables instead
     * of the width-based default.
     */
    public void loadPhotos(boolean local, int placeHolderResId, int errorResId, String...urls) {
        this.lastLoadType = local ? LoadType.Local : LoadType.Network;

        boolean hasPhoto = urls != null && urls.length > 0;
        for (int i = 0; i < photoViews.length; ++i) {
            if (photoViews[i] != null) {
                if (hasPhoto && i < urls.length && urls[i] != null) {
                    boolean loaded = false;
                    if (factory != null) {
                        loaded = factory.loadPhoto(
                                photoViews[i], local, placeHolderResId, errorResId, urls[i]);
                    }
                    if (!loaded) {
                        if (local) {
                            ResourceUtil.loadImage(photoViews[i], new File(urls[i]),
                                    placeHolderResId, errorResId, true);
                        } else {
                            ResourceUtil.loadImage(photoViews[i], urls[i],
                                    placeHolderResId, errorResId);
                        }
                    }
                    photoUrls[i] = urls[i];
                } else {
                    photoViews[i].setImageDrawable(null);
                    photoUrls[i] = null;
                }
            } else {
                photoUrls[i] = null;
            }
        }
    }

    /**
     * Slots below photoCount get a photo view, created on demand, marked shown and made visible;
     * slots at or above it are hidden only if their views exist, so no views are created for
     * unused slots.
     */
    private void onPhotoCountChanged() {
        for (int i = 0; i < photoViews.length; ++i) {
            if (i < photoCount) {
                ImageView photoView = getPhotoView(i);
                ((LayoutParams)photoView.getLayoutParams()).show = true;
                photoView.setVisibility(VISIBLE);
                // Remove buttons are created only while removeable is set, and hidden while it is
                // not.
                if (removeable) {
                    ImageButton btnRemove = getRemoveButton(i);
                    ((LayoutParams)btnRemove.getLayoutParams()).show = true;
                    btnRemove.setVisibility(VISIBLE);
                } else if (removeButtons[i] != null) {
                    ((LayoutParams)removeButtons[i].getLayoutParams()).show = false;
                    removeButtons[i].setVisibility(GONE);
                }
            } else {
                ImageView photoView = photoViews[i];
                ImageButton btnRemove = removeButtons[i];
                if (photoView != null) {
                    ((LayoutParams)photoView.getLayoutParams()).show = false;
                    photoView.setVisibility(GONE);
                }
                if (btnRemove != null) {
                    ((LayoutParams)btnRemove.getLayoutParams()).show = false;
                    btnRemove.setVisibility(GONE);
                }
            }
        }
        // Only redraws; the children's new rectangles come from the next measure pass.
        invalidate();
    }

    /**
     * Creates the slot's view on first use. addView gives a view without layout params the card's
     * LayoutParams from generateDefaultLayoutParams, which every later cast relies on. Listeners
     * set before creation are attached here; setters called later rewire existing views
     * themselves.
     */
    private ImageView getPhotoView(final int index) {
        ImageView photoView = photoViews[index];
        if (photoView == null) {
            photoView = photoViews[index] = createPhotoView(getContext());
            addView(photoView);
            if (onPhotoClickListener != null) {
                photoView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads photoViews[index] at click time rather than the captured view, so
                        // the callback gets whatever view now fills the slot.
                        onPhotoClickListener.onPhotoClick(photoViews[index], getAllUrls(), index);
                    }
                });
            }
            if (onPhotoLongClickListener != null) {
                photoView.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return onPhotoLongClickListener.onPhotoLongClick(
                                photoViews[index], getAllUrls(), index);
                    }
                });
            }
        }
        return photoView;
    }

    private ImageView createPhotoView(Context context) {
        ImageView photoView = null;
        if (factory != null) {
            photoView = factory.createPhotoView(context);
        }
        if (photoView == null) {
            photoView = createDefaultPhotoView(context);
        }
        return photoView;
    }

    /**
     * Subclasses can override this to change the fallback view used when there is no factory or it
     * returns null.
     */
    protected ImageView createDefaultPhotoView(Context context) {
        ImageView photoView = new ImageView(context);
        photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return photoView;
    }

    /**
     * Creates the slot's remove button on first use and adds it as a child; buttons are never
     * removed, so a button made once is reused after removeable is toggled off and on.
     */
    private ImageButton getRemoveButton(final int index) {
        ImageButton btnRemove = removeButtons[index];
        if (btnRemove == null) {
            btnRemove = removeButtons[index] = createRemoveButton(getContext());
            addView(btnRemove);
            btnRemove.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Before any load there are no recorded URLs to compact, and with no photos
                    // shown there is nothing to remove.
                    if (lastLoadType == null || photoCount <= 0) {
                        return;
                    }

                    // Clearing the slot and then collecting the non-null entries shifts later
                    // photos forward. For URLs [a, b, c], removing index 1 leaves [a, c],
                    // photoCount becomes 2, and the reload puts a in slot 0 and c in slot 1 and
                    // clears slot 2.
                    photoUrls[index] = null;

                    // rearrange photo urls
                    List<String> urlList = new ArrayList<String>();
                    for (String url : photoUrls) {
                        if (url != null) {
                            urlList.add(url);
                        }
                    }
                    int newPhotoCount = urlList.size();
                    String[] newUrls = new String[newPhotoCount];
                    urlList.toArray(newUrls);

                    // The count is changed and the visibility updated before reloading, so the
                    // reload writes only into slots that are shown.
                    photoCount = newPhotoCount;
                    onPhotoCountChanged();
                    switch (lastLoadType) {
                        case Resource:
                            int[] resIds  = new int[newPhotoCount];
                            int i = 0;
                            for (String url : newUrls) {
                                resIds[i++] = Integer.parseInt(url);
                            }
                            loadPhotos(resIds);
                            break;
                        case Local:
                            loadPhotos(true, newUrls);
                            break;
                        case Network:
                            loadPhotos(false, newUrls);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
        return btnRemove;
    }

    /**
     * setPadding takes left, top, right and bottom, so the larger value goes on the left and
     * bottom and the icon sits toward the top-right corner, which onLayout aligns with the photo's
     * corner.
     */
    protected ImageButton createRemoveButton(Context context) {
        ImageButton btnRemove = new TouchableImageButton(context);
        int top = CommonUtil.dp2pxInt(context, 3);
        int right = CommonUtil.dp2pxInt(context, 9);
        btnRemove.setPadding(right, top, top, right);
        btnRemove.setImageResource(R.drawable.ic_img_delete);
        btnRemove.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        CompatibilityUtil.setViewBackgroundDrawable(btnRemove, null);
        return btnRemove;
    }

    /**
     * Takes the width from the spec whatever its mode, computes each shown photo's rectangle into
     * its LayoutParams for the current photoCount, and sums the rows plus vertical padding into
     * the height. Remove buttons get no rectangle here; onLayout derives theirs from the photos.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int contentWidth = width - paddingLeft - getPaddingRight();
        int height = paddingTop + getPaddingBottom();

        switch (photoCount) {
        case 1:
        case 2:
        {
            // One or two photos are stacked full width. With content width 1000, spacing 10 and
            // two photos, each is 750 tall, the second starts 760 below the top padding, and the
            // content height is 1510.
            int photoHeight = (int)(contentWidth * MAX_PHOTO_RATIO);
            height += photoCount * photoHeight + (photoCount - 1) * spacing;

            for (int i = 0; i < photoCount; ++i) {
                LayoutParams layoutParams = (LayoutParams)(photoViews[i].getLayoutParams());
                layoutParams.x = paddingLeft;
                layoutParams.y = i * (photoHeight + spacing) + paddingTop;
                layoutParams.width = contentWidth;
                layoutParams.height = photoHeight;
            }
            break;
        }
        case 3:
        case 4:
        {
            // One full-width photo on top, then the other photos share a row of squares. For
            // content width 1000, spacing 10 and four photos, the small size is round(980 / 3) =
            // 327, and the last photo starts at 674 and takes the remaining 326 so the row ends
            // exactly at the right edge.
            int bigPhotoHeight = (int)(contentWidth * MAX_PHOTO_RATIO);
            int smallPhotoSize = Math.round((contentWidth - spacing * (photoCount - 2))
                    / (photoCount - 1.0f));

            height += spacing + bigPhotoHeight + smallPhotoSize;

            LayoutParams layoutParams = (LayoutParams)(photoViews[0].getLayoutParams());
            layoutParams.x = paddingLeft;
            layoutParams.y = paddingTop;
            layoutParams.width = contentWidth;
            layoutParams.height = bigPhotoHeight;

            for (int i = 1; i < photoCount; ++i) {
                LayoutParams lp = (LayoutParams)(photoViews[i].getLayoutParams());
                if (i == photoCount - 1) {
                    lp.x = paddingLeft + (smallPhotoSize + spacing) * (photoCount - 2);
                    lp.width = paddingLeft + contentWidth - lp.x;
                } else {
                    lp.x = paddingLeft + (smallPhotoSize + spacing) * (i - 1);
                    lp.width = smallPhotoSize;
                }
                lp.y = paddingTop + bigPhotoHeight + spacing;
                lp.height = smallPhotoSize;
            }
            break;
        }
        case 5:
        case 6:
        {
            // One big square at the top left and two small ones stacked to its right, then a
            // bottom row. With content width 1000 and spacing 10, small is 327 and big is 663; the
            // right column starts at 673, and the second right-hand photo takes the remaining 326
            // of height so both end with the big square.
            int smallPhotoSize = Math.round((contentWidth - spacing * 2) / 3.0f);
            int bigPhotoSize = contentWidth - smallPhotoSize - spacing;
            // Five photos put two halves in the bottom row (495 each for width 1000), while six
            // use three thirds sized to line up with the big square and the right column.
            int middlePhotoSize = photoCount == 5 ?
                    Math.round((contentWidth - spacing) / 2.0f) : smallPhotoSize;

            height += spacing + bigPhotoSize + middlePhotoSize;

            LayoutParams layoutParams = (LayoutParams)(photoViews[0].getLayoutParams());
            layoutParams.x = paddingLeft;
            layoutParams.y = paddingTop;
            layoutParams.height = layoutParams.width = bigPhotoSize;

            for (int i = 1; i <= 2; i++) {
                LayoutParams lp = (LayoutParams)(photoViews[i].getLayoutParams());
                lp.x = paddingLeft + bigPhotoSize + spacing;
                lp.y = i == 1 ? paddingTop : paddingTop + smallPhotoSize + spacing;
                lp.width = paddingLeft + contentWidth - lp.x;
                lp.height = i == 1 ?
                        smallPhotoSize : paddingTop + bigPhotoSize - lp.y;
            }

            for (int i = 3; i < photoCount; ++i) {
                LayoutParams lp = (LayoutParams)(photoViews[i].getLayoutParams());
                switch (i) {
                    case 3:
                        lp.x = paddingLeft;
                        lp.width = middlePhotoSize;
                        break;
                    case 4:
                        lp.x = paddingLeft + middlePhotoSize + spacing;
                        // With five photos the second bottom photo runs to the right edge; with
                        // six it stops at the big square's right edge so the third one lines up
                        // under the right column.
                        lp.width = paddingLeft +
                                (photoCount == 5 ? contentWidth : bigPhotoSize) - lp.x;
                        break;
                    case 5:
                        lp.x = paddingLeft + bigPhotoSize + spacing;
                        lp.width = paddingLeft + contentWidth - lp.x;
                        break;
                }

                lp.y = paddingTop + bigPhotoSize + spacing;
                lp.height = middlePhotoSize;
            }
            break;
        }
        case 7:
        case 9:
        {
            // Seven photos give rows of three and nine give rows of four below one full-width
            // photo. Integer division can leave a few pixels unused, and deltaWidth counts them so
            // that many leading columns are one pixel wider. For width 1000, spacing 10 and nine
            // photos, widths are 243, 243, 242 and 242.
            int rowPhotoCount = (photoCount - 1) / 2;
            int bigPhotoHeight = (int)(contentWidth * MAX_PHOTO_RATIO);

            int smallPhotoWidth = (contentWidth - spacing * (rowPhotoCount - 1)) / rowPhotoCount;
            int smallPhotoHeight = Math.round((float)(contentWidth - spacing * (rowPhotoCount - 1))
                    / rowPhotoCount);
            int deltaWidth = contentWidth - spacing * (rowPhotoCount - 1)
                    - smallPhotoWidth * rowPhotoCount;

            height += (spacing + smallPhotoHeight) * 2 + bigPhotoHeight;

            LayoutParams layoutParams = (LayoutParams)(photoViews[0].getLayoutParams());
            layoutParams.x = paddingLeft;
            layoutParams.y = paddingTop;
            layoutParams.width = contentWidth;
            layoutParams.height = bigPhotoHeight;

            for (int row = 0; row < 2; row++) {
                int left = paddingLeft;
                int top = paddingTop + bigPhotoHeight + spacing
                        + (spacing + smallPhotoHeight) * row;
                for (int column = 0; column < rowPhotoCount; column++) {
                    // Slot 0 is the top photo, so the first row holds slots 1 to rowPhotoCount and
                    // the second row the next rowPhotoCount slots.
                    int index = rowPhotoCount * row + (column + 1);
                    LayoutParams lp = (LayoutParams)(photoViews[index].getLayoutParams());
                    lp.x = left;
                    lp.y = top;
                    lp.width = column < deltaWidth ? smallPhotoWidth + 1 : smallPhotoWidth;
                    lp.height = smallPhotoHeight;
                    left += lp.width + spacing;
                }
            }
            break;
        }
        case 8:
        {
            int rowPhotoCount = 3;
            // Eight photos use two half-width squares on top, 495 each for content width 1000 and
            // spacing 10, with the second taking the rest of the width, then two rows of three
            // below them.
            int bigPhotoSize = Math.round((contentWidth - spacing) / 2.0f);
            int smallPhotoWidth = (contentWidth - spacing * (rowPhotoCount - 1)) / rowPhotoCount;
            int smallPhotoHeight = Math.round((float)(contentWidth - spacing * (rowPhotoCount - 1))
                    / 3);
            int deltaWidth = contentWidth - spacing * (rowPhotoCount - 1)
                    - smallPhotoWidth * rowPhotoCount;

            height += (spacing + smallPhotoHeight) * 2 + bigPhotoSize;

            for (int i = 0; i < 2; ++i) {
                LayoutParams layoutParams = (LayoutParams)(photoViews[i].getLayoutParams());
                layoutParams.x = i == 0 ? paddingLeft : paddingLeft + bigPhotoSize + spacing;
                layoutParams.y = paddingTop;
                layoutParams.height = bigPhotoSize;
                layoutParams.width = i == 0 ? bigPhotoSize : paddingLeft + contentWidth - layoutParams.x;
            }

            for (int row = 0; row < 2; row++) {
                int left = paddingLeft;
                int top = paddingTop + bigPhotoSize + spacing
                        + (spacing + smallPhotoHeight) * row;
                for (int column = 0; column < 3; column++) {
                    // Slots 0 and 1 are the top squares, so the grid rows hold slots 2 to 4 and 5
                    // to 7.
                    int index = row * 3 + (column + 2);
                    LayoutParams lp = (LayoutParams)(photoViews[index].getLayoutParams());
                    lp.x = left;
                    lp.y = top;
                    lp.width = column < deltaWidth ? smallPhotoWidth + 1 : smallPhotoWidth;
                    lp.height = smallPhotoHeight;
                    left += lp.width + spacing;
                }
            }
            break;
        }
        }

        // resolveSize keeps the computed size within what the parent's spec allows.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    /**
     * Ignores the passed bounds and places each shown child at the rectangle stored by onMeasure.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (ImageView image : photoViews) {
            if (image != null) {
                LayoutParams layoutParams = (LayoutParams)image.getLayoutParams();
                if (layoutParams.show) {
                    image.layout(layoutParams.x,
                            layoutParams.y,
                            layoutParams.x + layoutParams.width,
                            layoutParams.y + layoutParams.height);
                }
            }
        }
        int count = removeButtons.length;
        for (int i = 0; i < count; ++i) {
            ImageButton btnRemove = removeButtons[i];
            ImageView image = photoViews[i];
            if (btnRemove != null && image != null) {
                LayoutParams layoutParams = (LayoutParams) btnRemove.getLayoutParams();
                if (layoutParams.show) {
                    // Each remove button is a removeButtonSize square at its photo's top-right
                    // corner, using the photo's position just laid out above.
                    btnRemove.layout(image.getRight() - removeButtonSize,
                            image.getTop(),
                            image.getRight(),
                            image.getTop() + removeButtonSize);
                    // Photo views created after a button, for example by setFactory, come later in
                    // the child order and would be drawn over it; bringing the button to the front
                    // keeps it visible.
                    btnRemove.bringToFront();
                }
            }
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    /**
     * Returns null when no photos are shown, or when one is shown with no recorded source;
     * otherwise it copies the first photoCount entries, which may still contain nulls for slots
     * that were never loaded.
     */
    public String[] getAllUrls() {
        String[] urls = null;
        int count = getPhotoCount();
        if (count != 0 && (count != 1 || photoUrls[0] != null)) {
            urls = new String[count];
            System.arraycopy(photoUrls, 0, urls, 0, count);
        }
        return urls;
    }

    public int getSpacing() {
        return spacing;
    }

    /**
     * Applies at the next measure pass.
     */
    public void setSpacing(final int spacing) {
        this.spacing = spacing;
        invalidate();
    }

    public int getPhotoCount() {
        return photoCount;
    }

    /**
     * Accepts 1 to 9 only; larger counts create the missing views through onPhotoCountChanged.
     */
    public void setPhotoCount(final int photoCount) {
        if (photoCount < 1 || photoCount > photoViews.length) {
            throw new IllegalArgumentException(
                    "photoCount must be between 1 to " + photoViews.length + ".");
        }
        this.photoCount = photoCount;
        onPhotoCountChanged();
    }

    public boolean isRemoveable() {
        return removeable;
    }

    /**
     * Rerunning onPhotoCountChanged creates or hides the buttons for the shown slots.
     */
    public void setRemoveable(boolean removeable) {
        this.removeable = removeable;
        onPhotoCountChanged();
    }

    public PhotoCardFactory getFactory() {
        return factory;
    }

    /**
     * The new views start empty, while photoUrls keeps its entries, so getAllUrls still reports
     * the old sources until the next loadPhotos. Remove buttons are kept as they are.
     */
    public void setFactory(PhotoCardFactory factory) {
        this.factory = factory;
        // Removing and clearing the old views makes onPhotoCountChanged create fresh views through
        // the new factory.
        for (ImageView photoView : photoViews) {
            if (photoView != null) {
                removeView(photoView);
            }
        }
        Arrays.fill(photoViews, null);
        onPhotoCountChanged();
    }

    public OnPhotoClickListener getOnPhotoClickListener() {
        return onPhotoClickListener;
    }

    /**
     * Rewires every existing photo view; views created later pick up the listener in getPhotoView.
     * Passing null removes the click handling from all of them.
     */
    public void setOnPhotoClickListener(final OnPhotoClickListener onPhotoClickListener) {
        this.onPhotoClickListener = onPhotoClickListener;
        for (int i = 0; i < photoViews.length; ++i) {
            ImageView photoView = photoViews[i];
            if (photoView != null) {
                if (onPhotoClickListener == null) {
                    photoView.setOnClickListener(null);
                } else {
                    final int index = i;
                    photoView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onPhotoClickListener.onPhotoClick(
                                    photoViews[index], getAllUrls(), index);
                        }
                    });
                }
            }
        }
    }

    public OnPhotoLongClickListener getOnPhotoLongClickListener() {
        return onPhotoLongClickListener;
    }

    /**
     * Works like setOnPhotoClickListener; the listener's return value tells the framework whether
     * the long click was consumed.
     */
    public void setOnPhotoLongClickListener(
            final OnPhotoLongClickListener onPhotoLongClickListener) {
        this.onPhotoLongClickListener = onPhotoLongClickListener;
        for (int i = 0; i < photoViews.length; ++i) {
            ImageView photoView = photoViews[i];
            if (photoView != null) {
                if (onPhotoLongClickListener == null) {
                    photoView.setOnLongClickListener(null);
                } else {
                    final int index = i;
                    photoView.setOnLongClickListener(new OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            return onPhotoLongClickListener.onPhotoLongClick(
                                    photoViews[index], getAllUrls(), index);
                        }
                    });
                }
            }
        }
    }
}
