/*
 * Vertical tile showing a channel's icon above its name, built from an inflated layout. fill
 * copies the icon and title from a Channel and keeps the title for getName, which returns null
 * until fill has run.
 */
package me.tenyears.futureline.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.tenyears.common.views.TouchableImageView;
import me.tenyears.common.views.TouchableLinearLayout;
import me.tenyears.futureline.R;
import me.tenyears.futureline.beans.Channel;

public class DiscoveryChannelItemView extends TouchableLinearLayout {

    private ImageView iconView;
    private TextView txtName;
    private String name;

    public DiscoveryChannelItemView(Context context) {
        super(context);
        init();
    }

    public DiscoveryChannelItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);
        Context context = getContext();
        View v = LayoutInflater.from(context).inflate(R.layout.discovery_channel_item_view, this, true);
        iconView = (ImageView) v.findViewById(R.id.iconView);
        txtName = (TextView) v.findViewById(R.id.txtName);
        setLinkageViews(iconView, txtName);

        // Only a TouchableImageView icon is told to ignore clickability; a plain ImageView is left
        // as inflated.
        if (iconView instanceof TouchableImageView) {
            ((TouchableImageView) iconView).setIgnoreClickable(true);
        }
    }

    public void fill(Channel channel) {
        name = channel.getTitle();
        iconView.setImageResource(channel.getImageResId());
        txtName.setText(name);
    }

    public String getName() {
        return name;
    }
}
