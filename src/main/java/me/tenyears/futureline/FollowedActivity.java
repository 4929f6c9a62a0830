/*
 * Shows the followed list for the user passed in the intent: onCreate reads the User extra, hands
 * it to FollowedView.init and then calls load(false), in that order.
 */
package me.tenyears.futureline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.views.FollowedView;

public class FollowedActivity extends TenYearsActivity {

    /**
     * Stores the user as a serializable extra and slides the new screen in from the right.
     */
    public static void startActivity(Activity currentActivity, User user) {
        Intent intent = new Intent(currentActivity, FollowedActivity.class);
        intent.putExtra("user", user);
        currentActivity.startActivity(intent);
        currentActivity.overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_followed);

        CommonUtil.setStatusBarColorIfSupported(this, ResourceUtil.getColor(this, R.color.main_blue));

        View backButton = findViewById(R.id.btnBack);
        backButton.setVisibility(View.VISIBLE);

        TextView txtTitle = (TextView) findViewById(R.id.title);
        txtTitle.setText(R.string.follow);


        // init runs before load, so the view knows which user's list to fetch.
        FollowedView followedView = (FollowedView) findViewById(R.id.followedView);

        User user = (User) getIntent().getSerializableExtra("user");
        followedView.init(user);
        followedView.load(false);

    }

    @Override
    public void finish() {
        super.finish();
        // Plays the reverse of the slide used when the screen opened.
        overridePendingTransition(R.anim.in_leftright, R.anim.out_leftright);
    }


    public void onBackClick(View view) {
        // Wired from the back button in the layout; it reuses the system back handling, which ends
        // in finish().
        onBackPressed();
    }
}
