/*
 * Lists dreams for the user to pick from, each row showing a status icon and the title, with a
 * fixed row height. Rows are reused through a tagged holder. A tap on a row hands that dream to
 * the OnDreamChosenListener given to the constructor, when one was given.
 */
package me.tenyears.futureline.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import me.tenyears.common.utils.CommonUtil;
import me.tenyears.futureline.R;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.consts.TenYearsConst;

public class DreamChooserAdapter extends BaseAdapter {
    private Activity activity;
    private List<Dream> dreamList;
    private OnDreamChosenListener onDreamChosenListener;

    public DreamChooserAdapter(Activity activity, List<Dream> dreamList, OnDreamChosenListener onDreamChosenListener) {
        this.activity = activity;
        this.dreamList = dreamList;
        this.onDreamChosenListener = onDreamChosenListener;
    }

    @Override
    public int getCount() {
        return dreamList.size();
    }

    @Override
    public Object getItem(int position) {
        return dreamList.get(position);
    }

    /**
     * The id is the position, so it is not stable across list changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.dream_choose_item, viewGroup, false);
            viewHolder.imgDream = (ImageView) convertView.findViewById(R.id.imgDream);
            viewHolder.txtDreamName = (TextView) convertView.findViewById(R.id.txtDreamName);
            // The height is fixed at 44.5 dp, converted to pixels for the current display, and the
            // width matches the list. This is set only when a row is first inflated; recycled rows
            // keep it.
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, CommonUtil.dp2pxInt(activity, 44.5F)));
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Dream dream = (Dream) getItem(i);
        viewHolder.refreshUI(dream, convertView);

        return convertView;
    }

    public static interface OnDreamChosenListener {
        void onDreamChosen(Dream dream);
    }

    private class ViewHolder {
        private ImageView imgDream;

        private TextView txtDreamName;

        /**
         * The click handler is replaced on each bind so that a reused row reports its current
         * dream. With no listener the handler is cleared.
         */
        private void refreshUI(final Dream dream, View convertView) {
            if (onDreamChosenListener != null) {
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onDreamChosenListener.onDreamChosen(dream);
                    }
                });
            } else {
                convertView.setOnClickListener(null);
            }
            txtDreamName.setText(dream.getTitle());
            // The icon comes from the FutureResult that matches the dream's status.
            imgDream.setImageResource(TenYearsConst.FutureResult.getResultByStatus(dream.getStatus()).getIcon());
        }
    }
}
