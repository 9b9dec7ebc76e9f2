/*
 * Builds the main channel login screen: a column of login buttons from the session's allowed
 * providers, a close control, and a row offering the last used login type. onCreateView inflates
 * the skinned layout and hands it to setupViews. setupViews builds the buttons through
 * ChannelLoginAdapter and reads the last login type from AccountStore for the configured channel
 * id. Every user action, and the case where no options exist, goes to the LoginActionListener
 * passed in through the Builder.
 */
package com.netease.mpay.oversea.ui.channellogin;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.storage.AccountStore;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.channel.SdkManager;
import com.netease.mpay.oversea.util.AndroidUtils;
import com.netease.mpay.oversea.config.GameConfig2;
import com.netease.mpay.oversea.skin.SkinManager;
import com.netease.mpay.oversea.ui.ChannelItem;
import com.netease.mpay.oversea.ui.ChannelLoginActivity;

import java.util.ArrayList;

public class ChannelLoginFragment extends Fragment {

    private ChannelLoginActivity.LoginActionListener listener;
    private String channelId;
    /**
     * Skin lookup used to map every view id before findViewById; set in onCreateView before
     * setupViews runs.
     */
    private SkinManager resources;

    /**
     * Last login type read in setupViews and reused later by the recent row's click handler.
     */
    private LoginType lastChannel;

    /**
     * Private so instances are configured only through Builder; returns this so build can chain
     * it.
     */
    private ChannelLoginFragment init(String channelId, ChannelLoginActivity.LoginActionListener listener) {
        this.listener = listener;
        this.channelId = channelId;
        return this;
    }

    public void setupViews(View view) {
        // The close control calls onMoreLogin rather than closing anything here.
        view.findViewById(resources.mapResourceId(R.id.netease_mpay_oversea__close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null)
                    listener.onMoreLogin();
            }
        });

        LinearLayout channelItems = (LinearLayout) view.findViewById(resources.mapResourceId(R.id.netease_mpay_oversea__channel_login_items));
        ArrayList<ChannelItem<ChannelItem.ChannelHint>> items = new ArrayList<>();
        ArrayList<GameConfig2.ProviderConfig> allowedProviders = SdkManager.getSessionState().getChannelInfos();
        boolean landscape = isLandscape();
        // The true flag and the current orientation are passed to buildLoginOptions; the more
        // dialog passes false for the same flag.
        items.addAll(ChannelLoginActivity.buildLoginOptions(getActivity(), channelId, allowedProviders, true, landscape));

        // With no allowed providers or no options built, no buttons are added and the listener is
        // sent to onMoreLogin instead.
        if(allowedProviders == null || allowedProviders.isEmpty() || items == null || items.isEmpty()) {
            if(listener != null) {
                listener.onMoreLogin();
            }
        } else {
            int count = items.size();
            ChannelLoginAdapter adapter = new ChannelLoginAdapter(getActivity(), landscape, items, listener);

            // Each row is inflated by calling getView with a null convertView and added straight
            // to the LinearLayout, so every option gets its own new view.
            for (int i = 0; i < count; ++i) {
                channelItems.addView(adapter.getView(i, null, channelItems));
            }
        }

        final View recentLayout = view.findViewById(resources.mapResourceId(R.id.netease_mpay_oversea__channel_login_last));

        lastChannel = new AccountStore(getActivity(), channelId).loginInfoStore().getLoginType();
        // Both null and UNKNOWN mean there is no usable previous login, so the recent row is
        // hidden.
        if(lastChannel != null && LoginType.UNKNOWN != lastChannel) {
            if(recentLayout != null) {
                recentLayout.setVisibility(View.VISIBLE);
            }

            // Only the small button's icon is used for the recent row.
            ChannelItem.ButtonInfo buttonInfo = ChannelItem.createSmallButton(getActivity(), lastChannel);
            TextView title = (TextView)view.findViewById(resources.mapResourceId(R.id.netease_mpay_oversea__channel_login_last_text));
            ImageView icon = (ImageView)view.findViewById(resources.mapResourceId(R.id.netease_mpay_oversea__channel_login_last_icon));
            if(title != null) {
                title.setText(AndroidUtils.getString(getActivity(), R.string.netease_mpay_oversea__login_channel_last_login));
            }
            if(icon != null) {
                icon.setImageDrawable(buttonInfo.getIcon());
            }
            if(recentLayout != null) {
                recentLayout.setVisibility(View.VISIBLE);
            }
        } else if(recentLayout != null){
            // INVISIBLE rather than GONE keeps the row's space in the layout.
            recentLayout.setVisibility(View.INVISIBLE);
        }
        if(recentLayout != null) {
            // The click handler is attached whatever the visibility and sends the stored
            // lastChannel to the listener.
            recentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onLoginTypeSelected(lastChannel);
                    }
                }
            });
        }
    }

    /**
     * Reads the activity's configuration, so it needs the fragment to be attached.
     */
    public boolean isLandscape() {
        return getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Assigned before setupViews because every lookup there goes through
        // resources.mapResourceId.
        resources = SkinManager.getInstance();

        View view = SkinManager.getInstance().inflateLayout(getActivity(),
                                                            R.layout.netease_mpay_overease__channel_login_home,
                                                            container,
                                                            false);

        setupViews(view);
        return view;
    }

    public static class Builder {
        private ChannelLoginActivity.LoginActionListener listener;
        private String channelId;


        public Builder setListener(ChannelLoginActivity.LoginActionListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setChannelId(String channelId) {
            this.channelId = channelId;
            return this;
        }

        /**
         * Unset builder fields stay null; a null listener makes every callback in the fragment a
         * no-op.
         */
        public ChannelLoginFragment build() {
            return new ChannelLoginFragment().init(channelId, listener);
        }
    }
}
