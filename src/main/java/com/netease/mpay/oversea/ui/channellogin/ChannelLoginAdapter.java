/*
 * Turns a list of channel items into clickable login buttons, each showing the item's icon as its
 * background, plus its text and text colour. Views are built either for a GridView that asks for
 * them or for a caller that calls getView directly with a null convertView. A tap on any button is
 * debounced and passed to the shared LoginActionListener with that row's login type.
 */
package com.netease.mpay.oversea.ui.channellogin;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.ui.ChannelItem;
import com.netease.mpay.oversea.ui.ChannelLoginActivity;
import com.netease.mpay.oversea.widget.ChannelBackgroundDrawable;
import com.netease.mpay.oversea.widget.WindowUtil;

import java.util.ArrayList;

public class ChannelLoginAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<ChannelItem<ChannelItem.ChannelHint>> items;
    private ChannelLoginActivity.LoginActionListener listener;
    private boolean landscape;

    /**
     * Index 0 is the normal button layout and index 1 the small one; getView picks between them.
     */
    private static final int layoutIds[] = new int[] {
            R.layout.netease_mpay_oversea__channel_login_item,
            R.layout.netease_mpay_oversea__channel_login_item_small
    };

    public ChannelLoginAdapter(Activity activity,
                               boolean landscape,
                               ArrayList<ChannelItem<ChannelItem.ChannelHint>> items,
                               ChannelLoginActivity.LoginActionListener listener) {
        // The application context is kept in preference to the activity, with the activity used
        // only when no application context is returned.
        this.context = activity.getApplicationContext();
        if(this.context == null) {
            this.context = activity;
        }
        this.items = items;
        this.listener = listener;
        this.landscape = landscape;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        ChannelItem<ChannelItem.ChannelHint> item = items.get(i);
        if(convertView == null) {
            // For example, a MORE item in portrait gets index 1 and the small layout, while the
            // same item in landscape, or any other channel, gets index 0.
            int layoutIdIndex = 0;
            if(item.channel == LoginType.MORE && !landscape) {
                // 竖屏时“更多”按钮使用小尺寸布局
                layoutIdIndex = 1;
            }
            convertView = LayoutInflater.from(context).inflate(layoutIds[layoutIdIndex], parent, false);
        }
        ImageView background = (ImageView) convertView.findViewById(R.id.netease_mpay_oversea__switch_channel_background);
        // Clearing the background resource first drops any earlier resource background before the
        // new drawable is set.
        background.setBackgroundResource(0);
        ChannelBackgroundDrawable drawable = new ChannelBackgroundDrawable(item.data.button.getIcon());
        // setBackground exists only from API 16; older versions get the same drawable through the
        // deprecated setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            background.setBackground(drawable);
        else
            background.setBackgroundDrawable(drawable);

        TextView textView = (TextView) convertView.findViewById(R.id.netease_mpay_oversea__switch_channel_text);
        textView.setText(item.data.button.getText());
        textView.setTextColor(item.data.button.getTextColor());


        // Copied into a final local so the anonymous listener captures this row's login type.
        final LoginType loginType = item.channel;
        convertView.setOnClickListener(new WindowUtil.DebouncedClickListener() {

            @Override
            protected void onDebouncedClick(View view) {
                if(listener != null) {
                    listener.onLoginTypeSelected(loginType);
                }
            }
        });
        return convertView;
    }
}
