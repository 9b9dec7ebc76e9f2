/*
 * Shows every login option in a dialog grid built from the same session provider list as the main
 * screen. onCreateView inflates the skinned layout and fills it in setupViews. It then makes the
 * dialog window transparent, centered and full width. Choosing an option goes to the
 * LoginActionListener through ChannelLoginAdapter, while both close buttons and cancelling the
 * dialog report onBack. The listener and channel id are set through the Builder.
 */
package com.netease.mpay.oversea.ui.channellogin;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.TextView;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.channel.SdkManager;
import com.netease.mpay.oversea.util.AndroidUtils;
import com.netease.mpay.oversea.config.GameConfig2;
import com.netease.mpay.oversea.skin.SkinManager;
import com.netease.mpay.oversea.ui.ChannelItem;
import com.netease.mpay.oversea.ui.ChannelLoginActivity;
import com.netease.mpay.oversea.widget.WindowUtil;

import java.util.ArrayList;

public class ChannelLoginMoreDialog extends DialogFragment {

    private static final String TAG = "c";
    private ChannelLoginActivity.LoginActionListener listener;
    private String channelId;
    /**
     * Skin lookup for view ids; assigned in onCreateView before setupViews uses it.
     */
    private SkinManager resources;

    /**
     * Private so a dialog is configured only through Builder; returns this for chaining.
     */
    private ChannelLoginMoreDialog init(String channelId, ChannelLoginActivity.LoginActionListener listener) {
        this.channelId = channelId;
        this.listener = listener;
        return this;
    }

    public void setupViews(View view) {
        TextView textView = (TextView)view.findViewById(resources.mapResourceId(R.id.netease_mpay_oversea__channel_login_choose_text));
        // A null lookup result is skipped rather than dereferenced.
        if (textView != null)
            textView.setText(AndroidUtils.getString(getActivity(), R.string.netease_mpay_oversea__login_channel_choose_type));

        GridView gridView = (GridView) view.findViewById(resources.mapResourceId(R.id.netease_mpay_oversea__channel_login_more_items));
        ArrayList<ChannelItem<ChannelItem.ChannelHint>> items = new ArrayList<>();
        ArrayList<GameConfig2.ProviderConfig> allowedProviders = SdkManager.getSessionState().getChannelInfos();
        boolean landscape = isLandscape();
        // The false flag is the one difference from the main screen's call, which passes true.
        items.addAll(ChannelLoginActivity.buildLoginOptions(getActivity(), channelId, allowedProviders, false, landscape));
        // With no providers or no options, the grid gets no adapter and the listener is sent to
        // onMoreLogin.
        if(allowedProviders == null || allowedProviders.isEmpty() || items == null || items.isEmpty()) {
            if(listener != null) {
                listener.onMoreLogin();
            }
        } else {
            // Three columns in landscape and two in portrait; for example, six options fill two
            // rows in landscape and three in portrait.
            gridView.setNumColumns(landscape ? 3 : 2);
            gridView.setAdapter(new ChannelLoginAdapter(getActivity(), landscape, items, listener));
        }


        view.findViewById(resources.mapResourceId(R.id.netease_mpay_oversea__channel_login_more_close_left)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissal is requested first, then onBack is reported to the listener.
                dismiss();
                if (listener != null) {
                    listener.onBack();
                }
            }
        });
        // The right close control behaves exactly like the left one.
        view.findViewById(resources.mapResourceId(R.id.netease_mpay_oversea__channel_login_more_close_right)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (listener != null) {
                    listener.onBack();
                }
            }
        });
    }

    public boolean isLandscape() {
        return getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (listener != null) {
            listener.onBack();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No title bar, with the dialog theme resolved through the skin's resource mapping.
        setStyle(DialogFragment.STYLE_NO_TITLE, SkinManager.getInstance().mapResourceId(R.style.NeteaseMpay_channelLogin_Dialog));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        resources = SkinManager.getInstance();

        View view = SkinManager.getInstance().inflateLayout(getActivity(),
                                                            R.layout.netease_mpay_overease__channel_login_more,
                                                            container,
                                                            false);

        setupViews(view);

        // 对话框居中，宽度铺满
        Window window = getDialog().getWindow();
        // DialogFragment has already created the dialog when onCreateView runs, so its window can
        // be changed here. A colour of 0 is fully transparent, so only the inflated layout's own
        // background shows.
        window.setBackgroundDrawable(new ColorDrawable(0));
        View decor = window.getDecorView();
        // Clearing the decor padding lets the MATCH_PARENT width reach the window edges.
        decor.setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        WindowUtil.setImmersiveUi(window);

        return view;
    }

    @Override
    public void onStart() {
        // setNotFocusable is applied before super.onStart, which shows the dialog. Immersive UI
        // and clearNotFocusable are applied after it, so the window is shown with that flag set
        // and has it cleared once visible.
        Dialog dialog = getDialog();
        if (dialog != null) {
            WindowUtil.setNotFocusable(dialog.getWindow());
        }

        super.onStart();

        if (dialog != null) {
            WindowUtil.setImmersiveUi(dialog.getWindow());
            WindowUtil.clearNotFocusable(dialog.getWindow());
        }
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
         * Unset fields stay null, and a null listener skips every callback.
         */
        public ChannelLoginMoreDialog build() {
            return new ChannelLoginMoreDialog().init(channelId, listener);
        }
    }
}
