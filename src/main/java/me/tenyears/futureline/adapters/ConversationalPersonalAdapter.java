package me.tenyears.futureline.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import me.tenyears.common.utils.CommonUtil;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.views.TimelineItem;

public class ConversationalPersonalAdapter extends PersonalAdapter {

    public ConversationalPersonalAdapter(Activity context, List<Dream> objects) {
        super(context, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        View resultView = super.getView(position, convertView, container);
        int padding = CommonUtil.dp2pxInt(activity, 10);
        // Example: position 0 gives a 0dp top gap and position 3 gives 20dp, so the list starts
        // flush with its top.
        int topPadding = CommonUtil.dp2pxInt(activity, position == 0 ? 0 : 20);
        resultView.setPadding(padding, topPadding, padding, 0);
        if (resultView instanceof TimelineItem) {
            ((TimelineItem) resultView).setFirstTop(CommonUtil.dp2pxInt(activity, 15));
        }
        return resultView;
    }
}
