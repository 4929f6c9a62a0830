/*
 * Adapts a list of dreams for a ListView. getView inflates simple_dream_item only for a fresh row
 * and caches its six child views in a ViewHolder kept as the view's tag. It then has refreshUI
 * fill those views from the dream at that position. The adapter reads the list it was given
 * directly, so changes to that list appear only after notifyDataSetChanged.
 */
package me.tenyears.futureline.adapters;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.CompatibilityUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.futureline.R;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.utils.TenYearsUtil;

/**
 * Plain dream rows: cover, title, time span, status, summary and owner. Taps are handled by the
 * list's item click listener.
 */
public class SimpleDreamAdapter extends BaseAdapter {

	private Activity activity;
	private List<Dream> dreamList;

	/**
	 * The list is kept by reference, not copied; a null list makes getCount throw.
	 */
	public SimpleDreamAdapter(Activity activity, List<Dream> dreamList) {
		this.activity = activity;
		this.dreamList = dreamList;
	}

	@Override
	public int getCount() {
		return dreamList.size();
	}

	@Override
	public Object getItem(int position) {
		return dreamList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id, so an id follows the slot, not the dream, when the
		// list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a fresh row pays for inflation and findViewById; a recycled convertView already
		// carries its holder in its tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.simple_dream_item, parent, false);
			holder = new ViewHolder();
			holder.imgDream = (ImageView) convertView.findViewById(R.id.imgDream);
			holder.dreamTitle = (TextView) convertView.findViewById(R.id.dreamTitle);
			holder.dreamTime = (TextView) convertView.findViewById(R.id.dreamTime);
			holder.dreamStatus = (TextView) convertView.findViewById(R.id.dreamStatus);
			holder.dreamSummary = (TextView) convertView.findViewById(R.id.dreamSummary);
			holder.txtUserName = (TextView) convertView.findViewById(R.id.txtUserName);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Every view is rewritten on each bind, because a recycled row still shows the previous
		// dream's content.
		holder.refreshUI(dreamList.get(position));
		return convertView;
	}

	private class ViewHolder {
		private ImageView imgDream;
		private TextView dreamTitle, dreamTime, dreamStatus, dreamSummary, txtUserName;

		private void refreshUI(Dream dream) {
			String summary = dream.getText();
			// A blank summary hides its line.
			if (summary == null || summary.trim().isEmpty()) {
				dreamSummary.setVisibility(View.GONE);
			} else {
				// Visibility is reset here because a recycled row may have hidden the summary for
				// an earlier dream.
				dreamSummary.setVisibility(View.VISIBLE);
				dreamSummary.setText(summary.trim());
			}
			ResourceUtil.loadImage(imgDream, dream.getImage(), 0, 0);
			dreamTitle.setText(dream.getTitle());
			dreamTime.setText(TenYearsUtil.getDreamTimeInterval(activity, dream));
			dreamStatus.setText(TenYearsUtil.getFutureStatusInfo(activity, dream.getStatus(), true));

			// Rounded status background in the colour of the result.
			int color = TenYearsConst.FutureResult.getResultByStatus(dream.getStatus()).getColor();
			// Ten dp in pixels, for example 20 at a density of 2. RoundRectShape takes eight
			// values, an x and a y radius for each of the four corners.
			float radius = CommonUtil.dp2pxInt(activity, 10);
			float[] radii = new float[] { radius, radius, radius, radius, radius, radius, radius, radius };
			// A new drawable is built on every bind, since its colour depends on each dream's
			// status.
			ShapeDrawable statusBg = new ShapeDrawable(new RoundRectShape(radii, null, null));
			statusBg.getPaint().setColor(color);
			CompatibilityUtil.setViewBackgroundDrawable(dreamStatus, statusBg);

			User user = dream.getUser();
			// A dream without a user clears the name, so a recycled row does not keep the previous
			// owner's name.
			txtUserName.setText(user != null ? user.getUsername() : null);
		}
	}
}
