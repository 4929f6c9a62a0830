/*
 * Lets the user pick a color for whichever avatar part is checked in the shared buttonGroup. A row
 * of six main colors each selects a palette of nine shades, and the palette is shown in a
 * three-by-three grid of selector views. The fragment keeps the views handed to newInstance and
 * writes chosen colors straight into them. Checking a main color refills the grid from colorArray
 * and drops any shade selection. Clicking a shade marks it selected and sends its color to the
 * checked avatar button, and for index 0 or 1 also to the name text or the header image.
 * onCreateView must run before either listener fires, because it builds colorArray and finds
 * subColorParent.
 */
package me.tenyears.futureline.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import me.tenyears.common.utils.CommonUtil;
import me.tenyears.futureline.AvatarEditActivity;
import me.tenyears.futureline.R;
import me.tenyears.futureline.adapters.AvatarEditAlbumAdapter;
import me.tenyears.futureline.views.AvatarRadioButton;
import me.tenyears.futureline.views.ColorRadioButton;
import me.tenyears.futureline.views.ColorSelectorView;

public class ColorChooserFragment extends Fragment implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
	/**
	 * Main colors, same color count with radio buttons
	 */
	private static final int[] MAIN_COLORS = new int[] {0xff0f1815, 0xffd85e46, 0xfff2993d, 0xff5bbd8c, 0xff529fcd, 0xffa780c1};
	
	/** avatar edit color group */
	private RadioGroup buttonGroup;
	/** user name text view */
	private TextView nameInputView;
	/** user header */
	private ImageView userHeaderView;
	/** album adapter */
	private AvatarEditAlbumAdapter albumAdapter;
	/** sub colors array map */
	private SparseArray<int[]> colorArray;
	/** sub colors parent view */
	private ViewGroup subColorParent;
	/** current select color view */
	private ColorSelectorView currentSelectorView;
	
	/**
	 * Only stores the passed references, so later color changes land directly in views owned by
	 * the caller.
	 */
	public static ColorChooserFragment newInstance(AvatarEditAlbumAdapter albumAdapter, TextView nameInputView, ImageView userHeaderView, RadioGroup buttonGroup) {
		return new ColorChooserFragment(albumAdapter, nameInputView, userHeaderView, buttonGroup);		
	}
	
	private ColorChooserFragment(AvatarEditAlbumAdapter albumAdapter, TextView nameInputView, ImageView userHeaderView, RadioGroup buttonGroup) {
		this.albumAdapter = albumAdapter;		
		this.nameInputView = nameInputView;
		this.userHeaderView = userHeaderView;
		this.buttonGroup = buttonGroup;		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_avatar_edit_color, container, false);
		
		RadioGroup colorGroup = (RadioGroup) view.findViewById(R.id.colorGroup);
		subColorParent = (ViewGroup) view.findViewById(R.id.subColorParent);
		
		colorArray = new SparseArray<int[]>();
		
		// Nine ids, one per shade cell; every click on a cell goes to onClick.
		int[] colorSelectorIds = new int[]{R.id.colorSelectorA, R.id.colorSelectorB, R.id.colorSelectorC,
										   R.id.colorSelectorD, R.id.colorSelectorE, R.id.colorSelectorF,
										   R.id.colorSelectorG, R.id.colorSelectorH, R.id.colorSelectorI};
		for (int id : colorSelectorIds) {
			view.findViewById(id).setOnClickListener(this);
		}
		
		// Fills colorArray before the listener is set and the first child is checked, so the
		// callback finds palettes ready.
		initColors(colorGroup);
		
		colorGroup.setOnCheckedChangeListener(this);
		// Checking the first child makes onCheckedChanged fill the grid with palette 0, unless
		// that child was already checked.
		colorGroup.check(colorGroup.getChildAt(0).getId());
		
		return view;
	}
	
	private void initColors(RadioGroup colorGroup) {
		final int mainColorCount = MAIN_COLORS.length;
		for (int i = 0; i < mainColorCount; ++i) {
			((ColorRadioButton) colorGroup.getChildAt(i)).setColor(MAIN_COLORS[i]);
			switch(i) {
			case 0:
				//default colors, white +  black
				colorArray.put(i, new int[] {0xffffffff, 0xfff6f6f6, 0xffeeeeee, 0xffcccccc, 0xff888888, 0xff666666, 0xff444444, 0xff222222, 0xff000000});
				break;
			case 1:
				colorArray.put(i, new int[] {0xffeebab0, 0xffe9a495, 0xffe38d7b, 0xffde7660, 0xffd85f46, 0xffb9513c, 0xff9a4432, 0xff7b3628, 0xff5d291e});
				break;
			case 2:
				colorArray.put(i, new int[] {0xfff9d3ab, 0xfff7c590, 0xfff5b674, 0xfff3a858, 0xfff1993c, 0xffcf8333, 0xffac6d2b, 0xff8a5722, 0xff67421a});
				break;
			case 3:
				colorArray.put(i, new int[] {0xffb9e2ce, 0xffa1d9bd, 0xff8acfad, 0xff72c69c, 0xff5bbc8c, 0xff4ea178, 0xff418664, 0xff346b50, 0xff27513c});
				break;
			case 4:
				colorArray.put(i, new int[] {0xffb5d5e9, 0xff9cc8e2, 0xff83badb, 0xff6bacd3, 0xff529ecc, 0xff4687af, 0xff3b7192, 0xff2f5a75, 0xff234457});
				break;
			case 5:
				colorArray.put(i, new int[] {0xffd9c9e4, 0xffcdb6dc, 0xffc0a4d3, 0xffb492ca, 0xffa780c1, 0xff8f6ea5, 0xff775b8a, 0xff5f496e, 0xff483753});
				break;
			}
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int arg1) {
		resetAvatarText();
		
		int index = CommonUtil.getRadioGroupCheckedIndex(group);
		// A negative index, meaning nothing is checked, falls back to palette 0.
		index = index < 0 ? 0 : index;
		
		fillSubColors(index);
		
		if (currentSelectorView != null) {
			currentSelectorView.setSelected(false);
			currentSelectorView = null;
		}
	}
	
	/**
	 * Walks three rows of three cells while index counts from 0 to 8 across rows; for example row
	 * 1, column 2 gets args[5]. Outlines are drawn only for palette 0 with index below 3, which is
	 * its top row.
	 */
	private void fillSubColors(int cindex) {
		int[] args = colorArray.get(cindex);
		
		int index = 0;
		ViewGroup parent;
		for (int i = 0; i < 3; ++i) {
			parent =  (ViewGroup) subColorParent.getChildAt(i);
			for (int j = 0; j < 3; ++j) {
				ColorSelectorView selectorView = (ColorSelectorView) parent.getChildAt(j);
				selectorView.setDrawOutRect(cindex == 0 && index < 3);
				selectorView.setColor(args[index++]);
			}
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		// Clicking the shade that is already selected changes nothing.
		if (currentSelectorView != v) {
			resetAvatarText();
			
			if (currentSelectorView != null) {
				currentSelectorView.setSelected(false);
			}
			currentSelectorView = (ColorSelectorView) v;
			currentSelectorView.setSelected(true);
			
			// Reads the shared buttonGroup, not colorGroup; index 0 also recolors the name text,
			// index 1 the header image, and any other index only recolors the button.
			int index = CommonUtil.getRadioGroupCheckedIndex(buttonGroup);
			final int color = currentSelectorView.getColor();
			((AvatarRadioButton) buttonGroup.getChildAt(index)).setDrawableColor(color);
			if (index == 0) {
				nameInputView.setTextColor(color);
			} else if (index == 1) {
				userHeaderView.setImageDrawable(new ColorDrawable(color));
				// After the header gets a plain color drawable, the adapter's image path is set to
				// null.
				albumAdapter.setImagePath(null);
			}
		}
	}
	
	private void resetAvatarText() {
		Activity activity = getActivity();
		if (activity instanceof AvatarEditActivity) {
			((AvatarEditActivity) activity).resetAvatarText(false);
		}
	}
	
	/**
	 * Deselects the current shade but leaves any colors already applied in place.
	 */
	public void clearSelection() {
		if (currentSelectorView != null) {
			currentSelectorView.setSelected(false);
			currentSelectorView = null;
		}
	}
}
