/*
 * Feeds a list of login channel entries to a grid of buttons. Each button shows the channel's icon
 * as a background drawable, plus its text and text colour, and starts that provider's login when
 * tapped. Views are recycled through convertView, so getView resets the background, text and
 * listener on every call. Item ids are simply positions.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.mpay.oversea.MpayLoginCallback;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.login.LoginScene;
import com.netease.mpay.oversea.login2.LoginLauncher;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.widget.ChannelBackgroundDrawable;
import com.netease.mpay.oversea.widget.WindowUtil;

import java.util.ArrayList;

class ChannelGridAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * Kept by reference; count and items are read straight from it on each call.
     */
    private ArrayList<ChannelItem<ChannelItem.ChannelHint>> channels;
    private String appId;
    private MpayLoginCallback callback;
    /**
     * Scene put into every LoginData this adapter builds; LoginChannelPage passes SWITCH_ACCOUNT.
     */
    private LoginScene loginType;

    ChannelGridAdapter(Activity activity, String appId, LoginScene loginType,
                       ArrayList<ChannelItem<ChannelItem.ChannelHint>> channels, MpayLoginCallback callback) {
        this.activity = activity;
        this.channels = channels;
        this.appId = appId;
        this.loginType = loginType;
        this.callback = callback;
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Object getItem(int position) {
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ChannelItem<ChannelItem.ChannelHint> item = channels.get(position);

        View button;
        // Inflates only when there is no recycled view; attachToRoot is false because the GridView
        // adds the returned view itself.
        if (null == convertView) {
            button = ((LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.netease_mpay_oversea__login_channel_item, parent, false);
        } else {
            button = convertView;
        }

        ImageView bgView = (ImageView) button.findViewById(R.id.netease_mpay_oversea__switch_channel_background);
        // Clears a resource background left on a recycled view before the new drawable is set.
        bgView.setBackgroundResource(0); // Reset the background.

        ChannelBackgroundDrawable drawable = new ChannelBackgroundDrawable(item.data.button.getIcon());
        // setBackground needs API 16 (Jelly Bean); older devices use setBackgroundDrawable.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            bgView.setBackground(drawable);
        } else {
            bgView.setBackgroundDrawable(drawable);
        }

        TextView channelTextView = (TextView) button.findViewById(R.id.netease_mpay_oversea__switch_channel_text);
        channelTextView.setText(item.data.button.getText());
        channelTextView.setTextColor(item.data.button.getTextColor());

        final LoginType type = item.channel;
        // The listener is replaced on every bind, so a recycled view launches the channel at its
        // current position.
        button.setOnClickListener(new WindowUtil.DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View v) {
                // A fresh LoginData is built per tap from appId, scene and callback; the callback
                // is null when created by LoginChannelPage.
                TransmissionData.LoginData loginData = new TransmissionData.LoginData(appId, loginType, callback);
                LoginLauncher.loginWithProvider(activity, type, loginData);
            }
        });
        return button;
    }
}
