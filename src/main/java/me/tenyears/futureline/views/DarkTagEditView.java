/*
 * Variant of TagEditView that fills the inherited tag fields from an array and restyles a field
 * whenever its status changes, with its own background and text colour for each status.
 */
package me.tenyears.futureline.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import me.tenyears.common.utils.CompatibilityUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.futureline.R;

public class DarkTagEditView extends TagEditView {

	public DarkTagEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
     * 写入初始的标签，使标签显示
     * @param rawTags String[] 标签数组
     */
    public void initTags(String[] rawTags) {
        // A null or empty array leaves every field as it is.
        if (rawTags == null || rawTags.length <= 0) {
            return;
        }

        // Only as many fields as exist are filled: with tagCount 3 and five tags, tags 0 to 2 are
        // shown and the rest are dropped. Fields past the end of the array keep their current
        // state.
        int total = Math.min(tagCount, rawTags.length);
        for (int i = 0; i < total; i++) {
            EditText tagTextView = textViews[i];
            tagTextView.setText(rawTags[i]);
            tagTextView.setVisibility(View.VISIBLE);
            setTextStatus(tagTextView, TextStatus.Finished);
        }
    }
    
	/**
     * 设置文本框状态
     * @param editText 当前文本框
     * @param textStatus 设置状态
     */
	@Override
    protected void setTextStatus(final EditText editText, final TextStatus textStatus) {
        // The status is stored as the view's tag, so it can be read back later with getTag. A
        // status other than the three below only updates this tag.
        editText.setTag(textStatus);
        if (textStatus == TextStatus.Editing) {
            CompatibilityUtil.setViewBackgroundDrawable(editText, ResourceUtil.getDrawable(getContext(), R.drawable.tag_input_bg_dark));
            editText.setTextColor(ResourceUtil.getColor(getContext(), R.color.main_green));
            // Editing and Finished clear compound drawables, which removes the removeMark icon a
            // previously selected field may still show.
            editText.setCompoundDrawables(null, null, null, null);
            editText.setCursorVisible(true);
        } else if (textStatus == TextStatus.Finished){
            CompatibilityUtil.setViewBackgroundDrawable(editText, ResourceUtil.getDrawable(getContext(), R.drawable.feed_content_tag_bg_dark));
            editText.setTextColor(ResourceUtil.getColor(getContext(), R.color.main_green));
            editText.setCompoundDrawables(null, null, null, null);
            editText.setCursorVisible(false);
        } else if (textStatus == TextStatus.Selected) {
            CompatibilityUtil.setViewBackgroundDrawable(editText, ResourceUtil.getDrawable(getContext(), R.drawable.tag_selected_bg));
            editText.setTextColor(ResourceUtil.getColor(getContext(), R.color.white));
            // Only a selected tag shows removeMark at its right edge, with white text on the
            // selected background.
            editText.setCompoundDrawables(null, null, removeMark, null);
            editText.setCursorVisible(false);
        }
    }
}
