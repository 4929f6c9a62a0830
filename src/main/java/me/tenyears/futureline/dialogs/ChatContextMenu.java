package me.tenyears.futureline.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.easemob.chat.EMMessage;

import me.tenyears.chat.activity.ChatActivity;
import me.tenyears.futureline.R;

/**
 * Menu of a long-pressed chat message, run as its own activity by the chat library (see
 * ChatBridgeImpl.getChatContextMenuClass). It reads the extras "position" (the message's row) and
 * "type" (the EMMessage.Type ordinal); only text can be copied. It finishes with
 * ChatActivity.RESULT_CODE_COPY or RESULT_CODE_DELETE and the same "position", or RESULT_CANCELED.
 */
public class ChatContextMenu extends Activity implements View.OnClickListener {
	private int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_context_menu);
		this.position = getIntent().getIntExtra("position", -1);
		int type = getIntent().getIntExtra("type", -1);
		if (type != EMMessage.Type.TXT.ordinal()) {
			findViewById(R.id.btnCopy).setVisibility(View.GONE);
		}
		findViewById(R.id.btnCopy).setOnClickListener(this);
		findViewById(R.id.btnDelete).setOnClickListener(this);
		findViewById(R.id.btnCancel).setOnClickListener(this);
		setResult(RESULT_CANCELED);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnCopy:
			setResult(ChatActivity.RESULT_CODE_COPY, new Intent().putExtra("position", position));
			break;
		case R.id.btnDelete:
			setResult(ChatActivity.RESULT_CODE_DELETE, new Intent().putExtra("position", position));
			break;
		}
		finish();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch outside the menu closes it with nothing chosen.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			finish();
		}
		return true;
	}
}
