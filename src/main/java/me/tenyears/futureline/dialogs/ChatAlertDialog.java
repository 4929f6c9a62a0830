package me.tenyears.futureline.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import me.tenyears.futureline.R;

/**
 * Alert dialog of the chat library, run as its own activity (see
 * ChatBridgeImpl.getAlertDialogClass). It shows the extras "title" and "msg"; with the extra
 * "cancel" true it also offers a cancel button. OK finishes with RESULT_OK and the starting
 * intent's extras (for example a "position"), cancel, back or a touch outside with
 * RESULT_CANCELED.
 */
public class ChatAlertDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		boolean withCancel = intent.getBooleanExtra("cancel", false);
		setContentView(withCancel ? R.layout.confirm_dialog : R.layout.message_dialog);

		String title = intent.getStringExtra("title");
		TextView header = (TextView) findViewById(R.id.header);
		header.setText(title);
		header.setVisibility(title == null ? View.GONE : View.VISIBLE);
		((TextView) findViewById(R.id.content)).setText(intent.getStringExtra("msg"));
		setResult(RESULT_CANCELED);

		findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				if (intent.getExtras() != null)
					data.putExtras(intent.getExtras());
				setResult(RESULT_OK, data);
				finish();
			}
		});
		if (withCancel) {
			findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			finish();
		}
		return true;
	}
}
