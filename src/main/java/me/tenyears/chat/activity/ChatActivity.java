/*
 * Shows one conversation and sends text, photos, gallery pictures and videos into it through the
 * chat SDK. startActivity packs the users, the chat type and an optional JSON card into the
 * Intent, and onCreate reads them back and builds the message adapter, whose conversation backs
 * the list. Between onResume and onStop the screen is registered both for new-message events and
 * with ChatHXSDKHelper, so the helper stops notifying, and onEvent either refreshes the list or
 * notifies for other conversations. The camera, the pickers, the context menu and the resend
 * dialog are all started for result and routed by request code in onActivityResult, and each send
 * ends in sendMessage.
 */
package me.tenyears.chat.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.EMNotifierEvent.Event;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VideoMessageBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import me.tenyears.chat.ChatBridge;
import me.tenyears.chat.ChatHXSDKHelper;
import me.tenyears.chat.ChatManager;
import me.tenyears.chat.R;
import me.tenyears.chat.adapter.MessageAdapter;
import me.tenyears.chat.applib.controller.HXSDKHelper;
import me.tenyears.chat.domain.ChatUser;

/**
 * A conversation with a user or a group: the messages, a text input, and buttons to send a photo,
 * a picture from the gallery or a video. Tapping a picture shows it large, tapping a video plays it;
 * a long press opens the bridge's context menu (copy, delete); tapping a message that failed to
 * send asks with the bridge's alert dialog whether to send it again.
 * The app's subclass (ChatBridge.getChatActivityClass) is what startActivity opens. A subclass may
 * hold an action back in a checkPermissionBefore... method (return false) and run it later through
 * the matching public method.
 */
public class ChatActivity extends Activity implements OnClickListener, EMEventListener {
	private static final String TAG = "ChatActivity";

	/**
	 * Values for chatType; sendMessage only tests for CHATTYPE_GROUP, so any other value is sent
	 * as a single chat.
	 */
	public static final int CHATTYPE_SINGLE = 1;
	public static final int CHATTYPE_GROUP = 2;

	/**
	 * The request codes are distinct so onActivityResult can tell each returning screen apart; the
	 * menu and resend codes are handled whatever the result code, the others only on RESULT_OK
	 * with data.
	 */
	public static final int REQUEST_CODE_CONTEXT_MENU = 3;
	public static final int REQUEST_CODE_RESEND = 4;
	public static final int REQUEST_CODE_CAMERA = 18;
	public static final int REQUEST_CODE_LOCAL = 19;
	public static final int REQUEST_CODE_SELECT_VIDEO = 23;

	/** Results of the context menu (ChatBridge.getChatContextMenuClass). */
	public static final int RESULT_CODE_COPY = 1;
	public static final int RESULT_CODE_DELETE = 2;

	/**
	 * me is the current user and friend the other side: the peer in a single chat, the group in a
	 * group chat. Friend's chat username is the conversation id used to build the adapter, to
	 * filter events and as the receipt of every sent message.
	 */
	protected ChatUser me;
	protected ChatUser friend;
	protected int chatType;
	/**
	 * Members of a group chat, passed on to the adapter; null when the chat was opened without
	 * them.
	 */
	protected List<ChatUser> members;
	protected EMConversation conversation;
	protected MessageAdapter adapter;
	protected ListView listView;
	protected EditText editText;
	/** The card the chat was opened with; it goes with the first text message sent. */
	private String extendedJsonType;
	/**
	 * Both are set together from the Intent and cleared together by sendText, so only the first
	 * non-empty text message carries the card.
	 */
	private String extendedJson;

	public static void startActivity(Activity activity, ChatUser me, ChatUser friend) {
		startActivity(activity, me, friend, null, CHATTYPE_SINGLE, null);
	}

	/** Opens the chat with a card of the object (e.g. a feed or a reply) to send along. */
	public static void startActivity(Activity activity, ChatUser me, ChatUser friend, Object attached) {
		startActivity(activity, me, friend, null, CHATTYPE_SINGLE, attached);
	}

