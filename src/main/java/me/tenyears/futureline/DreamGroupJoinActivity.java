/*
 * Lets the user apply to join a dream group by choosing one of their dreams and writing a reason.
 * The group arrives in the intent extra "dream_group"; the chosen dream returns through
 * onActivityResult from DreamChooserActivity. applyToJoin validates both, then sends either an
 * apply request with the reason, when the group's permission flag is true, or a direct join
 * request, and closes the screen without waiting for the reply. A successful direct join marks the
 * group joined and broadcasts DreamGroupJoined with it, the action DreamGroupHomeActivity listens
 * for to refresh its copy.
 */
package me.tenyears.futureline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;

import java.text.MessageFormat;

import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.ByteLengthFilter;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.DreamGroup;
import me.tenyears.futureline.beans.RootObject;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.utils.TenYearsUtil;

public class DreamGroupJoinActivity extends TenYearsActivity {

    private Button btnDream;
    private EditText txtReason;
    /**
     * Stays null until the chooser returns a dream; validateInput blocks submission while it is
     * null.
     */
    private Dream dream;
    private DreamGroup dreamGroup;
    
    public static void startActivity(Activity currentActivity,
            DreamGroup dreamGroup) {
        Intent intent = new Intent(currentActivity, DreamGroupJoinActivity.class);
        intent.putExtra("dream_group", dreamGroup);
        currentActivity.startActivity(intent);
        currentActivity.overridePendingTransition(R.anim.in_rightleft,
                R.anim.out_rightleft);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dreamGroup = (DreamGroup) getIntent().getSerializableExtra("dream_group");
        setContentView(R.layout.activity_dream_group_join);

        CommonUtil.setStatusBarColorIfSupported(this,
                ResourceUtil.getColor(this, R.color.main_blue));
        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.title)).setText(ResourceUtil.getString(this, R.string.apply_to_join));

        btnDream = (Button) findViewById(R.id.btnDream);
        txtReason = (EditText) findViewById(R.id.txtReason);

        Drawable rightDrawable = ResourceUtil.getDrawable(this, R.drawable.manu_arrow);
        int iconWidth = (int) TenYearsUtil.dp2px(this, 15);
        rightDrawable.setBounds(0, 0, iconWidth, iconWidth);
        btnDream.setCompoundDrawables(null, null, rightDrawable, null);
        
        // setFilters replaces any filters from the layout, so this byte-length filter with limit
        // 240 is the only one on the reason field.
        txtReason.setFilters(new InputFilter[] {
            new ByteLengthFilter(this, 240)
        });
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.in_leftright, R.anim.out_leftright);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result with request code 2 is taken; a cancelled chooser leaves any earlier
        // choice and the button text unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            dream = (Dream) data.getSerializableExtra("dream");
            btnDream.setText(dream.getTitle());
            // The button text turns black to show that a dream has been chosen.
            btnDream.setTextColor(ResourceUtil.getColor(this, R.color.black));
        }
    }

    public void onBackClick(View view) {
        onBackPressed();
    }

    public void showDreamChooser(View view) {
        DreamChooserActivity.startActivity(this, true);
    }
    
    private boolean validateInput() {
        // infoId stays 0 when input is valid. The dream is checked first, so with both missing
        // only the dream warning is shown.
        int infoId = 0;
        if (dream == null) {
            infoId = R.string.dream_group_must_has_dream;
        } else if (CommonUtil.isEmptyCharSequence(txtReason.getText())) {
            infoId = R.string.dream_group_must_has_reason;
        }
        
        if (infoId > 0) {
            ToastUtil.showWarningToast(this, infoId);
        }
        
        return infoId == 0;
    }
    
    public void applyToJoin(View view) {
        if (!validateInput()) {
            return;
        }
        
        // A true permission flag sends an application that carries the trimmed reason; otherwise
        // the user joins directly and the reason, though required by validation, is not sent.
        if (this.dreamGroup.getPermission()) {
            String reason = CommonUtil
                    .trimBoth(this.txtReason.getText().toString());
            ActionProperty actionProperty = new ActionProperty(this,
                    R.xml.action_dream_group_join_apply);
            // Values are filled in order: token, group id, dream id, reason; this order must match
            // the arguments declared in the action XML.
            actionProperty.fillArgumentValues(RuntimeInfo.getToken(this),
                    String.valueOf(this.dreamGroup.getId()),
                    String.valueOf(this.dream.getId()),
                    reason);
    
            ApiAction<RootObject> action = new ApiAction<RootObject>(this,
                    actionProperty, new ApiAction.OnSuccessListener<RootObject>() {
                        @Override
                        public void onSuccess(ApiAction<RootObject> action,
                                ApiResponse<RootObject> response) {
                            // The application context is used because this activity has already
                            // finished by the time the reply arrives.
                            ToastUtil.showSuccessToast(
                                    TenYearsApplication.getApplication(),
                                    R.string.join_dream_group_apply_sent);
                        }
                    }, null);
            action.execute(new TypeReference<ApiResponse<RootObject>>() {
            });
        } else {
            ActionProperty actionProperty = new ActionProperty(this,
                    R.xml.action_dream_group_join);
            actionProperty.fillArgumentValues(RuntimeInfo.getToken(this),
                    String.valueOf(this.dreamGroup.getId()),
                    String.valueOf(this.dream.getId()));
    
            ApiAction<RootObject> action = new ApiAction<RootObject>(this,
                    actionProperty, new ApiAction.OnSuccessListener<RootObject>() {
                        @Override
                        public void onSuccess(ApiAction<RootObject> action,
                                ApiResponse<RootObject> response) {
                            // Marks the group object held by this screen as joined before it is
                            // put into the broadcast, so receivers get the joined state.
                            dreamGroup.setIsJoined(true);
                            dreamGroup.afterJoined();
                            Context context = TenYearsApplication.getApplication();
                            String info = ResourceUtil.getString(context, R.string.join_dream_group_success_format);
                            info = MessageFormat.format(info, dreamGroup.getTitle()); 
                            ToastUtil.showSuccessToast(context, info);
                            
                            Intent broadcastData = new Intent(TenYearsConst.BroadcastAction.DreamGroupJoined.name());
                            broadcastData.putExtra("dream_group", dreamGroup);
                            // broadcast_source names this class as the sender.
                            broadcastData.putExtra("broadcast_source", DreamGroupJoinActivity.class.getName());
                            sendBroadcast(broadcastData);
                        }
                    }, null);
            action.execute(new TypeReference<ApiResponse<RootObject>>() {
            });  
        }

        // Runs right after the request is started on either branch, so success callbacks always
        // fire after the screen has closed, and failures have no listener here.
        finish();
    }
}
