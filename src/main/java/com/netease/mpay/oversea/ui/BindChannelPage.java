/*
 * Shows the channels the current account can bind or unbind, and carries out each action.
 * onLoginDataReady sets the layout and shows the loading state. onUiReady then reads the stored
 * login info, and requestBinding fetches the server's UserInfo, caches it in the session and
 * builds the grid. Tapping an entry either confirms and runs an unbind through RefreshTask, or
 * opens that channel's login page in the BIND_USER scene. Results from those pages come back
 * through onActivityResult, which reloads the login info and fetches UserInfo again. The changed
 * flag records any successful bind or unbind and is passed in every CloseViewResult.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.channel.SdkManager;
import com.netease.mpay.oversea.config.GameConfig2;
import com.netease.mpay.oversea.login.LoginError;
import com.netease.mpay.oversea.login.LoginScene;
import com.netease.mpay.oversea.login2.SdkAvailability;
import com.netease.mpay.oversea.data.model.account.AccountInfo2;
import com.netease.mpay.oversea.login.data.model.UserInfo;
import com.netease.mpay.oversea.login.data.model.RefreshResult;
import com.netease.mpay.oversea.login.task.LoginCallback;
import com.netease.mpay.oversea.login.task.UserInfoTask;
import com.netease.mpay.oversea.login.task.RefreshTask;
import com.netease.mpay.oversea.storage.AccountStore;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.widget.Alerter;
import com.netease.mpay.oversea.widget.TitleBarView;
import com.netease.mpay.oversea.widget.WindowUtil;

import java.util.ArrayList;

/**
 * activity, loginData and helper are not declared here, so they are inherited through BaseLoginUi;
 * every callback below relies on them.
 */
public class BindChannelPage extends BaseLoginUi {
    /**
     * Scene passed to LogoutResult and to the Steam and PSN WebData, so those results are tagged
     * as a bind action.
     */
    private static final LoginScene bindAction = LoginScene.BIND_USER;
    /**
     * Becomes true after a successful bind (onActivityResult) or unbind (confirmUnbind) and never
     * goes back to false. Each CloseViewResult carries it, so the caller can tell whether bind
     * state changed while the page was open.
     */
    private boolean changed = false;
    /**
     * Read from AccountStore in onUiReady and again after a bind succeeds. Its userId and token
     * authorize UserInfoTask and RefreshTask, and its loginType is read by requestBinding, so it
     * must be loaded before either task runs. The grid, and with it confirmUnbind, only appears
     * after that load.
     */
    private LoginInfo accountInfo;

    /**
     * Stays null until showBindChannels first runs; the unbind success path checks for null before
     * patching its entries.
     */
    private BindEntryAdapter channelAdapter;

    public BindChannelPage(FragmentActivity activity) {
        super(activity);
    }

