/*
 * Lets the user write a mood post tied to a dream, optionally with photos and topic tags, and then
 * publishes it. onCreate reads the dream and topic from the launching intent and requests the
 * first topic for the quick-topic bar. It then either restores a saved draft from preferences or
 * pre-fills the topic and opens the keyboard. The dream, picture and topic choosers report back
 * through onActivityResult. Publishing checks the text and dream, uploads any photos first, then
 * sends the add request; on success it fetches the new entry's detail and broadcasts it as a
 * FeedAdded event. Pressing back offers to save a draft under the Mood class name in "pref_cache",
 * which restoreDraft reads and clears on the next launch.
 */
package me.tenyears.futureline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.File;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import me.tenyears.common.beans.AlbumItem;
import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.tasks.MultiImageUploadTask;
import me.tenyears.common.utils.CommonConst;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.common.views.NinePhotoCard;
import me.tenyears.common.views.RoundImageView;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.beans.Mood;
import me.tenyears.futureline.beans.RootObject;
import me.tenyears.futureline.beans.Topic;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.dialogs.MessageDialog;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.utils.TenYearsUtil;
import me.tenyears.futureline.views.GlassView;

/**
 * Screen for composing and publishing a mood, including draft handling and topic insertion into
 * the text field.
 */
public class PublishMoodActivity extends TenYearsActivity {
	
	private EditText txtContent;
	private GlassView glassView;
	private NinePhotoCard photoCard;
	private View topicBar;
	private Button btnDream;
	
	/**
	 * Used to show the keyboard for txtContent and to hide it before every chooser, back and
	 * publish action.
	 */
	private InputMethodManager imManager;
	/**
	 * Dream the mood is published under; it is set from the intent, a restored draft or the dream
	 * chooser result, and publish needs it to be non-null.
	 */
	private Dream dream;
	/**
	 * Topic passed by the launcher; it is read only from the intent, because onActivityResult uses
	 * a local variable of the same name.
	 */
	private Topic topic;
	
	/**
	 * 根据指定的梦想启动动态发布Activity
	 * @param currentActivity
	 * @param dream 梦想对象
	 */
	public static void startActivity(Activity currentActivity, Dream dream) {
		// A null topic means no topic text is pre-filled and no draft text is prefixed.
		startActivity(currentActivity, dream, null);
	}
	
	/**
	 * 根据指定的梦想和话题启动动态发布Activity
	 * @param currentActivity
	 * @param dream 梦想对象
	 * @param topic 话题对象
	 */
	public static void startActivity(Activity currentActivity, Dream dream, Topic topic) {
		Intent intent = new Intent(currentActivity, PublishMoodActivity.class);
		// Both extras are read back in onCreate with getSerializableExtra, so they travel as
		// Serializable values; a null value just yields null on the other side.
		intent.putExtra("dream", dream);
		intent.putExtra("topic", topic);
		currentActivity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.activity_publish_mood);
		
		CommonUtil.setStatusBarColorIfSupported(this, ResourceUtil.getColor(this, R.color.main_blue));
		
		imManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.title)).setText(R.string.create_mood);
		
		Button btnOk = (Button) findViewById(R.id.btnNext);
		btnOk.setText(R.string.publish);
		btnOk.setVisibility(View.VISIBLE);
		
		btnDream = (Button) findViewById(R.id.btnDream);
		txtContent = (EditText) findViewById(R.id.txtContent);
		photoCard = (NinePhotoCard) findViewById(R.id.photoCard);
		glassView = (GlassView) findViewById(R.id.glassView);
		topicBar = findViewById(R.id.topicBar);
		
		Intent intent = getIntent();
		dream = (Dream) intent.getSerializableExtra("dream");
		topic = (Topic) intent.getSerializableExtra("topic");
		
		// The random hint replaces the layout's hint only when it is non-empty.
		String contentHint = RuntimeInfo.getRandomHintText(this, "hint_text_mood");
		
		// The request is asynchronous; the topic bar is filled later in its success callback, if
		// the server returns at least one topic.
		loadFirstTopic();
		
		// Photo cells use square corners, a center crop and a touch overlay colour.
		photoCard.setFactory(new NinePhotoCard.AbstractPhotoCardFactory() {
			
			@Override
			public ImageView createPhotoView(Context context) {
				RoundImageView imageView = new RoundImageView(context);
		    	imageView.setRoundCorners(false, false, false, false);
		    	imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		    	imageView.setTouchedColor(ResourceUtil.getColor(context, R.color.touched_overlay));
				return imageView;
			}
		} );
		
		// A tap turns every URL on the card into an AlbumItem and opens the preview at the tapped
		// index.
		photoCard.setOnPhotoClickListener(new NinePhotoCard.OnPhotoClickListener() {
			
			@Override
			public void onPhotoClick(ImageView photoView, String[] fileUrls, int touchedIndex) {
				ArrayList<AlbumItem> data = new ArrayList<AlbumItem>();
				for(String url : fileUrls) {
					data.add(new AlbumItem(url));
				}
				TenYearsPicturePreviewActivity.startActivity(PublishMoodActivity.this, data, touchedIndex, fileUrls.length, -1, 5f);
			}
		});
		
		if(!TextUtils.isEmpty(contentHint)) {
			txtContent.setHint(contentHint);
		}
		
		// A dream given by the launcher is fixed: the button shows its title and is disabled.
		// Without one, the button gets an arrow and no focus, so a tap goes to its click handler
		// rather than taking focus.
		if(dream != null) {
			btnDream.setText(dream.getTitle());
			btnDream.setEnabled(false);
		} else {
			Drawable rightDrawable = ResourceUtil.getDrawable(this, R.drawable.manu_arrow);
			int drawableSize = (int) TenYearsUtil.dp2px(this, 15);
			// setCompoundDrawables uses the drawable's own bounds, so a 15dp square is set first;
			// without it the arrow would have no size.
			rightDrawable.setBounds(0, 0, drawableSize, drawableSize);
			
			btnDream.setCompoundDrawables(null, null, rightDrawable, null);
			btnDream.setFocusable(false);
			btnDream.setFocusableInTouchMode(false);
		}
		
		// This runs after dream and topic are read from the intent, because the restore reads
		// topic and may fill in dream when the intent gave none.
		if(!restoreDraft()) {
			// No draft was found: the topic's display name is put in the text and the cursor moved
			// after it.
			if(topic != null) {
				txtContent.setText(TenYearsUtil.getTopicDisplayName(this, topic));
				txtContent.setSelection(txtContent.getText().length());
			}
			
			// The 200 ms delay gives the view time to attach before the keyboard is requested.
			txtContent.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					PublishMoodActivity.this.showIME(txtContent);
				}
			}, 200);
		}
	}
	
	@Override
	public void onBackPressed() {
		// saveDraft returns true when it has shown its dialog; both dialog buttons then call
		// super.onBackPressed themselves, so it must not be called here as well.
		if(!saveDraft()) {
			super.onBackPressed();
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		// The left-to-right transition applies to every finish, including the one after a
		// successful publish.
		overridePendingTransition(R.anim.in_leftright, R.anim.out_leftright);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Cancelled choosers are ignored, so the current dream, photos and text stay as they were.
		if(resultCode == Activity.RESULT_OK) {
			Topic topic;
			switch(requestCode) {
				// Request code 2 is the dream chooser result, which replaces the dream and the
				// button title.
				case 2:
					dream = (Dream)data.getSerializableExtra("dream");
					btnDream.setText(dream.getTitle());
					break;
				case CommonConst.REQUEST_CODE_PICTURE_CHOSEN:
					String[] imageNames = data.getStringArrayExtra("picture_path");
					// The picture chooser returns paths; setting the count and loading them
					// replaces whatever the card showed before.
					if(imageNames != null) {
						if(photoCard.getVisibility() != View.VISIBLE) {
							photoCard.setVisibility(View.VISIBLE);
						}
						
						photoCard.setPhotoCount(imageNames.length);
						photoCard.loadPhotos(true, 0, 0, imageNames);
					}
					break;
				// Request code 6 is the topic chooser result; its display name is inserted at the
				// cursor.
				case 6:
					topic = (Topic) data.getSerializableExtra("topic");
					insertTopic(TenYearsUtil.getTopicDisplayName(this, topic));
					break;
				default: break;
			}
		}
	}
	
	/**
	 * Fills the quick-topic bar with a topic; tapping its title inserts that title's current text
	 * at the cursor.
	 */
	private void fillValuesForTopicBar(Topic topic) {
		TextView txtTopicTitle = (TextView) findViewById(R.id.txtTopicTitle);
		TextView txtTopicType = (TextView) findViewById(R.id.txtTopicType);
			
		txtTopicTitle.setText(TenYearsUtil.getTopicDisplayName(this, topic));
		txtTopicType.setText(TenYearsUtil.getTopicTag(this, topic));
		
		txtTopicTitle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				insertTopic(((TextView) v).getText().toString());
			}
		});
	}
	
	/**
	 * 保存用户录入的草稿
	 * @return
	 */
	private boolean saveDraft() {
		boolean result = false;
		// The text is trimmed, so input made only of whitespace counts as empty.
		final String content = txtContent.getText().toString().trim();
		final String[] imagePaths = photoCard.getAllUrls();
		
		// The save prompt appears when there is a dream, text or photos. A dream passed by the
		// launcher is enough on its own to trigger it.
		if(dream != null || !content.isEmpty() || imagePaths != null) {
			String title = ResourceUtil.getString(this, R.string.publish);
			String info = ResourceUtil.getString(this, R.string.whether_save_draft);
			String positiveButtonText = ResourceUtil.getString(this, R.string.save);
			// The positive action stores the dream, text and image paths as Mood JSON and then
			// leaves; the negative action leaves without touching any stored draft.
			MessageDialog.showDefaultConfirmDialog(this, title, info, positiveButtonText, new Runnable() {
				
				@Override
				public void run() {
					Mood mood = new Mood();
					mood.setDream(dream);
					mood.setText(content);
					mood.setImagesCache(imagePaths);
					
					String json = JSONObject.toJSONString(mood);
					// The key is the Mood class's simple name, the same key restoreDraft reads and
					// clears.
					RuntimeInfo.updatePreferenceValue(PublishMoodActivity.this, 
								"pref_cache", Mood.class.getSimpleName(), json, true);
					PublishMoodActivity.super.onBackPressed();
				}
			}, new Runnable() {
				
				@Override
				public void run() {
					PublishMoodActivity.super.onBackPressed();
				}
			} );
			
			// true tells onBackPressed that leaving is now up to the dialog.
			result = true;
		}
		
		return result;
	}
	
	/**
	 * 还原草稿数据
	 * @return
	 */
	private boolean restoreDraft() {
		boolean result = false;
		String json = RuntimeInfo.getPreferenceValue(this, 
				"pref_cache", Mood.class.getSimpleName());
		
		// The stored draft is cleared before it is parsed, so each saved draft is restored at most
		// once.
		if(json != null && !json.isEmpty()) {
			RuntimeInfo.updatePreferenceValue(this, 
					"pref_cache", Mood.class.getSimpleName(), null, true);
			
			Mood mood = JSONObject.parseObject(json, Mood.class);
			String text = mood.getText();
			String[] imagesCache = mood.getImagesCache();
			// A dream saved in the draft is used only when the intent passed none.
			if(this.dream == null) {
				this.dream = mood.getDream();
			}
			
			// When a topic was passed and the draft text lacks its display name, the name is
			// prefixed; for a display name T and draft "hello", the field gets T followed by
			// "hello".
			if(text != null && topic != null) {
				String topicTitle = TenYearsUtil.getTopicDisplayName(this, topic);
				if(!text.contains(topicTitle)) {
					text = topicTitle + text;
				}
			}
			
			txtContent.setText(text);
			txtContent.setSelection(txtContent.getText().length());
			
			// The draft holds the dream object but the button title is not set here;
			// loadDreamDetail fetches it and fills the button only if it is still empty.
			if(dream != null) {
				loadDreamDetail(dream.getId());
			}
			
			if(imagesCache != null && imagesCache.length > 0) {
				List<String> imageList = new ArrayList<String>();
				// Image paths whose files are no longer on disk are dropped; if none remain, the
				// card stays as it is.
				for(String image : imagesCache) {
					File file = new File(image);
					if(file.isFile() && file.exists()) {
						imageList.add(image);
					}
				}
				
				if(!imageList.isEmpty()) {
					String[] imageArray = new String[imageList.size()];
					imageList.toArray(imageArray);
					
					photoCard.setVisibility(View.VISIBLE);
					photoCard.setPhotoCount(imageArray.length);
					photoCard.loadPhotos(true, 0, 0, imageArray);
				}
			}
			
			// true even when the draft had no text, so onCreate skips the topic pre-fill and the
			// automatic keyboard.
			result = true;
		}
		
		return result;
	}
	
	/**
	 * A requester that is not a TextView moves the cursor to the end. The delayed call in onCreate
	 * passes txtContent, an EditText, so the cursor stays where it was.
	 */
	public void showIME(View requester) {
		if(!(requester instanceof TextView)) {
			txtContent.setSelection(txtContent.getText().length());
		}
		
		txtContent.requestFocus();
		imManager.showSoftInput(txtContent, 
				InputMethodManager.SHOW_FORCED);
	}
	
	/**
	 * Goes through onBackPressed so the draft prompt also applies to the title-bar back button.
	 */
	public void onBackClick(View v) {
		imManager.hideSoftInputFromWindow(txtContent.getWindowToken(), 0);
		onBackPressed();
	}
	
	public void showDreamChooser(View v) {
		imManager.hideSoftInputFromWindow(txtContent.getWindowToken(), 0);
		DreamChooserActivity.startActivity(this);
	}
	
	public void showImageChooser(View v) {
		imManager.hideSoftInputFromWindow(txtContent.getWindowToken(), 0);
		TenYearsAlbumActivity.startActivity(this, 9, 0);
	}
	
	public void showTopics(View v) {
		imManager.hideSoftInputFromWindow(txtContent.getWindowToken(), 0);
		TopicChooserActivity.startActivity(this);
	}
	
	/**
	 * The quick-topic button reveals the topic bar the first time, unless a topic came from the
	 * intent, and then inserts an empty pair of '#' at the cursor.
	 */
	public void insertTopic(View topicQuickBtn) {
		if(topic == null && topicBar.getVisibility() != View.VISIBLE) {
			topicBar.setVisibility(View.VISIBLE);
		}

		insertTopic((String)null);
	}
	
	/**
	 * 在文本光标位置插入话题
	 */
	private void insertTopic(String displayText) {
		int topicTagLength = 1;
		String topicTag = "#";
		int selectionStart = txtContent.getSelectionStart();
		int selectionEnd = txtContent.getSelectionEnd();
		Editable inputText = txtContent.getText();
		
		if(displayText == null || displayText.isEmpty()) {
			// With no selection, "##" is inserted and the cursor placed between the two marks;
			// "ab" with the cursor at 2 becomes "ab##" with the cursor at 3.
			if(selectionStart == selectionEnd) {
				inputText.insert(selectionStart, topicTag + topicTag);
				txtContent.setSelection(selectionStart + topicTagLength);
			} else {
				// The closing mark is inserted first so selectionStart still points at the right
				// place; "abcd" with 1..3 selected becomes "a#bc#d" with 2..4 ("bc") selected.
				inputText.insert(selectionEnd, topicTag);
				inputText.insert(selectionStart, topicTag);
				txtContent.setSelection(selectionStart + topicTagLength, selectionEnd + topicTagLength);
			}
		} else {
			boolean isTopicTagInPosition = false;
			
			// Checks whether the cursor sits between two adjacent '#' marks, such as an empty pair
			// left by the quick-topic button; the bounds check keeps both charAt calls in range.
			if(selectionStart > 0 && selectionStart < inputText.length()) {
				isTopicTagInPosition = inputText.charAt(selectionStart - 1) == '#'
						&& inputText.charAt(selectionStart) == '#';
			}
			
			// Inside an existing pair, the display text loses its own '#' marks and the offset
			// drops to 0, so the bare name fills the pair and all of it is selected.
			if(isTopicTagInPosition) {
				displayText = displayText.replaceAll("#", "");
				topicTagLength = 0;
			}
			
			inputText.insert(selectionStart, displayText);
			// With an offset of 1, the selection leaves out the first and last inserted
			// characters: a three-character text inserted at 5 gives the selection 6..7, its
			// middle character.
			txtContent.setSelection(selectionStart + topicTagLength, displayText.length() + selectionStart - topicTagLength);
		}
	}
	
	public void onNextClick(View v) {
		imManager.hideSoftInputFromWindow(txtContent.getWindowToken(), 0);
		// The overlay is started only after validation passes; every later path ends by stopping
		// it or by finishing the activity.
		if(validateInput()) {
			glassView.start(ResourceUtil.getString(this, R.string.submiting));
			
			String[] imagePaths = photoCard.getAllUrls();
			
			// getAllUrls returns null when no photos were added, so the post is sent at once with
			// no image fields.
			if(imagePaths == null) {
				publish(null);
			} else {
				uploadImages(imagePaths);
			}
		}
	}
	
	/**
	 * 验证内容合法性
	 * @return
	 */
	private boolean validateInput() {
		// A message id of 0 means the input is valid. Text is checked before the dream, so at most
		// one warning is shown.
		int msgid = 0;
		if(CommonUtil.isEmptyCharSequence(txtContent.getText())) {
			msgid = R.string.feed_must_has_desc;
		} else if(dream == null) {
			msgid = R.string.feed_must_has_dream;
		}
		
		if(msgid > 0) {
			ToastUtil.showWarningToast(this, msgid);
		}
		
		return msgid == 0;
	}
	
	/**
	 * 上传图片
	 * @param imagePaths
	 */
	private void uploadImages(final String[] imagePaths) {
		MultiImageUploadTask task = new MultiImageUploadTask(
			new MultiImageUploadTask.MultiUploadListener() {
				String progressFormat = ResourceUtil.getString(PublishMoodActivity.this, R.string.uploading_image_format);
				
				@Override
				public void onUploadFinished(String[] fileUrls, boolean userCanceled, boolean allSuccess) {
					// Only non-null URLs, meaning successful uploads, are kept, each prefixed with
					// the image host base. A partial upload still publishes the images that
					// succeeded.
					List<String> fileNames = new ArrayList<String>();
					for(String uploadedUrl : fileUrls) {
						if(uploadedUrl != null) {
							// 将获取的图片URL组装成外链上传网址
							fileNames.add("http://images.example" + uploadedUrl);
						}
					}
					
					if(!fileNames.isEmpty()) {
						publish(fileNames);
					} else {
						// A user cancel with nothing uploaded stops quietly; any other failure
						// shows a warning first.
						if(!userCanceled) {
							ToastUtil.showWarningToast(PublishMoodActivity.this, R.string.upload_image_failed);
						}
						glassView.stop();
					}
				}
				
				@Override
				public void onProgressUpdate(int finished) {
					// The progress text is formatted from the finished count and the total number
					// of images, for example 2 of 5.
					glassView.setInfo(MessageFormat.format(progressFormat, 
							finished, imagePaths.length), false);
				}
			}
		);
		
		try {
			task.execute(imagePaths);
		} catch(Throwable e) {
			glassView.stop();
		}
	}
	
	/**
	 * 发布动态
	 * @param fileNames
	 */
	private void publish(List<String> fileNames) {
		glassView.setInfo(ResourceUtil.getString(this, R.string.publishing));
		String surfaceUrl = null, fileNameList = null;
		
		// The first uploaded image becomes the cover URL. The list's toString "[a, b]" loses its
		// spaces and brackets, giving "a,b".
		if(fileNames != null) {
			surfaceUrl = fileNames.get(0);
			fileNameList = fileNames.toString().replaceAll(" |\\[|\\]", "");
		}
		
		String content = CommonUtil.trimBoth(txtContent.getText().toString());
		// dream is non-null here because validateInput rejects a missing dream before any publish
		// path starts.
		String dreamId = String.valueOf(dream.getId());
		
		ActionProperty actionProperty = new ActionProperty(this, R.xml.action_mood_add);
		// The values are matched by position to the arguments defined in action_mood_add; the two
		// null positions are left unset.
		actionProperty.fillArgumentValues(
					RuntimeInfo.getToken(this), dreamId, null, content, surfaceUrl, fileNameList, null);
		
		ApiAction<RootObject> action = new ApiAction<RootObject>(this, actionProperty, new ApiAction.OnSuccessListener<RootObject>() {
			
			@Override
			public void onSuccess(ApiAction<RootObject> action, ApiResponse<RootObject> response) {
				glassView.stop();
				
				ToastUtil.showSuccessToast(PublishMoodActivity.this, R.string.publish_success);
				// The detail request is started before finish and broadcasts from its own callback
				// after the screen has closed.
				loadDetailAndSendMessage(response.getData().getId());
				// 动态发送成功以后，关闭发布页面
				PublishMoodActivity.this.finish();
			}
			
		}, new ApiAction.OnFailListener<RootObject>() {
			
			@Override
			public void onFail(ApiAction<RootObject> action) {
				glassView.stop();
			}
			
			@Override
			public void onEmpty(ApiAction<RootObject> action) {
				// An empty response is handled as a failure, which only stops the overlay.
				onFail(action);
			}
		});
		
		action.execute(new TypeReference<ApiResponse<RootObject>>(){});
	}
	
	/**
	 * Fetches the created mood by id and broadcasts it as a FeedAdded feed so other screens can
	 * show it; failures are silent and there is no failure listener.
	 */
	private void loadDetailAndSendMessage(int moodId) {
		ActionProperty actionProperty = new ActionProperty(this, R.xml.action_feed_detail, 
				"moodDetail");
		actionProperty.fillArgumentValues(RuntimeInfo.getToken(this), String.valueOf(moodId));
		
		ApiAction<RootObject> action = new ApiAction<RootObject>(this, actionProperty, new ApiAction.OnSuccessListener<RootObject>() {
			
			@Override
			public void onSuccess(ApiAction<RootObject> action,
					ApiResponse<RootObject> response) {
				RootObject result = response.getData();
				
				Serializable feed = Feed.createFeed(result);
				Intent data = new Intent(TenYearsConst.BroadcastAction.FeedAdded.name());
				data.putExtra("feed", feed);
				// The source class name lets receivers tell that the feed came from this screen.
				data.putExtra("broadcast_source", PublishMoodActivity.class.getName());
				
				PublishMoodActivity.this.sendBroadcast(data);
			}
			
		}, null);
		
		action.setShowErrorInfo(false);
		action.execute(new TypeReference<ApiResponse<Mood>>(){});
	}
	
	private void loadDreamDetail(int dreamId) {
		ActionProperty actionProperty = new ActionProperty(this, R.xml.action_feed_detail, 
				"dreamDetail");
		actionProperty.fillArgumentValues(RuntimeInfo.getToken(this), String.valueOf(dreamId));
		
		ApiAction<Dream> action = new ApiAction<Dream>(this, actionProperty, new ApiAction.OnSuccessListener<Dream>() {

			@Override
			public void onSuccess(ApiAction<Dream> action,
					ApiResponse<Dream> response) {
				Dream result = response.getData();
				// The fetched title is used only when the button is still empty, so a title from
				// the intent or the chooser is never overwritten.
				if(btnDream.getText().length() == 0) {
					btnDream.setText(result.getTitle());
				}
			}
		}, null);
		
		action.setShowErrorInfo(false);
		action.execute(new TypeReference<ApiResponse<Dream>>(){});
	}
	
	private void loadFirstTopic() {
		ActionProperty actionProperty = new ActionProperty(this, R.xml.action_topics, 
				"topic");
		// Only the first topic of the response is used, to fill the quick-topic bar.
		actionProperty.fillArgumentValues(RuntimeInfo.getToken(this), "1", "0", "1");
		
		ApiAction<List<Topic>> action = new ApiAction<List<Topic>>(this, actionProperty, new ApiAction.OnSuccessListener<List<Topic>>() {

			@Override
			public void onSuccess(ApiAction<List<Topic>> action,
					ApiResponse<List<Topic>> response) {
				List<Topic> topics = response.getData();
				
				if(topics != null && !topics.isEmpty()) {
					fillValuesForTopicBar(topics.get(0));
				}
			}
		}, null);
		
		action.setShowErrorInfo(false);
		action.execute(new TypeReference<ApiResponse<List<Topic>>>(){});
	}
}
