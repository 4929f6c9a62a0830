/*
 * Supplies welcome pager pages from an array of image resources. Every page but the last shows its
 * image in one of three image views picked by position, while the last page is the caller's view
 * with its image view filled from the last resource. destroyItem removes nothing, so pages stay in
 * the container and instantiateItem brings an existing view to the front instead of adding it
 * again. recycle drops every image once the pager is done.
 */
package me.tenyears.futureline.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

import me.tenyears.futureline.R;

public class WelcomePagerAdapter extends PagerAdapter {
	private Context context; 
	private ImageView lastImageView;
	private ImageView[] imageViews;
	private int[] resIds;
	private int count;
	private View lastView;

    public WelcomePagerAdapter(int[] resIds, View lastView, Context context) {
        this.resIds = resIds;
        this.context = context;
        this.lastView = lastView;
		lastImageView = (ImageView) lastView.findViewById(R.id.imageView);
        // Page count equals the resource count, and the last resource always goes to lastView.
        count = resIds.length;
        imageViews = new ImageView[3];
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are identified by the view object itself, which instantiateItem returns.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View rootView = null;
        
    	if(position == count - 1){
    		lastImageView.setImageBitmap(readBitMap(context, resIds[position]));
            if (this.containsView(container, lastView)) {
    			lastView.bringToFront();
    		} else {
    			container.addView(lastView);
    		}
    	}else{
    		// Three image views are reused in rotation for the other pages
    		int index = position % 3;
    		if(imageViews[index] == null){
    			imageViews[index] = createImageView(container.getContext());
    		}
    		
    		rootView = imageViews[index];
    		try{
    			((ImageView)rootView).setImageBitmap(readBitMap(context, resIds[position]));
    		}catch (Throwable e) {
    			Log.e("WelcomePagerAdapter.instantiateItem", e.getMessage(),e);
    		}
    		
    		if (this.containsView(container, rootView)) {
    			rootView.bringToFront();
    		} else {
    			container.addView(rootView);
    		}
    	}
    	
        return position == count - 1?lastView:rootView;
    }
    
    private ImageView createImageView(Context context){
    	ImageView imageView = new ImageView(context);
    	imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    	
    	return imageView;
    }
    
    /**
     * Compares every child by identity and reports whether any of them matches.
     */
    private boolean containsView(ViewGroup vg, View view) {
		int count = vg.getChildCount();
		boolean contains = false;
		for (int i = 0; i < count; i++) {
			if (view == vg.getChildAt(i)) {
				contains = true;
			}
		}
		return contains;
	}
    
    public void recycle() {
    	if (lastImageView != null) {
    		lastImageView.setImageDrawable(null);
    	}
    	
    	for(ImageView imageView : imageViews){
    		if (imageView != null) {
        		imageView.setImageDrawable(null);
        	}
    	}
    }

    public static Bitmap readBitMap(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 stores two bytes per pixel with no alpha, half the memory of ARGB_8888.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		// The stream is closed in finally whether or not decoding succeeds, and a failed close is
		// only logged.
		InputStream is = context.getResources().openRawResource(resId);
		try {
			return BitmapFactory.decodeStream(is, null, opt);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				Log.e("WelcomePagerAdapter.readBitMap", e.getMessage(), e);
			}
		}
	}
}
