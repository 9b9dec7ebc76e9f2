/*
 * Drives the user center screen: it shows a loading state, loads the stored login info, fetches
 * the entrance configuration with SpeedConfigTask, then builds a grid of entries and fills in the
 * current-user panel. Entries with the keys switch, bind, new_game and logout get built-in
 * actions, and any other entry opens its url in a web login page. The fields accountInfo, userId
 * and userName are filled by loadCurrentAccount and read by the entries, the user panel and the
 * red-point logic. showEntries must run before refreshUserView, updateBindRedPoint or
 * refreshEntry, because it creates entryItems, entryListView and entryAdapter. showLoginHint
 * collects close flags from child pages and is passed back when this page closes.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.channel.SdkManager;
import com.netease.mpay.oversea.login.LoginError;
import com.netease.mpay.oversea.util.Logger;
import com.netease.mpay.oversea.storage.AccountStore;
import com.netease.mpay.oversea.storage.model.AccountInfo3;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.storage.AccountInfoTask;
import com.netease.mpay.oversea.common.image.loader.IconLoader;
import com.netease.mpay.oversea.login.LoginScene;
import com.netease.mpay.oversea.data.model.account.AccountInfo2;
import com.netease.mpay.oversea.login.data.model.UserInfo;
import com.netease.mpay.oversea.login.task.LoginCallback;
import com.netease.mpay.oversea.login.task.UserInfoTask;
import com.netease.mpay.oversea.speedtest.SpeedConfigTask;
import com.netease.mpay.oversea.config.UserCenterConfig;
import com.netease.mpay.oversea.widget.Alerter;
import com.netease.mpay.oversea.widget.GridViewNoScroll;
import com.netease.mpay.oversea.widget.NewGuestDialog;
import com.netease.mpay.oversea.widget.TitleBarView;
import com.netease.mpay.oversea.widget.WindowUtil;

import java.util.ArrayList;

/**
 * 用户中心页。
 */
public class UserCenterPage extends BaseLoginUi {

    public UserCenterPage(FragmentActivity activity) {
        super(activity);
    }

