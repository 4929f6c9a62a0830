/*
 * Lets the user set the checked avatar part's color with a free ColorPickerView instead of fixed
 * shades. Like the chooser, it keeps the views passed to newInstance. On creation it seeds the
 * picker with the checked button's current drawable color. Each picker change writes the color to
 * that button, and for index 0 or 1 also to the name text or the header image, with the adapter's
 * image path set to null.
 */
package me.tenyears.futureline.fragments;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.views.ColorPickerView;
import me.tenyears.futureline.AvatarEditActivity;
import me.tenyears.futureline.R;
import me.tenyears.futureline.adapters.AvatarEditAlbumAdapter;
import me.tenyears.futureline.views.AvatarRadioButton;

public class ColorPickerFragment extends Fragment implements ColorPickerView.OnColorChangedListener {
	/** avatar edit color group */
	private RadioGroup buttonGroup;
	/** user name text view */
	private TextView nameInputView;
	/** user header */
	private ImageView userHeaderView;
	/** album adapter */
	private AvatarEditAlbumAdapter albumAdapter;
	
	private ColorPickerView colorPickerView;
	/**
	 * Cached checked index of buttonGroup, set by the posted runnable and read again on each color
	 * change, so switching buttons between changes is followed.
	 */
	private int radioGroupCheckedIndex;
	
	public static ColorPickerFragment newInstance(AvatarEditAlbumAdapter albumAdapter, TextView nameInputView, ImageView userHeaderView, RadioGroup buttonGroup) {
		return new ColorPickerFragment(albumAdapter, nameInputView, userHeaderView, buttonGroup);
	}
	
	private ColorPickerFragment(AvatarEditAlbumAdapter albumAdapter, TextView nameInputView, ImageView userHeaderView, RadioGroup buttonGroup) {
		this.albumAdapter = albumAdapter;
		this.nameInputView = nameInputView;
		this.userHeaderView = userHeaderView;
		this.buttonGroup = buttonGroup;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_avatar_edit_color_picker, container, false);
		
		colorPickerView = (ColorPickerView) view.findViewById(R.id.color_picker_view);
		colorPickerView.setOnColorChangedListener(this);
		
		// Posted so it runs on a later pass of the UI thread. The picker starts at the checked
		// button's current color, and the checked index is also refreshed on each color change.
		buttonGroup.post(new Runnable() {			
			@Override
			public void run() {
				radioGroupCheckedIndex = CommonUtil.getRadioGroupCheckedIndex(buttonGroup);
				colorPickerView.setColor(((AvatarRadioButton) buttonGroup.getChildAt(radioGroupCheckedIndex)).getDrawableColor());
			}
		});
		
		return view;
	}
	
	/**
	 * Acts only when the host is AvatarEditActivity, and always passes false.
	 */
	private void resetAvatarText() {
		Activity activity = getActivity();
		if (activity instanceof AvatarEditActivity) {
			((AvatarEditActivity) activity).resetAvatarText(false);
		}
	}

	@Override
	public void onColorChanged(int color) {
		// Reads the index of the button that is checked now.
		radioGroupCheckedIndex = CommonUtil.getRadioGroupCheckedIndex(buttonGroup);
		// Runs before the new color is written, the same order the chooser uses on a shade click.
		resetAvatarText();
		
		((AvatarRadioButton) buttonGroup.getChildAt(radioGroupCheckedIndex)).setDrawableColor(color);
		// Index 0 also recolors the name text, index 1 the header image; other indexes only
		// recolor the button.
		if (radioGroupCheckedIndex == 0) {
			nameInputView.setTextColor(color);
		} else if (radioGroupCheckedIndex == 1) {
			userHeaderView.setImageDrawable(new ColorDrawable(color));
			albumAdapter.setImagePath(null);
		}		
	}
}
