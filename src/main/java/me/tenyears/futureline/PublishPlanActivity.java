/*
 * Builds the screen for creating a plan under a dream, or editing an existing one, and publishes
 * it to the server. The starting intent fixes the mode: a non-null plan extra means edit, and edit
 * mode prefills the fields. Create mode restores a stored draft, and on back it offers to save one
 * as JSON in the "pref_cache" preference. Publishing checks the input, sends an add or edit
 * request and then asks for the plan's detail. The detail comes back as a feed that is broadcast
 * as added or updated.
 */
package me.tenyears.futureline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.Serializable;
import java.util.Calendar;

import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.beans.Plan;
import me.tenyears.futureline.beans.RootObject;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.dialogs.DateChooserDialog;
import me.tenyears.futureline.dialogs.MessageDialog;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.utils.TenYearsUtil;
import me.tenyears.futureline.views.GlassView;

public class PublishPlanActivity extends TenYearsActivity implements DateChooserDialog.OnDateChosenListener{

	private static final int REQUEST_SELECT_DREAM=2;
	private View contentView;
	private TextView btnDate,btnDream;
	private EditText txtTitle;
	private GlassView glassView;
	private DateChooserDialog dateChooserDialog;
	private InputMethodManager imManager;
	private Dream dream;
	private Plan plan;
	private boolean isModify;
	private Calendar planDeadline;
	
	/**
	 * Either argument may be null; a non-null plan switches the new screen to edit mode. The
	 * slide-in transition is only used when editing.
	 */
	public static void startActivity(Activity currentActivity,Dream dream,Plan plan){
		Intent intent=new Intent(currentActivity, PublishPlanActivity.class);
		intent.putExtra("dream", dream);
		intent.putExtra("plan", plan);
		currentActivity.startActivity(intent);
		if(plan!=null){
			currentActivity.overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
		}
	}
	
