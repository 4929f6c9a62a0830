/*
 * Hands the check before recording a video to the host activity when it is an HXImageGridActivity;
 * any other host lets recording proceed.
 */
package me.tenyears.futureline.fragments;

import android.app.Activity;

import me.tenyears.chat.activity.ImageGridFragment;
import me.tenyears.futureline.HXImageGridActivity;

public class HXImageGridFragment extends ImageGridFragment {

	@Override
	protected boolean checkPermissionBeforeMakeVideo() {
		
		Activity act = this.getActivity() ;
		if (act instanceof HXImageGridActivity) {
			return ((HXImageGridActivity) act).checkPermissionBeforeMakeVideo() ;
		} else {
			return true ;
		}
	}

}
