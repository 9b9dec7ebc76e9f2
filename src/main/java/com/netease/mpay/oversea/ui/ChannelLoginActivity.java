/*
 * Drives the channel login window inside a host FragmentActivity. onCreate reads the parcelled
 * login data and a screen mode from the launching intent. It then either hands off to
 * stored-account auto login or shows the channel login layout with a fragment of provider buttons.
 * Choosing the More entry swaps that fragment for a dialog, and both report choices back through
 * one shared LoginActionListener. The loginType field records which screen is current, and
 * onLoginFailed reads it to decide whether a failure goes to the caller, reopens the channel
 * screen, or is dropped. buildLoginOptions is a static helper that turns provider configs into the
 * button list these screens display.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;

import com.netease.mpay.oversea.MpayLoginCallback;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.User;
import com.netease.mpay.oversea.util.Logger;
import com.netease.mpay.oversea.channel.SdkManager;
import com.netease.mpay.oversea.config.GameConfig2;
import com.netease.mpay.oversea.login2.LoginLauncher;
import com.netease.mpay.oversea.login.LoginScene;
import com.netease.mpay.oversea.login2.SdkAvailability;
import com.netease.mpay.oversea.data.request.account.UrlRequest;
import com.netease.mpay.oversea.skin.SkinManager;
import com.netease.mpay.oversea.storage.AccountStore;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.ui.channellogin.ChannelLoginFragment;
import com.netease.mpay.oversea.ui.channellogin.ChannelLoginMoreDialog;
import com.netease.mpay.oversea.widget.LoadingDialogManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChannelLoginActivity extends WindowLoginUi {
    private static final LoginScene bindScene = LoginScene.LOGIN_BIND;
    private ChannelLoginFragment channelLoginFragment;

    protected TransmissionData.LoginData loginData;
    /**
     * Current screen mode, one of the three constants below; it starts as auto, is overwritten
     * from the intent in onCreate, and is then set by showChannelLoginFragment and
     * showMoreLoginFragment.
     */
    private int loginType = LOGIN_TYPE_AUTO;

    private static final int LOGIN_TYPE_AUTO = 0;
    private static final int LOGIN_TYPE_CHANNEL = 1;
    private static final int LOGIN_TYPE_MORE = 2;

    // 构建渠道登录选项，选项过多时只保留前两项并追加“更多”按钮
    public static ArrayList<ChannelItem<ChannelItem.ChannelHint>> buildLoginOptions(Activity activity, String channelId, List<GameConfig2.ProviderConfig> list, boolean showMoreBtn, boolean compactMode) {

        // Returns an empty list when activity is null or finishing; list must be non-null because
        // it is iterated directly. Each kept provider gets a compact button, and Steam, PSN and
        // inherit entries also carry a value (a session channel value or a login-code URL), so
        // they are skipped when that value is empty.
        ArrayList<ChannelItem<ChannelItem.ChannelHint>> options = new ArrayList<>();

        if (activity != null) {
            if (activity.isFinishing()) {
                return options;
            }

            Iterator<GameConfig2.ProviderConfig> it = list.iterator();
            while (it.hasNext()) {
                GameConfig2.ProviderConfig config = it.next();
                LoginType loginType = config.type;
                // A provider is kept only when it is enabled and of a known type, and a WeChat
                // entry only when the WeChat app is installed.
                if (config.enabled &&
                        LoginType.UNKNOWN != loginType &&
                        !(LoginType.WECHAT == loginType && !SdkAvailability.isWeChatInstalled(activity))) {
                    ChannelItem.ChannelHint hint;

                    if (loginType == LoginType.STEAM) {
                        String gameId = SdkManager.getSessionState().getSteamChannelValue();
                        if (TextUtils.isEmpty(gameId)) {
                            continue;
                        }
                        hint = new ChannelItem.ChannelHint(ChannelItem.createCompactButton(activity, LoginType.STEAM), gameId);
                    } else if (loginType == LoginType.PSN) {
                        String psnId = SdkManager.getSessionState().getPsnChannelValue();
                        if (TextUtils.isEmpty(psnId)) {
                            continue;
                        }
                        hint = new ChannelItem.ChannelHint(ChannelItem.createCompactButton(activity, LoginType.PSN), psnId);
                    } else if (loginType == LoginType.INHERIT) {
                        // The inherit URL is built for this channel from the stored device id in
                        // the plain login scene; an empty URL means the entry cannot be offered.
                        AccountStore store = new AccountStore(activity, channelId);
                        String inheritUrl = UrlRequest.LoginCodeRequest.requestUrl(activity, channelId, store.accountDetailStore().getDeviceInfo().id,
                                null, null, null, LoginScene.LOGIN, LoginType.INHERIT);
                        if (TextUtils.isEmpty(inheritUrl)) {
                            continue;
                        }
                        hint = new ChannelItem.ChannelHint(ChannelItem.createCompactButton(activity, LoginType.INHERIT), inheritUrl);
                    } else {
                        hint = new ChannelItem.ChannelHint(ChannelItem.createCompactButton(activity, loginType));
                    }
                    options.add(new ChannelItem<>(loginType, hint));
                }
            }

            // Trimming applies above three entries in compact mode and above two otherwise, and
            // only when showMoreBtn is set. Example: four entries, compact, showMoreBtn true gives
            // the first two plus More, three buttons; three entries in compact mode stay as they
            // are.
            boolean shouldLimitLoginItems;
            if (compactMode) {
                shouldLimitLoginItems = options.size() > 3;
            } else {
                shouldLimitLoginItems = options.size() > 2;
            }

            if (shouldLimitLoginItems && showMoreBtn) {
                shouldLimitLoginItems = true;
            } else {
                shouldLimitLoginItems = false;
            }

            if (shouldLimitLoginItems) {
                // subList returns a view backed by the original list, so it is copied into a new
                // ArrayList before More is appended.
                List<ChannelItem<ChannelItem.ChannelHint>> items = options.subList(0, 2);
                options = new ArrayList<>(items);
            }
            if (shouldLimitLoginItems) {
                // In compact mode More uses a compact button; otherwise it gets a small button
                // while the provider entries keep compact ones.
                ChannelItem.ChannelHint hint = compactMode ?
                        new ChannelItem.ChannelHint(ChannelItem.createCompactButton(activity, LoginType.MORE)) :
                        new ChannelItem.ChannelHint(ChannelItem.createSmallButton(activity, LoginType.MORE));
                options.add(new ChannelItem<>(LoginType.MORE, hint));
            }
        }

        return options;
    }

    public ChannelLoginActivity(FragmentActivity activity) {
        super(activity);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public boolean onBackPressed() {
        // Back closes the window through the dispatcher with the caller's callback and reports the
        // press as handled.
        helper.dispatchResult(new LoginResultDispatcher.CloseViewResult(), loginData.getCallback());
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = activity.getIntent();
        // A missing data bundle throws here and is only logged, leaving loginData null so the
        // check below closes the window; an absent login_type means auto mode.
        try {
            loginData = intent.getBundleExtra("data").getParcelable("data");
            loginType = intent.getIntExtra("login_type", LOGIN_TYPE_AUTO);
        } catch (Exception e) {
            Logger.logError(e);
        }

        // Without data or a callback nothing can receive a result, so the view is closed with a
        // null callback and no screen is built.
        if (loginData == null || loginData.getCallback() == null) {
            helper.dispatchResult(new LoginResultDispatcher.CloseViewResult(), null);
            return;
        }

        tryAutoLogin();
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onDestroy() {

    }

    private void tryAutoLogin() {
        boolean isAutoLoginSpecified = false;
        // Auto login runs only when stored credentials are pending and the intent asked for auto
        // mode; a relaunch through the stub carries channel mode and so lands on the channel
        // screen.
        if (LoginHelper.isAutoLoginPending(activity, this.loginData.payload) && loginType == LOGIN_TYPE_AUTO) {
            isAutoLoginSpecified = true;
        }
        if (isAutoLoginSpecified) {
            loginType = LOGIN_TYPE_AUTO;
            LoginHelper.autoLogin(activity, this.loginData.payload, this.loginData.getCallback());
        } else {
            showChannelLogin();
        }
    }

    private void startChannelLoginStub() {
        // Relaunches in ChannelLoginStub with the same data bundle layout that onCreate reads and
        // with channel mode set, then finishes this activity so only the stub remains.
        Intent intent = new Intent();
        intent.setClass(activity, ChannelLoginStub.class);

        intent.putExtra("login_type", LOGIN_TYPE_CHANNEL);
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", loginData);
        intent.putExtra("data", bundle);

        activity.startActivity(intent);
        activity.finish();
    }


    protected void showChannelLogin() {
        // With extra params and an active skin the layout is inflated through the skin manager.
        // While the skin is still loading, the work is handed to the stub and no fragment is
        // attached here. The other paths use the stock layout and hide its loading view.
        if (SdkManager.getInstance().hasExtraParam()) {
            SkinManager skinManager = SkinManager.getInstance();
            if (skinManager.isSkinActive()) {
                LoadingDialogManager.getInstance().dismiss();
                View resourceView = skinManager.inflateLayout(
                        activity,
                        R.layout.netease_mpay_overease__channel_login,
                        null,
                        false);
                activity.setContentView(resourceView);
            } else if (!skinManager.isLoadFinished()) {
                // 皮肤未加载完成时转到渠道登录中转页
                startChannelLoginStub();
                return;
            } else {
                activity.setContentView(R.layout.netease_mpay_overease__channel_login);
                activity.findViewById(R.id.netease_mpay_oversea__loading).setVisibility(View.GONE);
            }
        } else {
            activity.setContentView(R.layout.netease_mpay_overease__channel_login);
            activity.findViewById(R.id.netease_mpay_oversea__loading).setVisibility(View.GONE);
        }
        showChannelLoginFragment();
    }

    private LoginActionListener fragmentCallback = new LoginActionListener() {
        @Override
        public void onLoginTypeSelected(LoginType type) {
            // More opens the extra-options dialog instead of logging in; every other type starts a
            // channel login against the payload channel.
            if (type == LoginType.MORE) {
                //展现更多登录方式
                showMoreLoginFragment();
                return;
            }

            // Success and dialog-finish are forwarded to the caller before the window closes;
            // failures go through onLoginFailed so the current screen mode decides the outcome.
            LoginHelper.loginChannel(activity, loginData.payload, type.getValue(), new MpayLoginCallback() {
                @Override
                public void onDialogFinish(User user) {
                    if (loginData != null && loginData.getCallback() != null) {
                        loginData.getCallback().onDialogFinish(user);
                    }
                    finishActivity();
                }

                @Override
                public void onFailure(int i, String s) {
                    onLoginFailed(i, s);
                }

                @Override
                public void onLoginSuccess(User user) {
                    if (loginData != null && loginData.getCallback() != null) {
                        loginData.getCallback().onLoginSuccess(user);
                    }
                    finishActivity();
                }

                @Override
                public void onUserLogout() {
                    // In auto mode a logout reopens the login dialog through LoginLauncher with
                    // the same data rather than forwarding onUserLogout; either way the window
                    // then finishes.
                    if(loginType == LOGIN_TYPE_AUTO){
                        LoginLauncher.openMpayDialog(activity, loginData);
                    }
                    else if (loginData != null && loginData.getCallback() != null) {
                        loginData.getCallback().onUserLogout();
                    }
                    finishActivity();
                }
            });
        }

        // Used when leaving the More dialog: shows the channel fragment again, which
        // showMoreLoginFragment hid.
        @Override
        public void onBack() {
            //显示渠道登陆
            showChannelLoginFragment();
        }

        @Override
        public void onMoreLogin() {
            // Closes the whole window through the dispatcher instead of starting a login.
            helper.dispatchResult(new LoginResultDispatcher.CloseViewResult(), loginData.getCallback());
        }
    };

    /**
     * Contract between this screen and both its fragment and its More dialog; each of them
     * receives fragmentCallback as its listener.
     */
    public interface LoginActionListener {
        void onLoginTypeSelected(LoginType type);

        void onBack();

        void onMoreLogin();
    }

    //展现渠道登陆画面
    private void showChannelLoginFragment() {
        // Channel mode is set first so that failures reported from this screen are dropped by
        // onLoginFailed.
        loginType = LOGIN_TYPE_CHANNEL;
        FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The fragment is created once and reused; after the More dialog hid it, it is shown again
        // rather than added a second time.
        if (channelLoginFragment == null) {
            channelLoginFragment = new ChannelLoginFragment.Builder()
                    .setListener(fragmentCallback)
                    .setChannelId(loginData.payload)
                    .build();
        }

        if (channelLoginFragment.isAdded()) {
            transaction = transaction.show(channelLoginFragment);
        } else {
            // The container id is mapped through the skin manager so it also resolves in a
            // skin-inflated layout.
            transaction.add(SkinManager.getInstance().mapResourceId(R.id.netease_mpay_oversea__channel_login_content), channelLoginFragment);
        }
        // commitAllowingStateLoss lets the transaction run even after the host has saved its
        // state, where commit would throw.
        transaction.commitAllowingStateLoss();
    }

    //展现更多登录方式的dialog
    private void showMoreLoginFragment() {
        loginType = LOGIN_TYPE_MORE;
        // The loading view id is mapped through the skin manager since the layout may come from a
        // skin.
        activity.findViewById(SkinManager.getInstance().mapResourceId(R.id.netease_mpay_oversea__loading)).setVisibility(View.GONE);
        FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        // 隐藏渠道登陆页面
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (channelLoginFragment != null) {
            transaction.hide(channelLoginFragment);
        }

        //显示更多登录方式dialog
        Fragment prev = fragmentManager.findFragmentByTag(ChannelLoginMoreDialog.class.getSimpleName());
        // Any earlier More dialog with the same tag is removed so that only one is shown.
        if (prev != null) {
            transaction.remove(prev);
        }
        // Adding to the back stack makes a pop undo the whole transaction, including the hide of
        // the channel fragment.
        transaction.addToBackStack(null);

        ChannelLoginMoreDialog dialog = new ChannelLoginMoreDialog.Builder()
                .setListener(fragmentCallback)
                .setChannelId(loginData.payload)
                .build();
        // DialogFragment.show commits the given transaction itself, so no separate commit follows.
        dialog.show(transaction, ChannelLoginMoreDialog.class.getSimpleName());
    }

    public void onLoginFailed(int reason, String message) {
        // In auto mode a failure is reported and closes the window only while auto login is still
        // pending; otherwise the channel screen is shown and the window stays open. Failures on
        // the channel or More screens are dropped so the user can pick again. Any other mode
        // reports the failure and closes.
        switch (loginType) {
            case LOGIN_TYPE_AUTO:
                if (LoginHelper.isAutoLoginPending(activity, loginData.payload)) {
                    if (loginData != null && loginData.getCallback() != null) {
                        loginData.getCallback().onFailure(reason, message);
                    }
                } else {
                    showChannelLogin();
                    return;
                }
                break;

            case LOGIN_TYPE_CHANNEL:
            case LOGIN_TYPE_MORE:
                // 渠道登录页或更多登录页中的失败不回调
                return;

            default:
                if (loginData != null && loginData.getCallback() != null) {
                    loginData.getCallback().onFailure(reason, message);
                }
                break;
        }
        finishActivity();
    }
}