	/**
	 * Reads the dream and plan extras, sets the mode, and wires the views. It then fills the
	 * fields from the plan in edit mode, or from a draft in create mode.
	 */
	@SuppressLint("InflateParams") 
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish_plan);
		CommonUtil.setStatusBarColorIfSupported(this, ResourceUtil.getColor(this, R.color.main_blue));

		imManager=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		Intent intent=getIntent();
		this.dream=(Dream)intent.getSerializableExtra("dream");
		this.plan=(Plan)intent.getSerializableExtra("plan");
		isModify=plan!=null;
		
		findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.title)).setText(isModify?R.string.edit_plan:R.string.create_plan);
		Button btnOk=(Button)findViewById(R.id.btnNext);
		btnOk.setText(R.string.publish);
		btnOk.setVisibility(View.VISIBLE);
		
		contentView=CommonUtil.getContentView(this);
		txtTitle=(EditText)findViewById(R.id.txtDesc);
		btnDate=(TextView)findViewById(R.id.btnDate);
		
		btnDream=(TextView) findViewById(R.id.btnDream);
		glassView=(GlassView)findViewById(R.id.glassView);
		
		// One arrow drawable, sized to 15dp, is shared by the date button and, when no dream is
		// fixed, the dream button.
		Drawable rightDrawable=ResourceUtil.getDrawable(this, R.drawable.manu_arrow);
		int rightDrawableSize=(int)TenYearsUtil.dp2px(this, 15);
		rightDrawable.setBounds(0, 0, rightDrawableSize, rightDrawableSize);
		btnDate.setCompoundDrawables(null, null, rightDrawable, null);
		
		String titleHint=RuntimeInfo.getRandomHintText(this, "hint_text_plan");
		if(!TextUtils.isEmpty(titleHint)){
			txtTitle.setHint(titleHint);
		}
		
		// A dream given by the caller is locked in, since the button is disabled. Without one, the
		// button keeps the arrow and stays unfocusable so that taps reach the dream chooser rather
		// than giving it focus.
		if(dream != null){
			btnDream.setText(dream.getTitle());
			btnDream.setEnabled(false);
		}else{
			btnDream.setCompoundDrawables(null, null, rightDrawable, null);
			btnDream.setFocusable(false);
			btnDream.setFocusableInTouchMode(false);
		}
		
		if(isModify){
			fillValues(plan);
		}else{
			if(!restoreDraft()){
				// The keyboard is only raised for a fresh create with no restored draft. The 200ms
				// delay lets the window settle before focus and soft input are requested.
				txtTitle.postDelayed(new Runnable() {
					@Override
					public void run() {
						txtTitle.requestFocus();
						imManager.showSoftInput(txtTitle, InputMethodManager.SHOW_FORCED);
					}
				}, 200);
			}
		}
		
	}
	
	/**
	 * Deadlines are stored in seconds, so a value of 0 or less means none is set and the date
	 * button keeps its text. Otherwise, for example, 1000 becomes 1000000 ms in planDeadline.
	 */
	private void fillValues(Plan plan){
		txtTitle.setText(plan.getTitle());
		//将文本框中的内容光标移到最后
        txtTitle.setSelection(txtTitle.getText().length());
		long deadline=plan.getDeadline();
		if(deadline>0){
			planDeadline=Calendar.getInstance();
			planDeadline.setTimeInMillis(deadline*1000);
			btnDate.setText(TenYearsConst.DEFAULT_DATE_FORMAT.format(planDeadline.getTime()));
		}
	}
	
	@Override
	public void onBackPressed() {
		// If saveDraft showed its dialog, closing is left to the dialog's buttons, so super is not
		// called here.
		if(!saveDraft()){
			super.onBackPressed();
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		// Uses the left-to-right exit animation for every close, the reverse of the edit-mode
		// entry.
		overridePendingTransition(R.anim.in_leftright, R.anim.out_leftright);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result with request code REQUEST_SELECT_DREAM replaces the dream and its
		// button text; anything else is ignored.
		if(resultCode==Activity.RESULT_OK){
			switch (requestCode) {
				case REQUEST_SELECT_DREAM:
					dream=(Dream)data.getSerializableExtra("dream");
					btnDream.setText(dream.getTitle());
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * 保存草稿
	 * @return 是否弹出了保存草稿的确认框
	 */
	private boolean saveDraft(){
		// The deadline is turned into seconds to match fillValues and publish, with 0 meaning
		// none.
		boolean result=false;
		final String planTitle=txtTitle.getText().toString().trim();
		long deadlineSeconds=0;
		if(planDeadline!=null){
			deadlineSeconds=planDeadline.getTimeInMillis()/1000;
		}
		// A draft is offered only in create mode and only if something is set. A dream passed in
		// by the caller counts, even with nothing typed.
		if(!isModify&&(dream!=null||!planTitle.isEmpty()||deadlineSeconds>0)){
			String title=ResourceUtil.getString(this,R.string.publish);
			String info=ResourceUtil.getString(this,R.string.whether_save_draft);
			final long deadline=deadlineSeconds;
			MessageDialog.showDefaultConfirmDialog(
						this,
						title,
						info,
						ResourceUtil.getString(this,R.string.save),
			 new Runnable(){
			    	@Override
			    	public void run() {
			    		// Only the dream, title and deadline are kept in the draft; it overwrites
			    		// any earlier draft under the Plan class name key.
			    		Plan plan=new Plan();
			    		plan.setDream(dream);
			    		plan.setTitle(planTitle);
			    		plan.setDeadline(deadline);
			    		String json=JSONObject.toJSONString(plan);
			    		RuntimeInfo.updatePreferenceValue(PublishPlanActivity.this, "pref_cache", Plan.class.getSimpleName(), json, true);
			    		// Both buttons call the superclass back handling directly, because calling
			    		// onBackPressed here would run saveDraft again and reopen the dialog.
			    		PublishPlanActivity.super.onBackPressed();
			    	}
			    },new Runnable() {
			        @Override
			        public void run() {
			        	PublishPlanActivity.super.onBackPressed();
			        }
			    });
			result=true;
		}
		return result;
	}
	
	/**
	 * 恢复草稿
	 * @return 是否恢复了草稿
	 */
	private boolean restoreDraft(){
		// A non-empty stored JSON is read as a Plan. The stored value is cleared before parsing,
		// so a draft is restored at most once.
		boolean result=false;
		String json=RuntimeInfo.getPreferenceValue(this, "pref_cache", Plan.class.getSimpleName());
		if(json!=null&&!json.isEmpty()){
			RuntimeInfo.updatePreferenceValue(this, "pref_cache", Plan.class.getSimpleName(), null, true);
			Plan plan=JSONObject.parseObject(json, Plan.class);
			fillValues(plan);
			// The draft's dream is used only when the intent gave none.
			if(dream==null){
				dream=plan.getDream();
				if(dream!=null){
					// The dream from the draft may only hold an id, so its title is fetched from
					// the server and filled in later.
					loadDreamDetail(dream.getId());
				}
			}
			result=true;
		}
		return result;
	}
	
	public void onBackClick(View btnBack){
		imManager.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
		onBackPressed();
	}
	
	/**
	 * The dialog is created lazily and reused; each opening preselects the current deadline, which
	 * may be null.
	 */
	public void showDateChooser(View btnDate){
		imManager.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
		if(dateChooserDialog==null){
			dateChooserDialog=new DateChooserDialog(this, null);
			dateChooserDialog.setOnDateChosenListener(this);
		}
		dateChooserDialog.selectDate(planDeadline);
		dateChooserDialog.show();
	}
	
	public void showDreamChooser(View btnArea){
		imManager.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
		DreamChooserActivity.startActivity(this);
	}
	
	/**
	 * The glass overlay covers the screen until publish's callbacks stop it.
	 */
	public void onNextClick(View btnNext){
		imManager.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
		if(validateInput()){
			glassView.start(ResourceUtil.getString(this, R.string.submiting));
			publish();
		}
	}
	
	private boolean validateInput(){
		// The dream is checked before the title, so at most one warning is shown, and a result of
		// 0 means the input is valid.
		int infoId=0;
		if(dream==null){
			infoId=R.string.feed_must_has_dream;
		}else if(CommonUtil.isEmptyCharSequence(txtTitle.getText())){
			infoId=R.string.no_plan_content_hint;
		}
		if(infoId>0){
			ToastUtil.showWarningToast(this, infoId);
		}
		return infoId==0;
	}
	
	private void publish(){
		String title=CommonUtil.trimBoth(txtTitle.getText().toString());
		// With no deadline chosen, "0" is sent; otherwise it is the deadline in epoch seconds.
		String deadline=String.valueOf(planDeadline==null?0:planDeadline.getTimeInMillis()/1000);
		ActionProperty actionProperty;
		if(isModify){
			//编辑计划
			actionProperty=new ActionProperty(this, R.xml.action_plan_edit);
			// The edit action takes eight positional arguments and the add action five; the nulls
			// hold the places of arguments this screen does not set.
			actionProperty.fillArgumentValues(
						RuntimeInfo.getToken(this),
						String.valueOf(plan.getId()),				//ID
						title,										//标题
						null,
						null,
						null,
						deadline,									//截止日期
						null
			);
		}else{
			//创建计划
			actionProperty=new ActionProperty(this, R.xml.action_plan_add);
			actionProperty.fillArgumentValues(
						RuntimeInfo.getToken(this),
						String.valueOf(dream.getId()),				//梦想ID
						title,										//标题
						null,
						deadline									//截止日期
			);
		}
		ApiAction<RootObject> action=new ApiAction<RootObject>(this, actionProperty, new ApiAction.OnSuccessListener<RootObject>() {
			@Override
			public void onSuccess(
					ApiAction<RootObject> action,
					ApiResponse<RootObject> response) {
				glassView.stop();
				ToastUtil.showSuccessToast(PublishPlanActivity.this, R.string.publish_success);

				// 获取完整详情并发送广播
				loadDetailAndSendMessage(isModify ? plan.getId() : response.getData().getId());

				// The screen closes right after the detail request is started, without waiting for
				// its result.
				finish();
			}
		}, new ApiAction.OnFailListener<RootObject>() {
			@Override
			public void onFail(ApiAction<RootObject> action) {
				glassView.stop();
			}
			@Override
			public void onEmpty(ApiAction<RootObject> action) {
				onFail(action);
			}
		});
		action.execute(new TypeReference<ApiResponse<RootObject>>() {});
	}
	/**
	 * 获取完整的Feed详情 并且 发送广播更新Feed修改状态
	 * @param id 计划ID
     */
	private void loadDetailAndSendMessage(int id){
		// 再次请求Detail的Action, 获取完整的信息
		ActionProperty actionProperty=new ActionProperty(this, R.xml.action_feed_detail,"planDetail");
		// Failures are silent here: there is no fail listener and error display is turned off.
		actionProperty.fillArgumentValues(
				RuntimeInfo.getToken(this),
				String.valueOf(id)
		);
		ApiAction<RootObject> action=new ApiAction<RootObject>(this, actionProperty, new ApiAction.OnSuccessListener<RootObject>() {
			@Override
			public void onSuccess(
					ApiAction<RootObject> action,
					ApiResponse<RootObject> response) {
				RootObject responseData = response.getData();
				Serializable feed = Feed.createFeed(responseData);

				// 更新Feed的broadcast消息
				Intent intent = new Intent(isModify?TenYearsConst.BroadcastAction.FeedUpdated.name():TenYearsConst.BroadcastAction.FeedAdded.name());
				intent.putExtra("feed", feed);
				intent.putExtra("broadcast_source",PublishPlanActivity.class.getName());
				sendBroadcast(intent);
			}
		}, null);
		action.setShowErrorInfo(false);
		action.execute(new TypeReference<ApiResponse<Plan>>() {});
	}

	/**
	 * 加载梦想信息
	 */
	private void loadDreamDetail(int id){
		ActionProperty actionProperty=new ActionProperty(this, R.xml.action_feed_detail, "dreamDetail");
		actionProperty.fillArgumentValues(
			RuntimeInfo.getToken(this),
			String.valueOf(id)
		);
		ApiAction<Dream> action=new ApiAction<>(this, actionProperty,new ApiAction.OnSuccessListener<Dream>() {
			@Override
			public void onSuccess(
					ApiAction<Dream> action,
					ApiResponse<Dream> response) {
				Dream dream=response.getData();
				// The title is only filled if the button is still empty, so it does not overwrite
				// a dream chosen in the meantime.
				if(btnDream.getText().length() == 0){
					btnDream.setText(dream.getTitle());
				}
			}
		},null);
		action.setShowErrorInfo(false);
		action.execute(new TypeReference<ApiResponse<Dream>>() {});
	}
	
	@Override
	public boolean onDateChosen(int year, int month, int day) {
		boolean result=true;
		Calendar planDate=Calendar.getInstance();
		Calendar now=Calendar.getInstance();
		planDate.set(year, month-1, day);
		now.set(Calendar.HOUR, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		if(planDate.getTimeInMillis()<now.getTimeInMillis()){
			ToastUtil.showWarningToast(this, R.string.realize_date_incorrect);
			result=false;
		}else{
			btnDate.setText(TenYearsConst.DEFAULT_DATE_FORMAT.format(planDate.getTime()));
			planDeadline=planDate;
		}
		return result;
	}
}