	/** chatType: CHATTYPE_SINGLE, or CHATTYPE_GROUP with friend being the group. */
	public static void startActivity(Activity activity, ChatUser me, ChatUser friend, ArrayList<ChatUser> members,
			int chatType) {
		startActivity(activity, me, friend, members, chatType, null);
	}

	/**
	 * All public overloads end here. The app's subclass from the bridge is started when one is
	 * given, else this class. The attached object becomes two extras: its simple class name, e.g.
	 * "Feed" for a class named Feed, and its fastjson serialisation. onCreate reads the same six
	 * keys back.
	 */
	private static void startActivity(Activity activity, ChatUser me, ChatUser friend, ArrayList<ChatUser> members,
			int chatType, Object attached) {
		ChatBridge bridge = ChatManager.getInstance().getChatBridge();
		Class<?> activityClass = bridge != null ? bridge.getChatActivityClass() : null;
		Intent intent = new Intent(activity, activityClass != null ? activityClass : ChatActivity.class);
		intent.putExtra("me", me);
		intent.putExtra("friend", friend);
		intent.putExtra("members", members);
		intent.putExtra("chatType", chatType);
		if (attached != null) {
			intent.putExtra("extendedJsonType", attached.getClass().getSimpleName());
			intent.putExtra("extendedJson", JSON.toJSONString(attached));
		}
		activity.startActivity(intent);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);

		Intent intent = getIntent();
		me = (ChatUser) intent.getSerializableExtra("me");
		friend = (ChatUser) intent.getSerializableExtra("friend");
		// Unchecked cast: the extra is the ArrayList put in by startActivity, or null.
		members = (List<ChatUser>) intent.getSerializableExtra("members");
		chatType = intent.getIntExtra("chatType", CHATTYPE_SINGLE);
		extendedJsonType = intent.getStringExtra("extendedJsonType");
		extendedJson = intent.getStringExtra("extendedJson");

		// The title falls back to the chat username when the nickname is empty or null.
		String title = friend.getNickname();
		((TextView) findViewById(R.id.title)).setText(TextUtils.isEmpty(title) ? friend.getHxUsername() : title);
		listView = (ListView) findViewById(R.id.list);
		editText = (EditText) findViewById(R.id.et_sendmessage);

