/*
 * Collects a required feedback text, an optional contact and optional chosen pictures, then
 * submits them through the action_feedback API call. The send path runs onNextClick, then
 * validateInput, then either feedback directly or uploadImages, which calls feedback with the
 * uploaded picture addresses. The content and contact fields are captured in onNextClick and read
 * later in feedback, so feedback must only run after onNextClick. molestPM separately fetches a
 * user whose id comes from online config, seeds an empty conversation with a greeting and opens
 * ChatActivity.
 */
package me.tenyears.futureline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.umeng.onlineconfig.OnlineConfigAgent;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import me.tenyears.chat.activity.ChatActivity;
import me.tenyears.chat.domain.ChatUser;
import me.tenyears.common.beans.AlbumItem;
import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.tasks.MultiImageUploadTask;
import me.tenyears.common.utils.ByteLengthFilter;
import me.tenyears.common.utils.CommonConst;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.common.views.NinePhotoCard;
import me.tenyears.common.views.RoundImageView;
import me.tenyears.futureline.beans.RootObject;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.utils.TenYearsUtil;
import me.tenyears.futureline.views.GlassView;
import me.tenyears.futureline.views.SettingItemButton;

public class FeedbackActivity extends TenYearsActivity {

	private EditText txtContent;
	private EditText txtContact;

	private NinePhotoCard photoCard;

	private InputMethodManager imManager;

	private GlassView glassView;

	/**
	 * Snapshots taken in onNextClick; feedback reads these after the asynchronous upload, so edits
	 * made while uploading are not sent.
	 */
	private String content;
	private String contact;

	public static void startActivity(Activity currentActivity) {
		Intent intent = new Intent(currentActivity, FeedbackActivity.class);
		currentActivity.startActivity(intent);
		currentActivity.overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);

		CommonUtil.setStatusBarColorIfSupported(this, ResourceUtil.getColor(this, R.color.main_blue));

