/*
 * Shows users passed in through the intent as swipeable cards and follows each user swiped with
 * type 1. Callers launch it through the static startActivity, which stores the list under
 * "dreamer_referee"; onCreate reads it back and fills the CardSlidePanel. Each vanished card
 * triggers onCardVanish. That may send a fire-and-forget follow request and bounce the matching
 * button, and after the last card it clicks the home button, which finishes the screen with a
 * fade.
 */
package me.tenyears.futureline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.alibaba.fastjson.TypeReference;

import java.io.Serializable;
import java.util.List;

import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.futureline.beans.Relationship;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.utils.AnimatorUtil;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.views.CardSlidePanel;

public class RefereeCardActivity extends TenYearsActivity {
	
	private CardSlidePanel.CardSwitchListener cardSwitchListener;
	private List<User> userList;
	private ImageButton card_left_btn, card_right_btn;
	
	public static void startActivity(Activity activity, List<User> userList){
		Intent intent = new Intent(activity, RefereeCardActivity.class);
		// The list must be a Serializable implementation, such as ArrayList, or this cast throws.
		intent.putExtra("dreamer_referee", (Serializable) userList);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.referee_card_layout);
		
		CommonUtil.hideStatusBarIfSupported(this);
		// The unchecked cast relies on startActivity having stored a List of User under this key.
		userList = (List<User>) getIntent().getSerializableExtra("dreamer_referee");

		card_left_btn = (ImageButton) findViewById(R.id.card_left_btn);
		card_right_btn = (ImageButton) findViewById(R.id.card_right_btn);
		
		initView(userList);
		
		CommonUtil.resetTopViewHeight(this, CommonUtil.getContentView(this));
	}
	
	private void initView(final List<User> userList){
		final CardSlidePanel slidePanel = (CardSlidePanel) findViewById(R.id.image_slide_panel);
		cardSwitchListener = new CardSlidePanel.CardSwitchListener() {

            @Override
            public void onShow(int index) {
            }

            @Override
            public void onCardVanish(int index, int type) {
            	// When the last card vanishes, the screen closes through the home button. That
            	// card is still followed with type 1.
            	if(index == userList.size()-1){
            		if (1 == type) followFriend(userList.get(index).getId());
            		findViewById(R.id.card_home_btn).performClick();
            	} else if (1 == type) {
            		followFriend(userList.get(index).getId());
            		AnimatorUtil.jumpAsSpring(card_right_btn);
            	} else {
            		AnimatorUtil.jumpAsSpring(card_left_btn);
            	}
            }

            @Override
            public void onItemClick(View cardView, int index) {
            }
        };
        slidePanel.setCardSwitchListener(cardSwitchListener);
		slidePanel.fillData(userList);
		
		findViewById(R.id.card_home_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Sends the follow request with the current token and the user id as a string; the result is
	 * ignored, because every listener is empty.
	 */
	private void followFriend(int userid) {
		ActionProperty actionProperty = new ActionProperty(this, R.xml.action_follow, "friendFollow");
		actionProperty.fillArgumentValues(RuntimeInfo.getToken(this), String.valueOf(userid));
		ApiAction<Relationship> action = new ApiAction<Relationship>(this, actionProperty,
				new ApiAction.OnSuccessListener<Relationship>() {
					@Override
					public void onSuccess(final ApiAction<Relationship> action,
							final ApiResponse<Relationship> response) {}
				}, new ApiAction.OnFailListener<Relationship>() {
					@Override
					public void onFail(final ApiAction<Relationship> action) {}

					@Override
					public void onEmpty(final ApiAction<Relationship> action) {}
				});
		action.execute(new TypeReference<ApiResponse<Relationship>>() {
		});
	}
	
	@Override
	public void finish() {
		// Every finish, including the one from the home button, plays the fade transition.
		super.finish();overridePendingTransition(R.anim.fade_in_short, R.anim.fade_out_short);
	}
}
