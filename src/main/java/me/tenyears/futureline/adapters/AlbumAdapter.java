/*
 * Feeds a GridView of square album thumbnails, each with a checkbox overlay, and keeps exactly one
 * item selected at a time. Checking a cell clears the old item's flag, records the new position in
 * checkedPosition, loads that item's image into the separate preview ImageView and then re-syncs
 * the visible checkboxes from the AlbumItem flags. The grid reference is captured the first time
 * getView inflates a cell, so resetCheckedStatus relies on getView having run before any checkbox
 * can change. Cell size is derived from the screen width and the grid's column count.
 */
package me.tenyears.futureline.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.futureline.R;

public class AlbumAdapter extends BaseAdapter {

    protected Context context;
    private List<AlbumItem> albumItemList;
    protected ImageView previewView;
    private GridView gridView;
    /**
     * Index into albumItemList of the selected item, or -1 when nothing is selected; the checkbox
     * listener compares against it to decide whether a change is a new selection.
     */
    private int checkedPosition;
    /**
     * Chooses between the two loading modes in switchPreview.
     */
    private boolean fit;

    public AlbumAdapter(ImageView previewView,
                        List<AlbumItem> albumItemList,
                        boolean fit,
                        boolean fillOnInit) {
        this.previewView = previewView;
        this.albumItemList = albumItemList;
        this.fit = fit;
        if (fillOnInit && !albumItemList.isEmpty()) {
            // checkedPosition keeps its int default of 0 here, so position 0 is treated as the
            // selected item by the listener even though its checked flag is not set.
            switchPreview(albumItemList.get(0));
        } else {
            // -1 tells the listener there is no previous item to clear.
            checkedPosition = -1;
        }
    }

    public AlbumAdapter(ImageView previewView, List<AlbumItem> albumItemList) {
        this(previewView, albumItemList, false, true);
    }

    @Override
    public int getCount() {
        return albumItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return albumItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (context == null) {
            context = parent.getContext();
        }

        final AlbumItem item = albumItemList.get(position);
        ViewHolder holder;

        if (convertView == null) {
            Activity activity = (Activity) parent.getContext();
            // The parent must be a GridView; the reference is stored so resetCheckedStatus can
            // reach the on-screen children.
            gridView = (GridView) parent;
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.album_item, null);
            holder = new ViewHolder();
            int numcolumns = gridView.getNumColumns();
            int ratio = CommonUtil.dp2pxInt(activity, 1.5f);
            // Fits numcolumns cells plus (numcolumns - 1) gaps of ratio px into the screen width,
            // e.g. a 1080px screen, 3 columns and a 4px ratio give (1080 - 8) / 3 = 357px square
            // cells.
            int sizeOfItem = (CommonUtil.getScreenWidth(activity)
                    - ((numcolumns - 1) * ratio)) / numcolumns;
            holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
            holder.overlayView = (CheckBox) convertView.findViewById(R.id.overlayView);
            convertView.setLayoutParams(new AbsListView.LayoutParams(sizeOfItem, sizeOfItem));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A recycled view still holds a listener bound to its old position; removing it first
        // stops setChecked below from firing that stale listener.
        holder.overlayView.setOnCheckedChangeListener(null);

        holder.overlayView.setChecked(item.isChecked());
        holder.overlayView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // single selection: the checked item cannot be unchecked directly
                if (isChecked && position != checkedPosition) {
                    if (checkedPosition >= 0) {
                        albumItemList.get(checkedPosition).setChecked(false);
                    }
                    albumItemList.get(position).setChecked(true);
                    checkedPosition = position;
                    switchPreview(item);
                    // The model flags were changed directly, so this pushes them to the visible
                    // boxes, which unchecks the previously selected cell on screen.
                    resetCheckedStatus();

                } else if (!isChecked && position == checkedPosition) {
                    resetCheckedStatus();
                }
            }

        });

        ResourceUtil.loadImage(holder.imageView, new File(item.getPath()), 0, 0, true);

        return convertView;
    }

    private void resetCheckedStatus() {
        int firstVisiblePosition = gridView.getFirstVisiblePosition();
        int lastVisiblePosition = gridView.getLastVisiblePosition();
        // i walks adapter positions while index walks GridView children, since child 0 is the
        // first visible position.
        for (int i = firstVisiblePosition, index = 0; i <= lastVisiblePosition; ++i, ++index) {
            View view = gridView.getChildAt(index);
            Object tag = view.getTag();
            if (tag != null && tag instanceof ViewHolder) {
                ViewHolder holder = (ViewHolder) tag;
                holder.overlayView.setChecked(albumItemList.get(i).isChecked());
            }
        }
    }

    protected void switchPreview(AlbumItem item) {
        if (fit) {
            ResourceUtil.loadImage(previewView, new File(item.getPath()), 0, 0, true);
        } else {
            // The preview is loaded as a square no wider than the view and capped at 720px; before
            // layout getWidth returns 0, giving a size of 0.
            int size = Math.min(previewView.getWidth(), 720);
            ResourceUtil.loadImage(previewView, new File(item.getPath()), size, size, false, true);
        }
    }

    private class ViewHolder {
        private ImageView imageView;
        private CheckBox overlayView;
    }

    public static class AlbumItem implements Serializable {

        private static final long serialVersionUID = 2976216004674308899L;

        private String path;
        private boolean checked;

        public AlbumItem(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

    }

}