    /**
     * Does nothing unless both the data and its callback are non-null. The data is wrapped in a
     * Bundle under "data", which goes into the intent extra "data", and MpayActivity is started
     * with type 7.
     */
    public static void launch(Activity activity, TransmissionData.LoginDataWithUI data) {
        if (data != null && data.getCallback() != null) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putParcelable("data", data);
            intent.putExtra("data", bundle);
            MpayActivity.launchWithType(activity, 7, intent);
        }
    }

    /**
     * These keys are matched against EntranceItem.key to choose a built-in action. Any other key
     * is handled as a web entry.
     */
    private final String switchKey = "switch";
    private final String bindKey = "bind";
    private final String newGameKey = "new_game";
    private final String logoutKey = "logout";

    private GridViewNoScroll entryListView;
    private EntryAdapter entryAdapter;
    private ArrayList<EntryItem> entryItems;

    private View currentUserView;
    private View guestWarningView;
    private TextView idView;
    private View nicknameProgressBar;
    private TextView nicknameView;
    private ImageView loginTypeView;
    private TextView stateView;

    /**
     * userId and userName are both null when no login info is stored. userName holds the stored
     * token, not a display name.
     */
    private String userId;
    private String userName;
    private LoginInfo accountInfo;
    /**
     * OR of every CloseViewResult.closed received from child pages. It is sent back in the
     * CloseViewResult when this page closes through the title bar or the back key.
     */
    private boolean showLoginHint = false;


    @Override
    protected void onLoginDataReady() {
        // The content stays hidden and the loading view stays visible until showEntries swaps them
        // after the config arrives.
        activity.setContentView(R.layout.netease_mpay_oversea__user_center);
        activity.findViewById(R.id.netease_mpay_oversea__user_center_content).setVisibility(View.GONE);
        activity.findViewById(R.id.netease_mpay_oversea__loading).setVisibility(View.VISIBLE);
        TitleBarView titleBar = activity.findViewById(R.id.netease_mpay_oversea__title_bar);
        titleBar.setup(new WindowUtil.DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View v) {
                // Closing from the title bar sends the hint collected so far, the same as
                // onBackPressed.
                helper.dispatchResult(new LoginResultDispatcher.CloseViewResult(showLoginHint), loginData.getCallback());
            }
        }, activity.getString(R.string.netease_mpay_oversea__user_center));
        ((TextView) activity.findViewById(R.id.netease_mpay_oversea__version)).setText("a2.4.0");
    }

    /**
     * UI state for one entrance: its config, the click action, a fallback icon used when no remote
     * icon loads, and the enabled and badge flags that bindEntryView reads.
     */
    private class EntryItem {

        UserCenterConfig.EntranceItem info;
        WindowUtil.DebouncedClickListener clickListener;
        int iconRes = R.drawable.netease_mpay_oversea__ic_default_selector;
        boolean actionable = false, enabled = false, showBadge = false;

        EntryItem(final boolean checkNickname, final UserCenterConfig.EntranceItem entry) {
            info = entry;
            // Status 1 is always enabled, and status 2 is enabled only when checkNickname (the
            // fromArchive flag) is true. For example, status 2 with fromArchive false gives a
            // disabled entry. Status 0 never gets here, because showEntries skips it.
            enabled = entry.status == 1 || (checkNickname && entry.status == 2);
            if (entry.key.equals(switchKey)) {
                actionable = true;
                clickListener = new WindowUtil.DebouncedClickListener() {
                    @Override
                    protected void onDebouncedClick(View v) {
                        // 切换账号
                        LoginChannelPage.launch(activity, new TransmissionData.LoginDataWithUI(loginData.payload, LoginScene.SWITCH_ACCOUNT, false, null));
                    }
                };
                iconRes = R.drawable.netease_mpay_oversea__ic_switch_selector;
            } else if (entry.key.equals(bindKey)) {
                actionable = true;
                final AccountInfoTask task = new AccountInfoTask(activity, loginData.payload);
                // The badge is shown only for a guest or UNKNOWN account with a user id, when the
                // AccountInfoTask record does not mark that id as bound and the entry is enabled.
                if (accountInfo != null && accountInfo.loginType != null && !TextUtils.isEmpty(userId) && (LoginType.GUEST == accountInfo.loginType || LoginType.UNKNOWN == accountInfo.loginType)) {
                    // 游客登录
                    showBadge = !task.load().isBound(userId) && enabled;
                }
                clickListener = new WindowUtil.DebouncedClickListener() {
                    @Override
                    protected void onDebouncedClick(View v) {
                        BindChannelPage.launch(activity, new TransmissionData.LoginDataWithUI(loginData.payload, LoginScene.BIND_USER, false, null));
                        // For guest accounts the click stores the id as bound right after
                        // launching the bind page, without waiting for its result. This keeps the
                        // badge hidden on later loads, and the row is redrawn at once.
                        if (accountInfo != null && accountInfo.loginType != null && !TextUtils.isEmpty(userId) && (LoginType.GUEST == accountInfo.loginType || LoginType.UNKNOWN == accountInfo.loginType)) {  // 游客登录
                            showBadge = false;
                            AccountInfo3 accountInfo3 = task.load();
                            accountInfo3.setBound(userId, true);
                            task.save(accountInfo3);
                            refreshEntry(EntryItem.this);
                        }
                    }
                };
                iconRes = R.drawable.netease_mpay_oversea__ic_bind_selector;
            } else if (entry.key.equals(newGameKey)) {
                actionable = true;
                final Runnable startNewGame = new Runnable() {
                    @Override
                    public void run() {
                        GuestLogin.launch(activity, true, new TransmissionData.LoginData(loginData.payload, LoginScene.START_NEW_GAME, null));
                    }
                };
                clickListener = new WindowUtil.DebouncedClickListener() {
                    @Override
                    protected void onDebouncedClick(View v) {
                        // With no stored id or token it starts a new game directly. A guest or
                        // UNKNOWN account is first verified through LoginFlow, and any other
                        // account must confirm a dialog. accountInfo is non-null in the else
                        // branch, because loadCurrentAccount sets userId and userName only from a
                        // non-null accountInfo.
                        if (TextUtils.isEmpty(userId) && TextUtils.isEmpty(userName)) {
                            startNewGame.run();
                        } else {
                            if (LoginType.GUEST == accountInfo.loginType || LoginType.UNKNOWN == accountInfo.loginType) {  // 游客登录
                                verifyThen(startNewGame, LoginScene.START_NEW_GAME);
                            } else {
                                confirmThen(startNewGame);
                            }
                        }
                    }
                };
                iconRes = R.drawable.netease_mpay_oversea__ic_new_guest_selector;
            } else if (entry.key.equals(logoutKey)) {
                actionable = true;
                clickListener = new WindowUtil.DebouncedClickListener() {
                    @Override
                    protected void onDebouncedClick(View v) {
                        String content = activity.getString(R.string.netease_mpay_oversea__alert_logout);
                        String confirmText = activity.getString(R.string.netease_mpay_oversea__confirm_sure);
                        String cancelText = activity.getString(R.string.netease_mpay_oversea__confirm_cancel);
                        Alerter.AlertDialogBuilder.dialog(activity, content, confirmText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Confirming clears the stored login info, then reports a
                                // LogoutResult for the SWITCH_ACCOUNT scene with error code 10005
                                // to the caller.
                                AccountStore accountStore = new AccountStore(activity, loginData.payload);
                                accountStore.loginInfoStore().logout();
                                helper.dispatchResult(new LoginResultDispatcher.LogoutResult(LoginScene.SWITCH_ACCOUNT, new LoginError(10005, null)), loginData.getCallback());
                            }
                        }, cancelText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // no-op
                            }
                        }, null).show();
                    }
                };
                iconRes = R.drawable.netease_mpay_oversea__ic_logout_selector;
            } else {
                // Web entry: the scene comes from the url's "scene" query parameter. If parsing or
                // conversion throws, the scene stays DYNAMIC_WEB.
                actionable = false;
                clickListener = new WindowUtil.DebouncedClickListener() {
                    @Override
                    protected void onDebouncedClick(View v) {
                        LoginScene loginType = LoginScene.DYNAMIC_WEB;
                        try {
                            loginType = LoginScene.fromValue(Uri.parse(entry.url).getQueryParameter("scene"));
                        } catch (Exception e) {//ignore
                        }
                        WebLoginUi.start2(activity, new TransmissionData.WebData(loginData.payload, loginType, entry.url, entry.text, null));
                    }
                };
            }
        }

        /**
         * Uses the bind info cached in the session state for userId to give the dialog a nickname
         * for the current login type, or null if nothing is cached. onConfirm runs only when the
         * confirm button is pressed.
         */
        private void confirmThen(final Runnable onConfirm) {
            UserInfo account = SdkManager.getSessionState().getBindInfo(userId);
            String senseInfo = account != null ? account.getNickname(accountInfo.loginType) : null;
            NewGuestDialog dialog = new NewGuestDialog(activity, loginData.payload, accountInfo.loginType, senseInfo);
            String confirmText = activity.getString(R.string.netease_mpay_oversea__confirm_sure);
            String cancelText = activity.getString(R.string.netease_mpay_oversea__confirm_cancel);
            dialog.showNewGuestDialog(confirmText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onConfirm.run();
                }
            }, cancelText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // no-op
                }
            }, null, true);
        }

        /**
         * Runs LoginFlow for the given scene. The action runs only on onContinue, a failure shows
         * an alert built from the error, and a cancel does nothing.
         */
        private void verifyThen(final Runnable onContinue, LoginScene loginType) {
            LoginFlow loginFlow = new LoginFlow();
            loginFlow.start(activity, loginData.payload, loginType, new LoginFlow.Callback2() {

                @Override
                public void onFailure(LoginError error) {
                    Alerter.AlertDialogBuilder.fromLoginError(activity, error, null).show();

                }

                @Override
                public void onContinue() {
                    onContinue.run();
                }

                @Override
                public void onCancel() {
                    // no-op
                }
            });
        }
    }

    /**
     * Must be called again after anything changes the stored account. fetchUserDisplayInfo does
     * this on success, and so does the result for request code 8, so that the later view refresh
     * sees fresh data.
     */
    private void loadCurrentAccount() {
        AccountStore accountStore = new AccountStore(activity, loginData.payload);
        accountInfo = accountStore.loginInfoStore().getLoginInfo();
        userId = accountInfo != null ? accountInfo.userId : null;
        userName = accountInfo != null ? accountInfo.token : null;
    }

    /**
     * Looks up each view once and caches it. The panel is hidden when there is no info, no id, or
     * the info has expired. When fromArchive is true and both id and token exist, it shows the id
     * and fetches display info from the server; otherwise it draws a guest or bound view from
     * local data. A successful fetch calls back here with false, so the fetch is not repeated in a
     * loop. It always ends by updating the bind badge.
     */
    private void refreshUserView(final boolean fromArchive) {
        if (currentUserView == null) {
            currentUserView = activity.findViewById(R.id.netease_mpay_oversea__current_user);
        }
        if (guestWarningView == null) {
            guestWarningView = activity.findViewById(R.id.netease_mpay_oversea__guest_warnning);
        }
        if (idView == null) {
            idView = currentUserView.findViewById(R.id.netease_mpay_oversea__id);
        }
        if (nicknameProgressBar == null) {
            nicknameProgressBar = currentUserView.findViewById(R.id.netease_mpay_oversea__nickname_progress_bar);
        }
        if (nicknameView == null) {
            nicknameView = currentUserView.findViewById(R.id.netease_mpay_oversea__nickname);
        }
        if (loginTypeView == null) {
            loginTypeView = currentUserView.findViewById(R.id.netease_mpay_oversea__login_type);
        }
        if (stateView == null) {
            stateView = currentUserView.findViewById(R.id.netease_mpay_oversea__state);
        }
        if (accountInfo == null || TextUtils.isEmpty(userId) || accountInfo.isExpired()) {
            currentUserView.setVisibility(View.INVISIBLE);
        } else {
            if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(userName) && fromArchive) {
                idView.setText(activity.getString(R.string.netease_mpay_oversea__display_id, userId));
                fetchUserDisplayInfo();
                stateView.setVisibility(View.GONE);
            } else {
                if (accountInfo.loginType == LoginType.GUEST
                        || accountInfo.loginType == LoginType.UNKNOWN) { // 游客登录
                    showGuestView();
                } else {
                    showBoundUserView();
                }
            }
        }
        updateBindRedPoint();
    }

    /**
     * Guest panel: the nickname is the fixed guest label and the login-type icon is hidden. A
     * usable account shows the guest warning and hides the state text; an unusable one does the
     * reverse and disables the nickname.
     */
    private void showGuestView() {
        idView.setText(activity.getString(R.string.netease_mpay_oversea__display_id, accountInfo.userId));
        nicknameView.setVisibility(View.VISIBLE);
        nicknameProgressBar.setVisibility(View.GONE);
        nicknameView.setText(activity.getString(R.string.netease_mpay_oversea__guest));
        loginTypeView.setVisibility(View.GONE);
        boolean usable = accountInfo.isUsable();
        stateView.setVisibility(usable ? View.GONE : View.VISIBLE);
        guestWarningView.setVisibility(usable ? View.VISIBLE : View.GONE);
        nicknameView.setEnabled(usable);
    }

    private void showBoundUserView() {
        idView.setText(activity.getString(R.string.netease_mpay_oversea__display_id, accountInfo.userId));
        guestWarningView.setVisibility(View.GONE);
        nicknameView.setVisibility(View.VISIBLE);
        nicknameProgressBar.setVisibility(View.GONE);
        loginTypeView.setVisibility(View.VISIBLE);
        // The small channel button for the login type gives the icon, and its text is the fallback
        // nickname when confirmMessage is empty.
        ChannelItem.ButtonInfo btnInfo = ChannelItem.createSmallButton(activity, accountInfo.loginType);
        String nickname = accountInfo.confirmMessage;
        if (TextUtils.isEmpty(nickname)) {
            nickname = btnInfo.getText();
        }
        loginTypeView.setImageDrawable(btnInfo.getIcon());
        nicknameView.setText(nickname);
        boolean usable = accountInfo.isUsable();
        stateView.setVisibility(usable ? View.GONE : View.VISIBLE);
        nicknameView.setEnabled(usable);
    }

    private void fetchUserDisplayInfo() {
        // On success with an account, the bind info is cached by userId, the account is reloaded
        // and the panel is redrawn from local data with fromArchive false. A null account or a
        // failure falls back to the bound view. Either kind of cancel ends the page with a
        // LogoutResult.
        UserInfoTask loginTask = new UserInfoTask(activity, loginData.payload, userId, userName, accountInfo.loginType, false,
                new LoginCallback<UserInfo>(activity, loginData.payload, loginData.loginType) {

                    @Override
                    public void onSuccess(UserInfo account) {
                        if (account == null) {
                            showBoundUserView();
                        } else {
                            SdkManager.getSessionState().setBindInfo(userId, account);
                            loadCurrentAccount();
                            refreshUserView(false);
                        }
                    }

                    @Override
                    public void onLoginFailed(int type, LoginError error) {
                        showBoundUserView();
                    }

                    @Override
                    public void onUserCancelled(LoginError error) {
                        helper.dispatchResult(new LoginResultDispatcher.LogoutResult(LoginScene.SWITCH_ACCOUNT, error), loginData.getCallback());
                    }

                    @Override
                    public void onCancelled(LoginError error) {
                        helper.dispatchResult(new LoginResultDispatcher.LogoutResult(LoginScene.SWITCH_ACCOUNT, error), loginData.getCallback());
                    }

                    @Override
                    public void onGuestLogin(String token, AccountInfo2 guestAccount) {
                        // The account type is forced to GUEST before the guest login is reported
                        // to the caller as a success.
                        guestAccount.accountType = LoginType.GUEST;
                        helper.dispatchResult(new LoginResultDispatcher.LoginSuccessResult(LoginScene.SWITCH_ACCOUNT, token, guestAccount), loginData.getCallback());
                    }
                });
        loginTask.execute();
    }

    /**
     * Does nothing before showEntries has built the entries. For a guest or UNKNOWN account it
     * only turns the badge on and returns early otherwise, leaving the badge as it was. For any
     * other account needShowingPoint stays false, so the badge is cleared and the row redrawn.
     */
    private void updateBindRedPoint() {
        if (entryItems == null || entryItems.isEmpty()) return;

        // 找绑定入口
        EntryItem matchedItem = null;
        for (EntryItem item : entryItems) {
            if (item.info.key.equals(bindKey)) {
                matchedItem = item;
                break;
            }
        }
        if (matchedItem == null) return;
        boolean needShowingPoint = false;
        if (accountInfo != null && !TextUtils.isEmpty(userId) && (LoginType.GUEST == accountInfo.loginType || LoginType.UNKNOWN == accountInfo.loginType)) {
            final AccountInfoTask task = new AccountInfoTask(activity, loginData.payload);
            needShowingPoint = !task.load().isBound(userId) && matchedItem.enabled;
            if (!needShowingPoint) return;
        }
        // 更新小红点
        matchedItem.showBadge = needShowingPoint;
        refreshEntry(matchedItem);
    }

    /**
     * 刷新单个链接Item
     */
    public void refreshEntry(EntryItem item) {
        // Only a row that is on screen is rebound. The child index is relative to the first
        // visible position: for example, first visible 2 and position 5 give child 3. An item
        // missing from the list has index -1 and is skipped, because the first visible position is
        // never below 0.
        int position = entryItems.indexOf(item);
        int visiblePosition = entryListView.getFirstVisiblePosition();
        int LastItemPosition = entryListView.getLastVisiblePosition();
        if (position >= visiblePosition && position <= LastItemPosition) {
            View view = entryListView.getChildAt(position - visiblePosition);
            entryAdapter.bindEntryView(view, item);
        }
        Logger.log("Item:position=" + position + ", needShowingPoint=" + item.showBadge);
    }

    @Override
    public void onUiReady() {
        loadCurrentAccount();

        // fromArchive is true only when stored info exists with a non-empty token. It decides
        // whether status-2 entries are enabled and, through refreshUserView(true), whether server
        // display info is fetched.
        fetchAccountList(accountInfo != null && !TextUtils.isEmpty(userName));
    }

    private void fetchAccountList(final boolean fromArchive) {
        // The request sends the stored id and token. On success the entries must be built before
        // refreshUserView(true), because the badge update inside it needs entryItems. A failure
        // closes the page without the login hint.
        SpeedConfigTask accountTask = new SpeedConfigTask(activity, loginData.payload, userId, userName, new LoginCallback<UserCenterConfig>(activity, loginData.payload, loginData.loginType) {
            @Override
            public void onSuccess(UserCenterConfig config) {
                showEntries(fromArchive, config);
                refreshUserView(true);
            }

            @Override
            public void onLoginFailed(int type, LoginError error) {
                helper.dispatchResult(new LoginResultDispatcher.CloseViewResult(), loginData.getCallback());
            }

            @Override
            public void onUserCancelled(LoginError error) {
                helper.dispatchResult(new LoginResultDispatcher.LogoutResult(LoginScene.SWITCH_ACCOUNT, error), loginData.getCallback());
            }

            @Override
            public void onCancelled(LoginError error) {
                helper.dispatchResult(new LoginResultDispatcher.LogoutResult(LoginScene.SWITCH_ACCOUNT, error), loginData.getCallback());
            }

            @Override
            public void onGuestLogin(String token, AccountInfo2 guestAccount) {
                guestAccount.accountType = LoginType.GUEST;
                helper.dispatchResult(new LoginResultDispatcher.LoginSuccessResult(LoginScene.SWITCH_ACCOUNT, token, guestAccount), loginData.getCallback());
            }
        });
        accountTask.execute();
    }

    protected void showEntries(final boolean fromArchive, UserCenterConfig config) {
        activity.findViewById(R.id.netease_mpay_oversea__loading).setVisibility(View.GONE);
        activity.findViewById(R.id.netease_mpay_oversea__user_center_content).setVisibility(View.VISIBLE);
        entryListView = activity.findViewById(R.id.netease_mpay_oversea__user_center_entry_list);
        entryItems = new ArrayList<>();

        for (UserCenterConfig.EntranceItem entry : config.entrances) {
            if(entry.status==0){//当返回0时，此条目不显示。
                continue;
            }
            if (entry.key.equals(switchKey) || entry.key.equals(newGameKey) || entry.key.equals(bindKey) || entry.key.equals(logoutKey) || entry.url.contains("http://") || entry.url.contains("https://")) {
                EntryItem entryItem = new EntryItem(fromArchive, entry);
                entryItems.add(entryItem);
            }
        }
        entryAdapter = new EntryAdapter(activity, entryItems);
        entryListView.setAdapter(entryAdapter);
    }

    private class EntryAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<EntryItem> entries;

        EntryAdapter(Context context, ArrayList<EntryItem> entries) {
            this.context = context;
            this.entries = entries;
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int i) {
            return entries.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, since entries are not reordered after showEntries.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            EntryItem entryItem = entries.get(i);
            // A recycled row is reused as is, and bindEntryView resets every field it shows.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.netease_mpay_oversea__user_center_entry, viewGroup, false);
            }
            bindEntryView(view, entryItem);
            return view;
        }

        @NonNull
        private void bindEntryView(View view, EntryItem entryItem) {
            TextView textView = view.findViewById(R.id.netease_mpay_oversea__user_center_entry_title);
            ImageView imageView = view.findViewById(R.id.netease_mpay_oversea__user_center_entry_icon);

            textView.setText(entryItem.info.text);
            int iconSize = context.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__icon_22);
            // The remote icon is loaded at the icon_22 dimension in both width and height. When no
            // bitmap comes back, the item's built-in selector drawable is used.
            Bitmap bitmap = IconLoader.loadBitmap(context, loginData.payload, entryItem.info.icon, iconSize, iconSize);
            if (bitmap == null) {
                imageView.setImageResource(entryItem.iconRes);
            } else {
                imageView.setImageBitmap(bitmap);
            }
            // 小红点状态
            View redPoint = view.findViewById(R.id.netease_mpay_oversea__user_center_red_point);
            redPoint.setVisibility(entryItem.showBadge ? View.VISIBLE : View.GONE);

            // The enabled flag is applied to the title, the icon and the row, so selector
            // drawables show the disabled look. The click listener is attached in both cases.
            textView.setEnabled(entryItem.enabled);
            imageView.setEnabled(entryItem.enabled);
            view.setEnabled(entryItem.enabled);
            view.setOnClickListener(entryItem.clickListener);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from request codes 8, 9, 12 and 15 are handled here. A CloseViewResult just
        // adds to showLoginHint and the page stays open. A LogoutResult or any other result that
        // is not an ErrorResult is passed to the caller, and the method returns early. An
        // ErrorResult is shown as an alert.
        if (8 == requestCode
                || 9 == requestCode
                || 12 == requestCode
                || 15 == requestCode) {
            LoginResultDispatcher.Result2 result2 = helper.parseResult(data);
            if (result2 != null) {
                if (result2 instanceof LoginResultDispatcher.CloseViewResult) {
                    LoginResultDispatcher.CloseViewResult cur = (LoginResultDispatcher.CloseViewResult) result2;
                    showLoginHint = showLoginHint || cur.closed;
                } else if (result2 instanceof LoginResultDispatcher.LogoutResult
                        || !(result2 instanceof LoginResultDispatcher.ErrorResult)) {
                    helper.handleResult(data, loginData.getCallback());
                    return;
                } else {
                    LoginResultDispatcher.ErrorResult errorResult = (LoginResultDispatcher.ErrorResult) result2;
                    Alerter.AlertDialogBuilder.fromLoginError(activity, errorResult.error, null).show();
                }
            }
            // For request code 8 the account is reloaded and the panel redrawn from local data,
            // even when no result could be parsed.
            if (8 == requestCode) {//重新加载当前账号并刷新
                loadCurrentAccount();
                refreshUserView(false);
            }

        }
    }

    @Override
    public boolean onBackPressed() {
        helper.dispatchResult(new LoginResultDispatcher.CloseViewResult(showLoginHint), loginData.getCallback());
        // Returning true consumes the back key, so the close result is the only outcome.
        return true;
    }
}
