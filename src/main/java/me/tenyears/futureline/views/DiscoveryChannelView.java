/*
 * Builds eight channels in memory and, on load, binds them to the channel tiles placed in two row
 * containers of its layout. Each tile's tag holds its channel id, which is looked up in the map,
 * and a tap opens that channel's content screen. The load listener is called synchronously once
 * the tiles are filled, since no request is made.
 */
package me.tenyears.futureline.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.futureline.ChannelContentActivity;
import me.tenyears.futureline.R;
import me.tenyears.futureline.beans.Channel;
import me.tenyears.futureline.fragments.DiscoveryFragment;

public class DiscoveryChannelView extends LinearLayout {

    private Map<Integer, Channel> channelMap;

    public DiscoveryChannelView(Context context) {
        super(context);
        init();
    }

    public DiscoveryChannelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);
        Context context = getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.discovery_channel_view, this, true);
        DiscoveryModuleTitle moudleTitle = (DiscoveryModuleTitle) view.findViewById(R.id.moduleTitle);
        moudleTitle.initTitle(R.drawable.icon_discovery_channel, R.string.channel, CommonUtil.dp2pxInt(context, 7));
        moudleTitle.setMoreVisibility(View.GONE);

        // Channels are keyed by ids 1 to 8 taken from array position, so the icon and name arrays
        // must stay in matching order.
        channelMap = new HashMap<>();
        int[] resIcons = {
                R.drawable.icon_discovery_life,
                R.drawable.icon_discovery_study,
                R.drawable.icon_discovery_work,
                R.drawable.icon_discovery_inno,
                R.drawable.icon_discovery_healthy,
                R.drawable.icon_discovery_travel,
                R.drawable.icon_discovery_art,
                R.drawable.icon_discovery_love,
        };

        int[] resNames = {
                R.string.channel_life,
                R.string.channel_study,
                R.string.channel_work,
                R.string.channel_inno,
                R.string.channel_healthy,
                R.string.channel_travel,
                R.string.channel_art,
                R.string.channel_love
        };

        Channel channel;
        // The loop runs over resNames, so resIcons needs at least as many entries.
        for (int i = 0; i < resNames.length; i++) {
            channel = new Channel();
            channel.setId(i + 1);
            channel.setImageResId(resIcons[i]);
            channel.setTitle(ResourceUtil.getString(context, resNames[i]));
            channelMap.put(channel.getId(), channel);
        }
    }

    /**
     * Only direct children of the two rows are checked, and children that are not channel tiles
     * are skipped.
     */
    public void load(DiscoveryFragment.OnDataLoadedListener listener) {
        ViewGroup firstRowParent = (ViewGroup) findViewById(R.id.firstRowParent);
        ViewGroup secondRowParent = (ViewGroup) findViewById(R.id.secondRowParent);
        ViewGroup[] parents = {firstRowParent, secondRowParent};
        for (ViewGroup p : parents) {
            int cc = p.getChildCount();
            View v;
            for (int i = 0; i < cc; i++) {
                v = p.getChildAt(i);
                if (v instanceof DiscoveryChannelItemView) initItem((DiscoveryChannelItemView) p.getChildAt(i));
            }
        }
        if (listener != null) listener.onDataLoaded(this);
    }

    private void initItem(DiscoveryChannelItemView item) {
        // The tag must be a numeric string: tag "3" maps to the third icon and name. A non-numeric
        // tag throws NumberFormatException, and an id outside 1 to 8 gives a null channel that
        // fill then dereferences.
        final int id = Integer.parseInt(item.getTag().toString());
        final Channel channel = channelMap.get(id);
        item.fill(channel);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context is cast to Activity on each tap, so this view must be hosted in an
                // Activity.
                ChannelContentActivity.startActivity((Activity) getContext(), channel);
            }
        });
    }
}
