/*
 * Shows a message as a separate Activity. show packs the title, content, cancel flags and an
 * optional broadcast action into the intent, and onCreate reads them back. OK sends that
 * broadcast, if any, and closes the message; touches and the back key close it only as the flags
 * allow. Each instance registers in ActivityMap under its class name while open and is removed in
 * finish.
 */
package me.tenyears.futureline.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import me.tenyears.common.utils.ActivityMap;
import me.tenyears.futureline.R;

/**
 * The global message dialog.
 * 
 */
public class GlobalMessageDialog extends Activity {
	private static final String KEY_TITLE = "Title";
	private static final String KEY_CONTENT = "Content";
	private static final String KEY_CANCELABLE = "Cancelable";
	private static final String KEY_CANCELED_ON_TOUCH_OUTSIDE = "CanceledOnTouchOutside";
	private static final String KEY_BROADCAST_ACTION = "BroadcastAction";
	
	private boolean cancelable;
	private boolean canceledOnTouchOutside;
	private String broadcastAction;
	
	public static void show(Activity activity, String title, String content, boolean cancelable, boolean canceledOnTouchOutside, String broadcastAction){
		Intent intent = new Intent(activity, GlobalMessageDialog.class);
		intent.putExtra(KEY_TITLE, title);
		intent.putExtra(KEY_CONTENT, content);
		intent.putExtra(KEY_CANCELABLE, cancelable);
		intent.putExtra(KEY_CANCELED_ON_TOUCH_OUTSIDE, canceledOnTouchOutside);
		intent.putExtra(KEY_BROADCAST_ACTION, broadcastAction);
		activity.startActivity(intent);
		// A transition of (0, 0) turns off the opening animation; finish does the same for
		// closing.
		activity.overridePendingTransition(0, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.message_dialog);
		
		Intent intent = this.getIntent();
		// Missing flags default to true, so the message is cancelable unless the intent says
		// otherwise.
		this.cancelable = intent.getBooleanExtra(KEY_CANCELABLE, true);
		this.canceledOnTouchOutside = intent.getBooleanExtra(KEY_CANCELED_ON_TOUCH_OUTSIDE, true);
		this.broadcastAction = intent.getStringExtra(KEY_BROADCAST_ACTION);
		
		((TextView)findViewById(R.id.header)).setText(intent.getStringExtra(KEY_TITLE));
		((TextView)findViewById(R.id.content)).setText(intent.getStringExtra(KEY_CONTENT));
		findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null action means OK only closes the message.
				if(GlobalMessageDialog.this.broadcastAction != null){
					Intent broadcastData = new Intent(broadcastAction);
					GlobalMessageDialog.this.sendBroadcast(broadcastData);
				}
				
				finish();
			}
		});
		
		// The map is keyed by class name, so it holds one entry however many instances are open.
		ActivityMap.getInstance().addActivity(this.getClass().getName(), this);
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        // Activity.onTouchEvent receives only touches that no view consumed. The message closes on
        // release only when both flags are set, and every touch is consumed.
        if (this.cancelable && this.canceledOnTouchOutside && event.getAction() == MotionEvent.ACTION_UP) {
            this.finish();
        }
        return true;
    }
	
	@Override
	public void onBackPressed() {
		// When not cancelable, the back key is swallowed and the message stays open until OK is
		// pressed.
		if(this.cancelable){
			super.onBackPressed();
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		this.overridePendingTransition(0, 0);
		
		ActivityMap.getInstance().removeActivity(this.getClass().getName());
	}
	
}
