/*
 * Video recorder screen that adds itself to ActivityMap under its class name in onCreate and
 * removes that entry in finish, so it is listed only while open.
 */
package me.tenyears.futureline;

import android.os.Bundle;

import me.tenyears.chat.activity.RecorderVideoActivity;
import me.tenyears.common.utils.ActivityMap;

public class HXRecorderVideoActivity extends RecorderVideoActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityMap.getInstance().addActivity(this.getClass().getName(), this);
    }

    @Override
    public void finish() {
        super.finish();
        ActivityMap.getInstance().removeActivity(this.getClass().getName());
    }
}