    /**
     * The parcelable is nested inside a Bundle stored under the "data" extra, so the receiver must
     * read the Bundle first and then the "data" parcelable from it.
     */
    public static void launch(Activity activity, TransmissionData.LoginDataWithUI data) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", data);
        intent.putExtra("data", bundle);
        MpayActivity.launchWithType(activity, 9, intent);
    }

    /**
     * Builds one entry per enabled provider, in the order of the session's channel infos. GUEST,
     * INHERIT and UNKNOWN are skipped, and WECHAT is skipped when WeChat is not installed.
     */
    private void showBindChannels(UserInfo account) {
        showContent();

        GridView gridView = (GridView) activity.findViewById(R.id.netease_mpay_oversea__bind_channel_list);

        ArrayList<ChannelItem<ChannelItem.ChannelState>> datas = new ArrayList<>();

        for (GameConfig2.ProviderConfig i : SdkManager.getSessionState().getChannelInfos()) {
            LoginType provider = i.type;

            if (!i.enabled) {
                continue;
            }
            if (LoginType.GUEST == provider) {
                continue;
            }
            if (LoginType.INHERIT == provider) {
                continue;
            }
            if (LoginType.UNKNOWN == provider) {
                continue;
            }
            if (LoginType.WECHAT == provider && !SdkAvailability.isWeChatInstalled(activity)) {
                continue;
            }

            // Bound state and nickname come from the UserInfo returned by the server, not from the
            // local store.
            boolean bound = account.isBound(provider);
            String nickname = account.getNickname(provider);

            // Each state pairs a small channel button with the server nickname, the bound flag and
            // the session's log flag.
            ChannelItem.ChannelState info = new ChannelItem.ChannelState(
                    ChannelItem.createSmallButton(activity, provider),
                    nickname, bound, SdkManager.getSessionState().isLogEnabled());
            datas.add(new ChannelItem<ChannelItem.ChannelState>(provider, info));
        }

        // Two columns are used only in landscape with at least two entries. For example, one entry
        // in landscape gets one column, and five entries in portrait also get one.
        int column = 1;
        if (datas.size() > 1 && activity.getResources().getBoolean(R.bool.netease_mpay_oversea__orientation_landscape)) {
            column = 2;
        }
        gridView.setNumColumns(column);
        // A new adapter replaces any earlier one on each call, so a refetch after a bind rebuilds
        // the whole grid.
        channelAdapter = new BindEntryAdapter(activity, column, datas, new BindEntryAdapter.OnEntryClickListener() {
            @Override
            public void onEntryClick(ChannelItem<ChannelItem.ChannelState> channelEntry) {
                if (null != channelEntry && null != channelEntry.channel) {
                    // When the entry state's visible flag and the session log flag are both set,
                    // the tap asks to unbind. Otherwise it starts that channel's login, and a null
                    // entry or channel does nothing.
                    if (channelEntry.data.visible && SdkManager.getSessionState().isLogEnabled()) {
                        confirmUnbind(channelEntry.channel);
                    } else {
                        startChannelLogin(channelEntry.channel);
                    }
                }
            }
        });
        gridView.setAdapter(channelAdapter);
    }

    /**
     * Starts the provider's login page in the BIND_USER scene with the app payload. Steam and PSN
     * get WebData carrying their session channel value and the same callback instead of LoginData.
     * Types with no case, such as GUEST, do nothing.
     */
    private void startChannelLogin(LoginType channel) {
        TransmissionData.LoginData data = new TransmissionData.LoginData(
                loginData.payload, null, LoginScene.BIND_USER, null);
        switch (channel) {
            case GOOGLE:
                GoogleLogin.launch(activity, data);
                break;
            case FACEBOOK:
                FacebookLoginView.start(activity, data);
                break;
            case TWITTER:
                TwitterLoginPage.launch(activity, data);
                break;
            case LINE:
                LineHandler.start(activity, data);
                break;
            case LINE_GAME:
                LineGameHandler.start(activity, data);
                break;
            case STEAM:
                SteamLoginPage.launch(activity, new TransmissionData.WebData(loginData.payload, bindAction,
                        SdkManager.getSessionState().getSteamChannelValue(), null, data.getCallback()));
                break;
            case PSN:
                PsnLoginPage.start3(activity, new TransmissionData.WebData(loginData.payload, bindAction,
                        SdkManager.getSessionState().getPsnChannelValue(), null, data.getCallback()));
                break;
            case NINTENDO:
                NintendoLoginPage.start(activity, data);
                break;
            case DMM:
                DmmLoginHandler.startDmmInterim(activity, data);
                break;
            case AMAZON:
                AmazonLoginPage.start(activity, data);
                break;
            case WECHAT:
                WechatLoginPage.launchWechatLogin(activity, data);
                break;
            default:
                break;
        }
    }

    /**
     * Cancel only closes the dialog. Confirm runs a RefreshTask for the chosen channel with the
     * stored user id and token. The parameter is copied into a final local so the anonymous
     * listener can capture it.
     */
    private void confirmUnbind(LoginType provider) {
        final LoginType channel = provider;
        Alerter.AlertDialogBuilder.dialog(activity, activity.getString(R.string.netease_mpay_oversea__unbind_warning),
                activity.getString(R.string.netease_mpay_oversea__confirm_sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new RefreshTask(activity, loginData.payload, accountInfo.userId, accountInfo.token, channel,
                                new LoginCallback<RefreshResult>(activity, loginData.payload, loginData.loginType) {
                                    @Override
                                    public void onCancelled(LoginError error) {
                                        // A cancelled refresh ends as a LogoutResult in the bind
                                        // scene, the same as a user cancel below.
                                        helper.dispatchResult(new LoginResultDispatcher.LogoutResult(bindAction, error), loginData.getCallback());
                                    }

                                    @Override
                                    public void onSuccess(RefreshResult data) {
                                        Alerter.AlertDialogBuilder.toast(activity, activity.getString(R.string.netease_mpay_oversea__unbind_success)).show();

                                        // The local state is updated in three places so that a
                                        // later reopen and the current grid agree without another
                                        // request: the stored bind status, the cached session
                                        // UserInfo, and the adapter entry.
                                        changed = true;

                                        // Mirrors the server's new bound id list on the in-memory
                                        // login info.
                                        accountInfo.boundAccountIds = data.getBoundAccountIds();

                                        // This assumes the session already holds UserInfo for this
                                        // user. requestBinding stores it before the grid can be
                                        // shown.
                                        UserInfo entry = SdkManager.getSessionState().getBindInfo(accountInfo.userId);
                                        entry.boundAccountTypes.remove(channel);
                                        entry.boundAccounts.remove(channel);
                                        SdkManager.getSessionState().setBindInfo(accountInfo.userId, entry);

                                        // Stops once the session and login info are updated if the
                                        // grid has not been built.
                                        if (null == channelAdapter || null == channelAdapter.entries) {
                                            return;
                                        }
                                        for (ChannelItem<ChannelItem.ChannelState> iter : channelAdapter.entries) {
                                            if (null != iter && channel == iter.channel) {
                                                ChannelItem.ChannelState old = iter.data;
                                                // Swaps in a new state that keeps the old button but
                                                // has no nickname and bound set to false. The loop
                                                // stops at the first entry for the channel.
                                                iter.data = new ChannelItem.ChannelState(old.button, null,
                                                        false, SdkManager.getSessionState().isLogEnabled());
                                                break;
                                            }
                                        }
                                        // Redraws the grid so the unbound entry shows its new
                                        // state without a refetch.
                                        channelAdapter.notifyDataSetChanged();
                                    }

                                    @Override
                                    public void onGuestLogin(String userId, AccountInfo2 account) {
                                        // The account is forced to GUEST before it is reported as
                                        // a SWITCH_ACCOUNT login success.
                                        account.accountType = LoginType.GUEST;
                                        helper.dispatchResult(new LoginResultDispatcher.LoginSuccessResult(
                                                LoginScene.SWITCH_ACCOUNT, userId, account), loginData.getCallback());
                                    }

                                    @Override
                                    public void onLoginFailed(int event, LoginError err) {
                                        // The error dialog's button closes the page, still
                                        // reporting whether anything changed earlier.
                                        Alerter.AlertDialogBuilder.fromLoginError(activity, err, new Alerter.DialogButtonCallback() {
                                            @Override
                                            public void onClick() {
                                                helper.dispatchResult(new LoginResultDispatcher.CloseViewResult(changed), loginData.getCallback());
                                            }
                                        }).show();
                                    }

                                    @Override
                                    public void onUserCancelled(LoginError error) {
                                        helper.dispatchResult(new LoginResultDispatcher.LogoutResult(bindAction, error), loginData.getCallback());
                                    }
                                }).execute();
                    }
                }, activity.getString(R.string.netease_mpay_oversea__confirm_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }, null).show();
    }

    /**
     * showContent and showLoading toggle the same two views in opposite directions.
     */
    private void showContent() {
        activity.findViewById(R.id.netease_mpay_oversea__loading).setVisibility(View.GONE);
        activity.findViewById(R.id.netease_mpay_oversea__content).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onLoginDataReady() {
        // The title bar's close button reports changed, like the back key. The page stays on the
        // loading view until onUiReady fetches data.
        activity.setContentView(R.layout.netease_mpay_oversea__select_bind_channel);

        TitleBarView title = (TitleBarView) activity.findViewById(R.id.netease_mpay_oversea__title_bar);
        title.setup(new WindowUtil.DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View v) {
                helper.dispatchResult(new LoginResultDispatcher.CloseViewResult(changed), loginData.getCallback());
            }
        }, activity.getString(R.string.netease_mpay_oversea__bind_account));

        TextView version = (TextView) activity.findViewById(R.id.netease_mpay_oversea__version);
        version.setText("a2.4.0");

        showLoading();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // results coming back from the channel login pages
        if (10 == requestCode || 11 == requestCode || 13 == requestCode || 21 == requestCode
                || 22 == requestCode || 18 == requestCode || 25 == requestCode || 14 == requestCode
                || 19 == requestCode || 30 == requestCode || 29 == requestCode) {

            LoginResultDispatcher.Result2 result = helper.parseResult(data);
            if (LoginResultDispatcher.ResultType.CANCEL == result.type) {
                // The cast relies on a CANCEL result always being a CancelResult.
                LoginResultDispatcher.CancelResult oldResult = (LoginResultDispatcher.CancelResult) result;
                Alerter.AlertDialogBuilder.fromLoginError(activity, oldResult.error, null).show();
            } else if (LoginResultDispatcher.ResultType.LOGIN_SUCCESS == result.type) {
                changed = true;
                AccountStore store = new AccountStore(activity, loginData.payload);
                accountInfo = store.loginInfoStore().getLoginInfo();

                requestBinding(accountInfo.userId, accountInfo.token);
            } else {
                helper.handleResult(data, loginData.getCallback());
            }
        }
    }

    /**
     * Reads accountInfo.loginType, so accountInfo must be loaded before the call.
     */
    protected void requestBinding(final String userId, final String userTk) {
        new UserInfoTask(activity, loginData.payload, userId, userTk, accountInfo.loginType, false,
                new LoginCallback<UserInfo>(activity, loginData.payload, loginData.loginType) {
                    @Override
                    public void onCancelled(LoginError error) {
                        helper.dispatchResult(new LoginResultDispatcher.LogoutResult(bindAction, error), loginData.getCallback());
                    }

                    @Override
                    public void onSuccess(UserInfo data) {
                        final UserInfo accountData = data;
                        // Caches the UserInfo under the user id before drawing the grid;
                        // confirmUnbind later reads this entry back.
                        SdkManager.getSessionState().setBindInfo(userId, accountData);
                        showBindChannels(accountData);
                    }

                    @Override
                    public void onGuestLogin(String userId, AccountInfo2 account) {
                        account.accountType = LoginType.GUEST;
                        helper.dispatchResult(new LoginResultDispatcher.LoginSuccessResult(
                                LoginScene.SWITCH_ACCOUNT, userId, account), loginData.getCallback());
                    }

                    @Override
                    public void onLoginFailed(int event, LoginError err) {
                        // Failure shows the error, and its button closes the page with the changed
                        // flag.
                        Alerter.AlertDialogBuilder.fromLoginError(activity, err, new Alerter.DialogButtonCallback() {
                            @Override
                            public void onClick() {
                                helper.dispatchResult(new LoginResultDispatcher.CloseViewResult(changed), loginData.getCallback());
                            }
                        }).show();
                    }

                    @Override
                    public void onUserCancelled(LoginError error) {
                        helper.dispatchResult(new LoginResultDispatcher.LogoutResult(bindAction, error), loginData.getCallback());
                    }
                }).execute();
    }

    @Override
    public void onUiReady() {
        // The tips text is shown only when the settings hold a non-empty bindDescription;
        // otherwise it is GONE and takes no space.
        TextView tips = (TextView) activity.findViewById(R.id.netease_mpay_oversea__bind_tips);
        GameConfig2.TextConfig config = SdkManager.getSessionState().getSettings();
        int visibility = View.GONE;
        if (null != config && !TextUtils.isEmpty(config.bindDescription)) {
            tips.setText(config.bindDescription);
            visibility = View.VISIBLE;
        }
        tips.setVisibility(visibility);

        // Fetches with the stored user id and token; the grid appears only once UserInfoTask
        // succeeds.
        AccountStore store = new AccountStore(activity, loginData.payload);
        accountInfo = store.loginInfoStore().getLoginInfo();
        requestBinding(accountInfo.userId, accountInfo.token);
    }

    protected void showLoading() {
        activity.findViewById(R.id.netease_mpay_oversea__loading).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.netease_mpay_oversea__content).setVisibility(View.GONE);
    }

    @Override
    public boolean onBackPressed() {
        // Returning true consumes the back key after closing the page with the changed flag.
        helper.dispatchResult(new LoginResultDispatcher.CloseViewResult(changed), loginData.getCallback());
        return true;
    }
}
