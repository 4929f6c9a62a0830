/*
 * Types a string into a TextView one character at a time. On each frame it shows the prefix whose
 * length matches the elapsed fraction, and it changes no matrix or bounds.
 */
package me.tenyears.futureline.animations;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

public class VerbatimAnimation extends Animation {
	private TextView textView;
	private String text;
	private int textLength;
	
	public VerbatimAnimation(TextView textView, String text, int gap) {
		this.textView = textView;
		this.text = text;
		textLength = text.length();
		// Duration grows with the text length. For example, 12 characters with a gap of 50 give
		// 600 ms.
		setDuration(textLength * gap);
	}
	@Override
	protected void applyTransformation(float time, Transformation t) {
		// The cast truncates, so at time 0.5 with 12 characters the first 6 show. At time 1.0 the
		// whole text shows.
		int nWords = (int) (textLength * time);
		textView.setText(text.substring(0, nWords));
	}
	
	@Override
	public boolean willChangeTransformationMatrix() {
		return false;
	}
	
	@Override
	public boolean willChangeBounds() {
		return false;
	}

}