		ChatBridge bridge = ChatManager.getInstance().getChatBridge();
		String username = friend.getHxUsername();
		// The bridge may supply its own adapter; without a bridge the library's MessageAdapter is
		// used. Either way the conversation comes from the adapter, so the list and the read marks
		// act on the same conversation.
		adapter = bridge != null ? bridge.createMessageAdapter(this, username, chatType, me, friend, members)
				: new MessageAdapter(this, username, chatType, me, friend, members);
		conversation = adapter.getConversation();
		conversation.markAllMessagesAsRead();
		listView.setAdapter(adapter);
		// Scrolls to the newest message, which is the last row.
		listView.setSelection(adapter.getCount() - 1);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				EMMessage message = adapter.getItem(position);
				// A message this user sent that failed is offered for resending; any other message
				// gets the normal click handling.
				if (message.direct == EMMessage.Direct.SEND && message.status == EMMessage.Status.FAIL) {
					askResend(position);
				} else {
					onMessageClick(message);
				}
			}
		});
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returns whether the long press was consumed; it is false when the bridge has no
				// context menu.
				return onMessageLongClick(position);
			}
		});

		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btn_send).setOnClickListener(this);
		findViewById(R.id.btn_take_picture).setOnClickListener(this);
		findViewById(R.id.btn_picture).setOnClickListener(this);
		findViewById(R.id.btn_video).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registration here and removal in onStop bracket the time this screen handles new
		// messages; pushActivity makes ChatHXSDKHelper's own listener skip its notification
		// meanwhile.
		EMChatManager.getInstance().registerEventListener(this, new Event[] { Event.EventNewMessage });
		HXSDKHelper helper = HXSDKHelper.getInstance();
		if (helper instanceof ChatHXSDKHelper) {
			((ChatHXSDKHelper) helper).pushActivity(this);
		}
		// Messages that came while the screen was away are marked read, and the list jumps to the
		// end.
		conversation.markAllMessagesAsRead();
		refreshSelectLast();
	}

	@Override
	protected void onStop() {
		// Undoes onResume, so from here on the helper notifies new messages again.
		EMChatManager.getInstance().unregisterEventListener(this);
		HXSDKHelper helper = HXSDKHelper.getInstance();
		if (helper instanceof ChatHXSDKHelper) {
			((ChatHXSDKHelper) helper).popActivity(this);
		}
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnBack) {
			finish();
		} else if (id == R.id.btn_send) {
			// Leading and trailing spaces are trimmed; sendText ignores the text if nothing is
			// left.
			sendText(editText.getText().toString().trim());
		} else if (id == R.id.btn_take_picture) {
			// Each media button asks its checkPermissionBefore hook first; on false nothing starts
			// here, and the subclass calls the matching public method later.
			if (checkPermissionBeforeTakePicture()) {
				takePicture();
			}
		} else if (id == R.id.btn_picture) {
			if (checkPermissionBeforeSelectPicture()) {
				selectPicture();
			}
		} else if (id == R.id.btn_video) {
			if (checkPermissionBeforeSelectVideo()) {
				selectVideo();
			}
		}
	}

	/** A new message: shown here if it belongs to this conversation, else only notified. */
	@Override
	public void onEvent(EMNotifierEvent event) {
		// Only EventNewMessage is registered in onResume; any other event is ignored.
		if (event.getEvent() != Event.EventNewMessage) {
			return;
		}
		final EMMessage message = (EMMessage) event.getData();
		// A message for this conversation only refreshes the list, on the UI thread through
		// runOnUiThread. A message for another conversation goes to the notifier, because the
		// helper's listener skips notifying while this screen is pushed.
		if (friend.getHxUsername().equals(message.getUserName())) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					conversation.markAllMessagesAsRead();
					refreshSelectLast();
				}
			});
		} else if (HXSDKHelper.getInstance() != null) {
			HXSDKHelper.getInstance().getNotifier().onNewMsg(message);
		}
	}

	protected boolean checkPermissionBeforeTakePicture() {
		return true;
	}

	protected boolean checkPermissionBeforeSelectPicture() {
		return true;
	}

	protected boolean checkPermissionBeforeSelectVideo() {
		return true;
	}

	/**
	 * The hooks return true by default; a subclass returns false to hold the action back.
	 */
	protected boolean checkPermissionBeforePlayVideo(EMMessage message) {
		return true;
	}

	/** Takes a photo with the camera app and sends it. */
	public void takePicture() {
		// Without EXTRA_OUTPUT the camera app returns only a small Bitmap in the "data" extra,
		// which onActivityResult saves to a file and sends.
		startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CODE_CAMERA);
	}

	/** Lets the user pick a picture and sends it. */
	public void selectPicture() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_CODE_LOCAL);
	}

	/** Lets the user pick or record a video (ImageGridActivity) and sends it. */
	public void selectVideo() {
		// The app's subclass of ImageGridActivity is used when the bridge names one; it returns
		// "path" and "dur" to onActivityResult.
		Intent intent = new Intent(this, ChatManager.getInstance().getActivityClass(ImageGridActivity.class));
		startActivityForResult(intent, REQUEST_CODE_SELECT_VIDEO);
	}

	/** Plays the video of a video message (ShowVideoActivity). */
	public void playVideo(EMMessage message) {
		Intent intent = new Intent(this, ChatManager.getInstance().getActivityClass(ShowVideoActivity.class));
		// ShowVideoActivity gets the message's local file path under the extra "localpath".
		intent.putExtra("localpath", ((VideoMessageBody) message.getBody()).getLocalUrl());
		startActivity(intent);
	}

	protected void onMessageClick(EMMessage message) {
		switch (message.getType()) {
		case IMAGE:
			// Pictures open full size in ShowBigImage, or the app's subclass, from their local
			// file path.
			Intent intent = new Intent(this, ChatManager.getInstance().getActivityClass(ShowBigImage.class));
			intent.putExtra("localUrl", ((ImageMessageBody) message.getBody()).getLocalUrl());
			startActivity(intent);
			break;
		case VIDEO:
			if (checkPermissionBeforePlayVideo(message)) {
				playVideo(message);
			}
			break;
		default:
			break;
		}
	}

	/** Asks with the bridge's alert dialog whether to send the failed message again. */
	private void askResend(int position) {
		ChatBridge bridge = ChatManager.getInstance().getChatBridge();
		Class<?> alertClass = bridge != null ? bridge.getAlertDialogClass() : null;
		// Without a bridge or an alert dialog class, tapping a failed message does nothing.
		if (alertClass == null) {
			return;
		}
		Intent intent = new Intent(this, alertClass);
		intent.putExtra("msg", getString(R.string.hx_confirm_resend));
		intent.putExtra("cancel", true);
		// The position travels to the dialog and must come back in its result; onActivityResult
		// reads it from there, not from a field.
		intent.putExtra("position", position);
		startActivityForResult(intent, REQUEST_CODE_RESEND);
	}

	protected boolean onMessageLongClick(int position) {
		ChatBridge bridge = ChatManager.getInstance().getChatBridge();
		Class<?> menuClass = bridge != null ? bridge.getChatContextMenuClass() : null;
		if (menuClass == null) {
			return false;
		}
		Intent intent = new Intent(this, menuClass);
		intent.putExtra("position", position);
		// The message type is sent as its EMMessage.Type ordinal.
		intent.putExtra("type", adapter.getItem(position).getType().ordinal());
		startActivityForResult(intent, REQUEST_CODE_CONTEXT_MENU);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The menu returns its own result codes, so both the menu and the resend result are routed
		// before the general RESULT_OK test.
		if (requestCode == REQUEST_CODE_CONTEXT_MENU) {
			onContextMenuResult(resultCode, data);
		} else if (requestCode == REQUEST_CODE_RESEND) {
			int position = data != null ? data.getIntExtra("position", -1) : -1;
			// The position is bounds-checked because a cancelled dialog returns no data, giving
			// -1, and the list may have changed in the meantime. The failed message object itself
			// is passed to sendMessage again.
			if (resultCode == RESULT_OK && position >= 0 && position < adapter.getCount()) {
				sendMessage(adapter.getItem(position));
			}
		} else if (resultCode == RESULT_OK && data != null) {
			try {
				switch (requestCode) {
				case REQUEST_CODE_CAMERA:
					Bundle extras = data.getExtras();
					// A missing Bitmap sends nothing.
					Bitmap photo = extras != null ? (Bitmap) extras.get("data") : null;
					if (photo != null) {
						sendPicture(saveBitmap(photo));
					}
					break;
				case REQUEST_CODE_LOCAL:
					if (data.getData() != null) {
						// The picked content URI is first copied into a file of this app, since
						// ImageMessageBody takes a File.
						sendPicture(copyToFile(data.getData()));
					}
					break;
				case REQUEST_CODE_SELECT_VIDEO:
					String path = data.getStringExtra("path");
					if (path != null) {
						// A missing "dur" extra gives 0, which is sent as a zero-second video.
						sendVideo(path, data.getIntExtra("dur", 0));
					}
					break;
				default:
					break;
				}
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
				Toast.makeText(this, R.string.hx_send_fail, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void onContextMenuResult(int resultCode, Intent data) {
		int position = data != null ? data.getIntExtra("position", -1) : -1;
		// A cancelled menu, or one that returns no valid position, is dropped.
		if (position < 0 || position >= adapter.getCount()) {
			return;
		}
		EMMessage message = adapter.getItem(position);
		// Copy applies only to text messages; for any other type a copy result does nothing.
		if (resultCode == RESULT_CODE_COPY && message.getType() == EMMessage.Type.TXT) {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setPrimaryClip(ClipData.newPlainText(null, ((TextMessageBody) message.getBody()).getMessage()));
		} else if (resultCode == RESULT_CODE_DELETE) {
			// The message is removed from the stored conversation by its id, then the adapter
			// re-reads the conversation.
			conversation.removeMessage(message.getMsgId());
			adapter.refresh();
		}
	}

	protected void sendText(String content) {
		// Empty input sends nothing and keeps the card for a later message.
		if (content.length() == 0) {
			return;
		}
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		message.addBody(new TextMessageBody(content));
		// The card is attached as two message attributes and then cleared, so later messages go
		// without it.
		if (extendedJsonType != null && extendedJson != null) {
			message.setAttribute("extendedJsonType", extendedJsonType);
			message.setAttribute("extendedJson", extendedJson);
			extendedJsonType = null;
			extendedJson = null;
		}
		sendMessage(message);
		// The input box is cleared only after the message has been handed to sendMessage.
		editText.setText("");
	}

	protected void sendPicture(String path) {
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
		message.addBody(new ImageMessageBody(new File(path)));
		sendMessage(message);
	}

	/** duration: in milliseconds. */
	protected void sendVideo(String path, int duration) throws IOException {
		File videoFile = new File(path);
		Bitmap thumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
		String thumbPath = thumb != null ? saveBitmap(thumb) : null;
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.VIDEO);
		// The body takes whole seconds: 65400 ms becomes 65. When ThumbnailUtils gives no
		// thumbnail, the body gets a null thumbnail path.
		message.addBody(new VideoMessageBody(videoFile, thumbPath, duration / 1000, videoFile.length()));
		sendMessage(message);
	}

	/**
	 * Every send path, resending included, ends here.
	 */
	private void sendMessage(EMMessage message) {
		if (chatType == CHATTYPE_GROUP) {
			message.setChatType(EMMessage.ChatType.GroupChat);
		}
		// The receipt is friend's chat username, which in a group chat is the group's.
		message.setReceipt(friend.getHxUsername());
		// Sending is asynchronous, and onSuccess does nothing.
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onError(int code, String error) {
				// The callback may run off the UI thread, so the toast and the refresh that shows
				// the failed state go through runOnUiThread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ChatActivity.this, R.string.hx_send_fail, Toast.LENGTH_SHORT).show();
						adapter.refresh();
					}
				});
			}

			@Override
			public void onProgress(int progress, String status) {
			}
		});
		// The list is refreshed at once, so the new message shows while it is still being sent.
		refreshSelectLast();
	}

	protected void refreshSelectLast() {
		adapter.refresh();
		// Selects the last row so that the newest message is in view.
		listView.setSelection(adapter.getCount() - 1);
	}

	/** A new file for a picture this chat keeps. */
	private File newPictureFile() {
		// getExternalFilesDir returns null when shared storage is unavailable; internal storage is
		// used then.
		File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (dir == null) {
			dir = getFilesDir();
		}
		dir.mkdirs();
		// The name is built from the current time in milliseconds, as chat_<millis>.jpg.
		return new File(dir, "chat_" + System.currentTimeMillis() + ".jpg");
	}

	private String saveBitmap(Bitmap bitmap) throws IOException {
		File file = newPictureFile();
		OutputStream out = new FileOutputStream(file);
		try {
			// JPEG at quality 90; the stream is closed even if compress throws.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
		return file.getAbsolutePath();
	}

	private String copyToFile(Uri uri) throws IOException {
		File file = newPictureFile();
		// A null stream becomes an IOException, so onActivityResult shows the send-fail toast.
		InputStream in = getContentResolver().openInputStream(uri);
		if (in == null) {
			throw new IOException("cannot open " + uri);
		}
		OutputStream out;
		try {
			// If the output file cannot be opened, the input is closed before the exception is
			// rethrown.
			out = new FileOutputStream(file);
		} catch (IOException e) {
			in.close();
			throw e;
		}
		try {
			byte[] buffer = new byte[8192];
			int n;
			// Copies in 8 KiB chunks until read returns -1 at the end of the stream.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
		return file.getAbsolutePath();
	}
}
