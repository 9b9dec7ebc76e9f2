/*
 * Shows the grid of login channels for switching account and hands each tap to ChannelGridAdapter,
 * which starts the provider login. onLoginDataReady sets the layout, the title and the loading
 * state. onUiReady builds the channel list from session config, sizes the grid, and closes the
 * page when no channel remains. If the stored login is GUEST or UNKNOWN with bound account ids,
 * onUiReady also starts a LoginFlow whose cancel or failure closes the page. Results from provider
 * login pages come back through onActivityResult and go to helper.handleResult.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.channel.SdkManager;
import com.netease.mpay.oversea.config.GameConfig2;
import com.netease.mpay.oversea.login.LoginError;
import com.netease.mpay.oversea.login.LoginScene;
import com.netease.mpay.oversea.login2.SdkAvailability;
import com.netease.mpay.oversea.data.request.account.UrlRequest;
import com.netease.mpay.oversea.storage.AccountStore;
import com.netease.mpay.oversea.storage.model.AccountDetail;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.widget.WindowUtil;
import com.netease.mpay.oversea.widget.TitleBarView;

import java.util.ArrayList;

public class LoginChannelPage extends BaseLoginUi {
    /**
     * Scene handed to ChannelGridAdapter, so every login started from this grid is an account
     * switch.
     */
    private static final LoginScene switchType = LoginScene.SWITCH_ACCOUNT;

    public LoginChannelPage(FragmentActivity activity) {
        super(activity);
    }

    /**
     * Uses the same nested Bundle layout as the other pages and passes 8 as the page type.
     */
    public static void launch(Activity activity, TransmissionData.LoginDataWithUI data) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", data);
        intent.putExtra("data", bundle);
        MpayActivity.launchWithType(activity, 8, intent);
    }

    /**
     * Filters like the bind page, except that INHERIT is kept. Steam and PSN need a non-empty
     * session channel value, which is stored in the hint. INHERIT needs a non-empty login code
     * URL. Any type whose value or URL is empty is left out.
     */
    private ArrayList<ChannelItem<ChannelItem.ChannelHint>> buildChannelList() {
        ArrayList<ChannelItem<ChannelItem.ChannelHint>> datas = new ArrayList<>();

        for (GameConfig2.ProviderConfig i : SdkManager.getSessionState().getChannelInfos()) {
            LoginType provider = i.type;

            if (!i.enabled) {
                continue;
            }
            if (LoginType.GUEST == provider) {
                continue;
            }
            if (LoginType.UNKNOWN == provider) {
                continue;
            }
            if (LoginType.WECHAT == provider && !SdkAvailability.isWeChatInstalled(activity)) {
                continue;
            }

            ChannelItem.ChannelHint channelHint = null;
            if (provider == LoginType.STEAM) {
                String steamAppId = SdkManager.getSessionState().getSteamChannelValue();
                if (TextUtils.isEmpty(steamAppId)) {
                    continue;
                } else {
                    channelHint = new ChannelItem.ChannelHint(
                            ChannelItem.createButtonWithBadge(activity, LoginType.STEAM), steamAppId);
                }
            } else if (provider == LoginType.PSN) {
                String psnAppId = SdkManager.getSessionState().getPsnChannelValue();
                if (TextUtils.isEmpty(psnAppId)) {
                    continue;
                } else {
                    channelHint = new ChannelItem.ChannelHint(
                            ChannelItem.createButtonWithBadge(activity, LoginType.PSN), psnAppId);
                }
            } else if (provider == LoginType.INHERIT) {
                // The device id from AccountStore stands in for the account id in the INHERIT URL
                // request, and no user or token values are passed.
                AccountDetail account = new AccountStore(activity, loginData.payload).accountDetailStore().getDeviceInfo();
                String url = UrlRequest.LoginCodeRequest.requestUrl(activity, loginData.payload, account.id,
                        null, null, null, loginData.loginType, LoginType.INHERIT);
                if (TextUtils.isEmpty(url)) {
                    continue;
                } else {
                    channelHint = new ChannelItem.ChannelHint(
                            ChannelItem.createButtonWithBadge(activity, LoginType.INHERIT), url);
                }
            } else {
                channelHint = new ChannelItem.ChannelHint(ChannelItem.createButtonWithBadge(activity, provider));
            }

            datas.add(new ChannelItem<ChannelItem.ChannelHint>(provider, channelHint));
        }

        return datas;
    }

    @Override
    protected void onLoginDataReady() {
        activity.setContentView(R.layout.netease_mpay_oversea__select_login_channel);

        TitleBarView title = (TitleBarView) activity.findViewById(R.id.netease_mpay_oversea__title_bar);
        title.setup(new WindowUtil.DebouncedClickListener() {
                    @Override
                    protected void onDebouncedClick(View v) {
                        // Closing here sends a CloseViewResult with no changed flag, unlike the
                        // bind page.
                        helper.dispatchResult(new LoginResultDispatcher.CloseViewResult(), loginData.getCallback());
                    }
                },
                loginData.showLoginUi ? activity.getString(R.string.netease_mpay_oversea__select_account)
                        : activity.getString(R.string.netease_mpay_oversea__switch_account));

        TextView version = (TextView) activity.findViewById(R.id.netease_mpay_oversea__version);
        version.setText("a2.4.0");

        activity.findViewById(R.id.netease_mpay_oversea__loading).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.netease_mpay_oversea__content).setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // results coming back from the channel login pages
        if (10 == requestCode || 11 == requestCode || 13 == requestCode || 16 == requestCode
                || 21 == requestCode || 22 == requestCode || 18 == requestCode || 25 == requestCode
                || 14 == requestCode || 29 == requestCode || 30 == requestCode || 19 == requestCode) {
            helper.handleResult(data, loginData.getCallback());
        }
    }

    @Override
    public void onUiReady() {
        activity.findViewById(R.id.netease_mpay_oversea__loading).setVisibility(View.GONE);
        activity.findViewById(R.id.netease_mpay_oversea__content).setVisibility(View.VISIBLE);

        TextView tips = (TextView) activity.findViewById(R.id.netease_mpay_oversea__select_login_channels_tips);
        // INVISIBLE is the default, so the tips keep their space even when empty, which the margin
        // adjustment below depends on.
        int tipsVisibility = View.INVISIBLE;
        GameConfig2.TextConfig config = SdkManager.getSessionState().getSettings();
        if (null != config && !TextUtils.isEmpty(config.switchDescription)) {
            tips.setText(config.switchDescription);
            tipsVisibility = View.VISIBLE;
        }
        tips.setVisibility(tipsVisibility);

        GridView gridView = (GridView) activity.findViewById(R.id.netease_mpay_oversea__login_channel_list);

        ArrayList<ChannelItem<ChannelItem.ChannelHint>> datas = buildChannelList();
        boolean landscape = activity.getResources().getBoolean(R.bool.netease_mpay_oversea__orientation_landscape);
        int count = datas.size();
        // Two columns are used only in landscape with more than three entries. For example, four
        // landscape entries give two columns and three give one.
        int column = landscape && count > 3 ? 2 : 1;
        gridView.setNumColumns(column);

        // In landscape with fewer than seven entries, the tips' bottom margin grows. Three to six
        // entries use margin_40 and zero to two use margin_55; for example, five entries get
        // margin_40.
        if (landscape && count < 7) {
            int bottom = activity.getResources().getDimensionPixelOffset(count > 2
                    ? R.dimen.netease_mpay_oversea__margin_40
                    : R.dimen.netease_mpay_oversea__margin_55);

            ViewGroup.MarginLayoutParams emptyParams = (ViewGroup.MarginLayoutParams) tips.getLayoutParams();
            emptyParams.bottomMargin = bottom;
            tips.setLayoutParams(emptyParams);
        }

        // An empty list closes the page, but execution still continues to the stored login check
        // below.
        if (count < 1) {
            helper.dispatchResult(new LoginResultDispatcher.CloseViewResult(), loginData.getCallback());
        } else {
            ChannelGridAdapter adapter = new ChannelGridAdapter(activity, loginData.payload, switchType, datas, null);
            gridView.setAdapter(adapter);
        }

        AccountStore store = new AccountStore(activity, loginData.payload);
        LoginInfo info = store.loginInfoStore().getLoginInfo();
        // Continues only for a stored GUEST or UNKNOWN login that already has bound account ids.
        if (null == info
                || !(info.loginType == LoginType.GUEST || info.loginType == LoginType.UNKNOWN)
                || TextUtils.isEmpty(info.boundAccountIds)) {
            return;
        }

        LoginFlow flow = new LoginFlow();
        flow.start(activity, loginData.payload, loginData.loginType, new LoginFlow.Callback2() {
            @Override
            public void onCancel() {
                helper.dispatchResult(new LoginResultDispatcher.CloseViewResult(), loginData.getCallback());
            }

            @Override
            public void onFailure(LoginError error) {
                helper.dispatchResult(new LoginResultDispatcher.CancelResult(loginData.loginType, error), loginData.getCallback());
            }

            // onContinue does nothing, so the channel grid simply stays on screen.
            @Override
            public void onContinue() {
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        helper.dispatchResult(new LoginResultDispatcher.CloseViewResult(), loginData.getCallback());
        // Consumes the back key after closing the page.
        return true;
    }
}
