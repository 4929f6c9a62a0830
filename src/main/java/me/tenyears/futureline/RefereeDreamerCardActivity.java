/*
 * Shows a list of recommended users as a stack of swipeable cards, taken from a serializable
 * intent extra. The card panel reports each card that leaves the stack. A swipe of type 1 sends a
 * follow request for that user, and each non-final card pulses the matching side button. When the
 * last card leaves, the activity closes through the home button's click handler.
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
import me.tenyears.common.utils.AnimatorUtil;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.futureline.beans.Relationship;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.views.RefereeDreamerCard;

/**
 * 推荐看客
 */
public class RefereeDreamerCardActivity extends TenYearsActivity {

    private List<User> userList;
    private RefereeDreamerCard.CardSwitchListener cardSwitchListener;

    private ImageButton card_left_btn;
    private ImageButton card_right_btn;


    /**
     * The list must itself be Serializable, for example an ArrayList, or the cast throws
     * ClassCastException before the activity starts.
     */
    public static void startActivity(Activity currentActivity,List<User> userList) {

        Intent intent=new Intent(currentActivity, RefereeDreamerCardActivity.class);
        intent.putExtra("dreamer_referee",(Serializable)userList);

        currentActivity.startActivity(intent);
        currentActivity.overridePendingTransition(R.anim.fade_in_short, R.anim.fade_out_short);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The status bar is hidden after the layout is set, and the top view height is reset once
        // the cards are filled.
        setContentView(R.layout.referee_dreamer_card_layout);

        CommonUtil.hideStatusBarIfSupported(this);
        Intent intent=getIntent();
        userList=(List<User>)intent.getSerializableExtra("dreamer_referee");

        card_left_btn=(ImageButton) findViewById(R.id.card_left_btn);
        card_right_btn=(ImageButton) findViewById(R.id.card_right_btn);

        initView(userList);
        CommonUtil.resetTopViewHeight(this, CommonUtil.getContentView(this));
    }

    /**
     * The listener is attached before fillData so that events from the filled cards reach it.
     */
    private void initView(final List<User> userList){
        RefereeDreamerCard slidePanel=(RefereeDreamerCard) findViewById(R.id.image_slide_panel);
        cardSwitchListener=new RefereeDreamerCard.CardSwitchListener(){
            @Override
            public void onShow(int index) {
            }

            @Override
            public void onCardVanish(int index,int type) {
                //判断是否到了列表的最后一个，到了则关闭页面
                if(index==userList.size()-1){
                    if(1==type){
                        followFriend(userList.get(index).getId());
                    }
                    findViewById(R.id.card_home_btn).performClick();
                }
                else{
                    if(1==type){
                        //若是向右滑，关注用户
                        followFriend(userList.get(index).getId());
                        // The pulse only animates the button as feedback for the swipe direction;
                        // the buttons are not wired to swipe cards here.
                        AnimatorUtil.jumpAsSpring(card_right_btn);
                    }else {
                        //若是向左滑
                        AnimatorUtil.jumpAsSpring(card_left_btn);
                    }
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
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * 关注用户
     * @param userid    用户ID
     */
    private void followFriend(int userid){
        //关注
        ActionProperty actionProperty=new ActionProperty(this, R.xml.action_follow, "friendFollow");
        // The token and the user id are passed in the order the follow action declares.
        actionProperty.fillArgumentValues(
                RuntimeInfo.getToken(this),
                String.valueOf(userid)
        );
        // Every callback is empty, so nothing is done with the follow result and a failure has no
        // visible effect.
        ApiAction<Relationship> action = new ApiAction<>(this, actionProperty, new ApiAction.OnSuccessListener<Relationship>() {
            @Override
            public void onSuccess(ApiAction<Relationship> action, ApiResponse<Relationship> response) {
            }
        }, new ApiAction.OnFailListener<Relationship>() {
            @Override
            public void onFail(ApiAction<Relationship> action) {
            }

            @Override
            public void onEmpty(ApiAction<Relationship> action) {
            }
        });
        action.execute(new TypeReference<ApiResponse<Relationship>>() {
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Uses the same short fade as the entry transition in startActivity.
        overridePendingTransition(R.anim.fade_in_short, R.anim.fade_out_short);
    }
}