		findViewById(R.id.btnBack).setVisibility(View.VISIBLE);

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.feedback);

		imManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		txtContent = (EditText) findViewById(R.id.txtContent);
		txtContact = (EditText) findViewById(R.id.txtContact);
		glassView = (GlassView) findViewById(R.id.glassView);
		SettingItemButton btnMolestPM = (SettingItemButton) findViewById(R.id.btnMolestPM);

		photoCard = (NinePhotoCard) findViewById(R.id.photoCard);

		Button btnNext = (Button) findViewById(R.id.btnNext);
		btnNext.setVisibility(View.VISIBLE);
		btnNext.setText(R.string.send);

		// Only the description is length-limited, by a ByteLengthFilter built with a limit of 500;
		// the contact field has no filter.
		txtContent.setFilters(new InputFilter[] { new ByteLengthFilter(this, 500) });

		// The button is hidden when no account is logged in, since molestPM reads the current user
		// and token.
		if (RuntimeInfo.getLoginAccount(this) == null) {
			btnMolestPM.setVisibility(View.GONE);
		} else {
			btnMolestPM.setPosition(TenYearsConst.SettingItemPosition.Single);
		}

		photoCard.setFactory(new NinePhotoCard.AbstractPhotoCardFactory() {
			@Override
			public ImageView createPhotoView(Context context) {
				RoundImageView photoView = new RoundImageView(context);

				photoView.setRoundCorners(false, false, false, false);
				photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				photoView.setTouchedColor(ResourceUtil.getColor(context, R.color.touched_overlay));

				return photoView;
			}
		});
		photoCard.setOnPhotoClickListener(new NinePhotoCard.OnPhotoClickListener() {
			@Override
			public void onPhotoClick(ImageView photoView, String[] urls, int selectedIndex) {
				// Every tapped card photo opens the preview with the full list, starting at the
				// tapped index.
				ArrayList<AlbumItem> images = new ArrayList<AlbumItem>();
				for (String url : urls) {
					images.add(new AlbumItem(url));
				}

				TenYearsPicturePreviewActivity.startActivity(FeedbackActivity.this, images, selectedIndex,
						urls.length, -1, 5.0F);
			}
		});
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.in_leftright, R.anim.out_leftright);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are handled; a chooser result replaces the card's photos with
		// the returned paths, and a missing path array leaves the card as it was.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case CommonConst.REQUEST_CODE_PICTURE_CHOSEN: {
					String[] paths = data.getStringArrayExtra("picture_path");
					if (paths != null) {
						photoCard.setVisibility(View.VISIBLE);
						photoCard.setPhotoCount(paths.length);
						photoCard.loadPhotos(true, 0, 0, paths);
					}
				}
				break;
				default:
					break;
			}
		}
	}

	public void onBackClick(View v) {
		this.onBackPressed();
	}

	public void onNextClick(View v) {
		content = txtContent.getText().toString();
		contact = txtContact.getText().toString();

		if (validateInput()) {
			imManager.hideSoftInputFromWindow(txtContent.getWindowToken(), 0);

			glassView.start(ResourceUtil.getString(this, R.string.submiting));

			// A null result means no pictures were chosen, so the feedback is sent at once;
			// otherwise the pictures are uploaded first and feedback runs from the upload
			// callback.
			final String[] imagePaths = photoCard.getAllUrls();

			if (imagePaths == null) {
				feedback(null);
			} else {
				uploadImages(imagePaths);
			}
		}
	}

	public void showIME(View view) {
		txtContent.requestFocus();
		imManager.showSoftInput(txtContent, InputMethodManager.SHOW_FORCED);
	}

	public void showImageChooser(View view) {
		imManager.hideSoftInputFromWindow(txtContent.getWindowToken(), 0);

		TenYearsAlbumActivity.startActivity(this, 9, 0.0F);
	}

	private void uploadImages(final String[] imagePaths) {
		MultiImageUploadTask task = new MultiImageUploadTask(new MultiImageUploadTask.MultiUploadListener() {
			String progressFormat = ResourceUtil.getString(FeedbackActivity.this, R.string.uploading_image_format);

			@Override
			public void onUploadFinished(String[] urls, boolean canceled, boolean allFinished) {
				List<String> complete = new ArrayList<String>();

				for (String url : urls) {
					if (url != null) {
						// Each returned path is prefixed with a fixed image host to form an
						// absolute address.
						complete.add("http://images.example" + url);
					}
				}

				if (!complete.isEmpty()) {
					feedback(complete);
				} else {
					if (!canceled) {
						ToastUtil.showWarningToast(FeedbackActivity.this, R.string.upload_image_failed);
					}

					glassView.stop();
				}
			}

			@Override
			public void onProgressUpdate(int finishedCount) {
				// MessageFormat fills argument 0 with the finished count and argument 1 with the
				// total, for example 2 and 5 when two of five pictures are done.
				glassView.setInfo(MessageFormat.format(progressFormat, finishedCount, imagePaths.length), false);
			}
		});
		// If starting the task throws, the overlay is stopped so the screen is not left blocked.
		try {
			task.execute(imagePaths);
		} catch (Throwable t) {
			glassView.stop();
		}
	}

	/**
	 * Only the description is required; an empty contact passes.
	 */
	private boolean validateInput() {
		boolean result = true;

		if (CommonUtil.isEmptyCharSequence(txtContent.getText())) {
			result = false;
			ToastUtil.showWarningToast(this, R.string.feedback_must_has_desc);
			txtContent.requestFocus();
		}

		return result;
	}

	private void feedback(List<String> urls) {
		String strUrls = null;

		if (urls != null) {
			// join the urls with commas, dropping brackets and spaces
			strUrls = urls.toString().replaceAll(" |\\[|\\]", "");
		}

		// submit feedback
		ActionProperty actionProperty = new ActionProperty(this, R.xml.action_feedback);

		// Values are passed positionally to the arguments defined in action_feedback; strUrls
		// stays null when no pictures were attached.
		actionProperty.fillArgumentValues(RuntimeInfo.getToken(this), "0", content, strUrls, contact,
				CommonUtil.getAppVersion(this), CommonUtil.getSystemVersion(), CommonUtil.getDeviceInfo());
		ApiAction<RootObject> action = new ApiAction<RootObject>(this, actionProperty, null, null);

		action.setShowErrorInfo(false);

		// No listeners are attached, so the success toast and finish below run right after execute
		// rather than on a response.
		action.execute(new TypeReference<ApiResponse<RootObject>>() {
		});

		ToastUtil.showSuccessToast(this, R.string.feedback_success_info);

		this.finish();
	}

	public void molestPM(final View view) {
		try {
			// The view stays disabled until the request settles; the success, fail, empty and
			// exception paths each enable it again.
			view.setEnabled(false);

			imManager.hideSoftInputFromWindow(txtContent.getWindowToken(), 0);

			final User currentUser = RuntimeInfo.getCurrentUser(this);

			// Both values come from online config parameters; String.valueOf turns a null id into
			// the text "null".
			final String pmId = OnlineConfigAgent.getInstance().getConfigParams(this, "pm_id");
			final String pmHelloMessage = OnlineConfigAgent.getInstance().getConfigParams(this, "pm_hello_message");
			ActionProperty actionProperty = new ActionProperty(this, R.xml.action_user_info);

			actionProperty.fillArgumentValues(RuntimeInfo.getToken(this), String.valueOf(pmId));

			ApiAction<User> action = new ApiAction<User>(this, actionProperty, new ApiAction.OnSuccessListener<User>() {
				@Override
				public void onSuccess(ApiAction<User> action, ApiResponse<User> response) {
					ChatUser mine = TenYearsUtil.createChatUser(currentUser);
					ChatUser friend = TenYearsUtil.createChatUser(response.getData());

					createHelloMessageIfNeeded(mine, friend, pmHelloMessage);
					ChatActivity.startActivity(FeedbackActivity.this, mine, friend);

					view.setEnabled(true);
				}
			}, new ApiAction.OnFailListener<User>() {
				@Override
				public void onFail(ApiAction<User> action) {
					ToastUtil.showWarningToast(FeedbackActivity.this, R.string.molest_pm_exception);
					view.setEnabled(true);
				}

				@Override
				public void onEmpty(ApiAction<User> action) {
					// An empty response is handled exactly like a failure.
					onFail(action);
				}
			});

			action.setShowErrorInfo(false);

			action.execute(new TypeReference<ApiResponse<User>>() {
			});
		} catch (Throwable t) {
			ToastUtil.showWarningToast(this, R.string.molest_pm_exception);
			view.setEnabled(true);
		}
	}

	/**
	 * When the conversation with friend has no messages, a received text message from friend to
	 * mine is imported with the current time. The chat then opens with the configured greeting.
	 * Conversations that already have messages are left untouched. The call comes before
	 * ChatActivity.startActivity so the message already exists when the chat shows.
	 */
	private void createHelloMessageIfNeeded(ChatUser mine, ChatUser friend, String pmHelloMessage) {
		EMConversation conversation = EMChatManager.getInstance().getConversation(friend.getHxUsername());

		if (conversation.getMsgCount() <= 0) {
			EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);

			TextMessageBody body = new TextMessageBody(pmHelloMessage);

			message.addBody(body);
			message.setFrom(friend.getHxUsername());
			message.setTo(mine.getHxUsername());
			message.setMsgTime(System.currentTimeMillis());

			EMChatManager.getInstance().importMessage(message, false);
			conversation.addMessage(message);
		}
	}

}
