/*
 * Runs one login attempt for a single login type and reports the outcome to the caller's callback.
 * onCreate loads the stored login, checks that the channel is enabled, and picks one of two
 * handlers. It then calls the handler's onClose, which starts the provider login. Provider results
 * come back through ApiLoginListener: credentials go to the subclass's onCredentials, and a cancel
 * or failure goes to the handler's onError. The handler decides through dialogs whether to retry,
 * switch to guest login, or dispatch a success, cancel or logout result. The apiLoginPending and
 * guestLoginPending flags set during onCreate steer these later steps, so onCreate must run first.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.channel.SdkManager;
import com.netease.mpay.oversea.login.LoginError;
import com.netease.mpay.oversea.util.AndroidUtils;
import com.netease.mpay.oversea.util.Logger;
import com.netease.mpay.oversea.login.LoginScene;
import com.netease.mpay.oversea.login2.LoginLauncher;
import com.netease.mpay.oversea.data.request.account.UrlRequest.ClientHelpRequest;
import com.netease.mpay.oversea.data.model.account.AccountInfo2;
import com.netease.mpay.oversea.storage.AccountStore;
import com.netease.mpay.oversea.storage.AccountInfoTask;
import com.netease.mpay.oversea.storage.DeviceInfoStore;
import com.netease.mpay.oversea.storage.model.AccountInfo3;
import com.netease.mpay.oversea.storage.model.AccountDetail;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.thirdapi.LoginCallback;
import com.netease.mpay.oversea.thirdapi.LoginFailure;
import com.netease.mpay.oversea.thirdapi.LoginProvider;
import com.netease.mpay.oversea.ui.callback.ChannelLoginCallback;
import com.netease.mpay.oversea.widget.Alerter;
import com.netease.mpay.oversea.widget.Alerter.AlertDialogBuilder;
import com.netease.mpay.oversea.widget.LoadingDialogManager;
import com.netease.mpay.oversea.widget.LoginGuideDialog;

/**
 * Subclasses supply the provider client, the mapping from provider failures to LoginError, and
 * what to do with the credentials. T lets a subclass keep its own LoginData subtype in loginData.
 */
public abstract class BaseLoginPage<T extends TransmissionData.LoginData> extends WindowLoginUi {

	protected final Activity activity2;
	protected final LoginType loginType;
	protected String accountName;
	/**
	 * Set from the store in onCreate and forced to null when a new guest is requested, so every
	 * later branch then behaves as if no previous account exists.
	 */
	protected LoginInfo currentAccount;
	protected ChannelLoginCallback stateHandler;

	/**
	 * These hold the last credentials the provider returned, so showConfirmDialog can resubmit
	 * them without a new provider login.
	 */
	private String apiUsername;
	private String apiPassword;
	protected LoginProvider apiClient;
	/**
	 * Passed to login2 as its flag. It is true only for a LOGIN scene whose stored account is
	 * valid and of this page's type. Each retry clears it first, so only the first attempt runs
	 * with true.
	 */
	protected boolean apiLoginPending;
	protected T loginData;

	/**
	 * Set only when createLoginHandler picks ApiLoginCallback. While set, handleLoginResult
	 * dispatches instead of retrying.
	 */
	protected boolean guestLoginPending = false;
	protected boolean createNewGuest = false;
	protected boolean bindMode = false;
	protected LoginResultDispatcher dispatcher;

	/**
	 * Receives credentials from ApiLoginListener and again from the confirm button in
	 * showConfirmDialog.
	 */
	abstract protected void onCredentials(final String username, final String password);

	abstract protected LoginError toLoginError(LoginFailure err);

	abstract protected LoginProvider createApiClient();

	public BaseLoginPage(Activity activity, LoginType loginType, String accountName, T loginData) {
		super(activity);
		activity2 = activity;
		dispatcher = new LoginResultDispatcher(activity2);
		this.loginType = loginType;
		this.accountName = accountName;
		this.loginData = loginData;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Dismisses any loading dialog still showing from startApiLogin when the page comes back
		// to the start state.
		hideLoading();
	}

	/**
	 * Bridges LoginProvider callbacks into the owning page. It writes the owner's private
	 * credential fields directly, which works because it is nested in the same class.
	 */
	protected static class ApiLoginListener implements LoginCallback {
		BaseLoginPage owner;

		public ApiLoginListener(BaseLoginPage owner) {
			this.owner = owner;
		}

		@Override
		public void onSuccess(String username, String password) {
			// The credentials are stored before onCredentials runs, so any dialog raised during
			// that call can already reuse them.
			owner.apiUsername = username;
			owner.apiPassword = password;

			owner.onCredentials(username, password);
		}

		@Override
		public void onFailure(LoginFailure err) {
			// Both branches end in stateHandler.onError with code 10001 and differ only in the
			// LoginError they build.
			if (err.kind == LoginFailure.FailureKind.LOGIN_CANCEL) {
				owner.onApiLoginCancel();
			} else {
				owner.onApiLoginFailed(err);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		Intent intent = activity2.getIntent();

		// Loads the last saved login for this payload; createLoginHandler and isApiLoginNeeded
		// both read currentAccount.
		currentAccount = new AccountStore(activity2, loginData.payload).loginInfoStore().getLoginInfo();

		// When the channel is rejected, a cancel result has already been dispatched, so
		// stateHandler and apiClient are left unset and no login starts.
		if (!checkIntent(intent)) {
			return;
		}

		createNewGuest = intent.getBooleanExtra("create_new_guest", false);
		if (createNewGuest) {
			currentAccount = null;
		}

		bindMode = (LoginScene.BIND_USER == loginData.loginType || LoginScene.API_BIND == loginData.loginType);

		// The order matters: the handler is chosen only after currentAccount has its final value,
		// and apiLoginPending is computed before the client is created. onClose then starts the
		// first attempt: DefaultLoginCallback logs in directly, while ApiLoginCallback may first
		// show a guide dialog.
		stateHandler = createLoginHandler();

		apiLoginPending = isApiLoginNeeded();
		apiClient = createApiClient();
		stateHandler.onClose();
	}

	/**
	 * Passes when loginType is UNKNOWN or its channel is enabled in the session state. Otherwise,
	 * for AUTO_LOGIN it marks the session not ready, dispatches a cancel carrying a LOGIN_FAILED
	 * error with code 30, and returns false.
	 */
	protected boolean checkIntent(Intent intent) {

		if (LoginType.UNKNOWN == loginType || SdkManager.getSessionState().isChannelEnabled(loginType)) {
			return true;
		}

		if (LoginScene.AUTO_LOGIN == loginData.loginType) {
			SdkManager.getSessionState().ready.set(false);
		}

		// A null scene is reported as LOGIN.
		dispatcher.dispatchResult(new LoginResultDispatcher.CancelResult(loginData.loginType == null ? LoginScene.LOGIN : loginData.loginType, toLoginError(new LoginFailure(LoginFailure.FailureKind.LOGIN_FAILED, 30))),
			loginData.getCallback());

		return false;
	}

	/**
	 * The guide text is the error's message when it has one, otherwise the default guide string. A
	 * new LoginData keeps the same payload, scene and callback. The launcher's result is returned
	 * unchanged.
	 */
	public final boolean startLogin(LoginType loginType, LoginError errParam) {

		String tip;
		if (null != errParam && !TextUtils.isEmpty(errParam.message)) {
			tip = errParam.message;
		} else {
			tip = activity2.getString(R.string.netease_mpay_oversea__login_guide_msg);
		}

		return LoginLauncher.loginWithProvider(activity2, loginType, new TransmissionData.LoginData(loginData.payload, tip, loginData.loginType, loginData.getCallback()));
	}

	/**
	 * LOGIN and AUTO_LOGIN scenes get ApiLoginCallback when a user id is known without a token.
	 * Example: currentAccount was nulled for a new guest, but the store still has user id "u1", so
	 * the second clause holds and guestLoginPending becomes true. Every other case gets
	 * DefaultLoginCallback.
	 */
	protected ChannelLoginCallback createLoginHandler() {
		boolean autoLogin = false;
		if (LoginScene.LOGIN == loginData.loginType || LoginScene.AUTO_LOGIN == loginData.loginType) {
			autoLogin = true;
		}

		if (autoLogin && (
			(null != currentAccount && TextUtils.isEmpty(currentAccount.token) && !TextUtils.isEmpty(currentAccount.userId))
				|| (null == currentAccount && !TextUtils.isEmpty(new AccountStore(activity2, loginData.payload).loginInfoStore().getUserId())))) {
			guestLoginPending = true;
			return new ApiLoginCallback();
		} else {
			return new DefaultLoginCallback();
		}
	}

	/**
	 * Shows the loading dialog before contacting the provider; onStart hides it again.
	 */
	protected final void startApiLogin() {

		showLoading();

		if (LoginScene.BIND_USER == loginData.loginType ||
			LoginScene.API_BIND == loginData.loginType ||
			LoginScene.SWITCH_ACCOUNT == loginData.loginType ||
			LoginScene.LOGIN_BIND == loginData.loginType) {
			// In the bind and switch scenes, the page logs out of the provider before logging in
			// again.
			apiClient.logout2();
		}

		apiClient.login2(activity2, this, apiLoginPending,
			new ApiLoginListener(this));
	}

	/**
	 * Always logs out of the provider first. A first attempt made with apiLoginPending, on the
	 * non-guest path, gets exactly one retry, because the flag is cleared before startApiLogin.
	 * Every other outcome dispatches a LogoutResult.
	 */
	protected void handleLoginResult(LoginScene action, LoginError err) {
		apiClient.logout2();
		if (!guestLoginPending && apiLoginPending) {
			Logger.log("api login failed, try to connect api service");
			apiLoginPending = false;
			startApiLogin();
		} else {
			dispatcher.dispatchResult(new LoginResultDispatcher.LogoutResult(action, err), loginData.getCallback());
		}
	}

	protected boolean isApiLoginNeeded() {
		// Requires the LOGIN scene plus a stored account that is valid and has the same LoginType
		// as this page.
		return LoginScene.LOGIN == loginData.loginType && isLoginTypeMatch(currentAccount, loginType);
	}

	protected void onApiLoginFailed(LoginFailure loginFailure) {
		Logger.log("dealApiLoginFailed");
		// The locale is refreshed before toLoginError builds the error.
		AndroidUtils.updateActivityLocale(activity2);
		LoginError err = toLoginError(loginFailure);
		// Code 10001 matches none of the special codes checked in the handlers (10002, 10004 to
		// 10007), so it always takes their default branches.
		stateHandler.onError(10001, err);
	}

	protected void onApiLoginCancel() {
		Logger.log("dealApiLoginCancel");
		AndroidUtils.updateActivityLocale(activity2);
		LoginError err = toLoginError(new LoginFailure(LoginFailure.FailureKind.LOGIN_CANCEL));
		stateHandler.onError(10001, err);
	}

	protected void showLoading() {
		LoadingDialogManager.getInstance().show(activity2);
	}

	protected void hideLoading() {
		LoadingDialogManager.getInstance().dismiss();
	}


	@Override
	public boolean onBackPressed() {

		// Dispatches a cancel for the current scene and returns true to consume the back press.
		dispatcher.dispatchResult(new LoginResultDispatcher.CancelResult(loginData.loginType), loginData.getCallback());
		return true;
	}

	@Override
	public void finishActivity() {
		// The finishing check stops a second finish() when several dialog paths end the page.
		if (activity2 != null && !activity2.isFinishing()) {
			activity2.finish();
		}
	}

	/**
	 * The scene is captured when the handler is built; showConfirmDialog can later change it to
	 * LOGIN.
	 */
	private class DefaultLoginCallback implements ChannelLoginCallback {
		LoginScene action = loginData.loginType;

		@Override
		public void onClose() {
			startApiLogin();
		}

		@Override
		public void onError(int code, LoginError err) {
			// Only the QUERY scene asks the user what to do. Every other scene logs out and
			// dispatches a cancel with the error.
			if (LoginScene.QUERY == action) {
				err.title = buildAccountText(null, 1);
				Alerter alerter;
				// Codes 10005, 10006 and 10007 offer only the new-guest choice. Any other code
				// also offers a retry.
				if (code == 10005 ||
					code == 10007 ||
					code == 10006) {
					alerter = AlertDialogBuilder.cancellableDialog(
						activity2,
						activity2.getString(
							R.string.netease_mpay_oversea__login_new_guest
						),
						activity2.getString(
							R.string.netease_mpay_oversea__confirm_sure
						),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								apiClient.logout2();
								GuestLogin.launch(
									activity2,
									true,
									new TransmissionData.LoginData(
										loginData.payload,
										LoginScene.LOGIN,
										loginData
											.getCallback()
									)
								);
								finishActivity();
							}
						}
					);
				} else {
					alerter = AlertDialogBuilder.dialog(
						activity2,
						activity2.getString(
							R.string.netease_mpay_oversea__login_guest_tips,
							accountName
						),
						activity2.getString(
							R.string.netease_mpay_oversea__confirm_retry
						),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Clearing the flag before retrying means handleLoginResult will
								// not start yet another attempt afterwards.
								apiLoginPending = false;
								apiClient.logout2();
								startApiLogin();
							}
						},
						activity2.getString(
							R.string.netease_mpay_oversea__confirm_sure
						),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								apiClient.logout2();
								GuestLogin.launch(
									activity2,
									true,
									new TransmissionData.LoginData(
										loginData.payload,
										LoginScene.LOGIN,
										loginData
											.getCallback()
									)
								);
								finishActivity();
							}
						},
						err.title
					);
				}
				alerter.show();

			} else {
				apiClient.logout2();
				dispatcher.dispatchResult(new LoginResultDispatcher.CancelResult(action, err), loginData.getCallback());
			}
		}

		@Override
		public void onSuccess(LoginError err) {
			handleLoginResult(action, err);
		}

		@Override
		public void onChannelLogin(final String userId, final AccountInfo2 channel, final boolean guest) {
			// When the channel carries a confirmation message, the account is handled only after
			// the user confirms.
			if (!TextUtils.isEmpty(channel.confirmMessage)) {
				AlertDialogBuilder.cancellableDialog(activity2,
					channel.confirmMessage,
					activity2.getString(R.string.netease_mpay_oversea__confirm_sure),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							handleAccount(userId, channel, guest);
						}
					}).show();
			} else {
				handleAccount(userId, channel, guest);
			}

		}


		private void handleAccount(String userId, AccountInfo2 channel, boolean guest) {
			// A switch to the same user shows a warning first. A switch, or a bind by a stored
			// account to a different user, clears the cached account info before dispatching.
			// Example: stored "A", LOGIN_BIND, channel "B" clears the cache; channel "A" keeps it.
			if (null != currentAccount
				&& LoginScene.SWITCH_ACCOUNT == action
				&& TextUtils.equals(currentAccount.userId, channel.userId)) {
				showSameAccountWarning(userId, channel, guest);
			} else {

				if (
					LoginScene.SWITCH_ACCOUNT == action
						|| (null != currentAccount
						&& LoginScene.LOGIN_BIND == action
						&& !TextUtils.equals(currentAccount.userId, channel.userId))) {

					// 切换账号或者绑定了不同的账号时，清理账号缓存
					AccountInfoTask task = new AccountInfoTask(activity2, SdkManager.getInstance().getGameId());
					AccountInfo3 cache = task.load();
					cache.clear();
					task.save(cache);
				}
				saveAndDispatch(userId, channel, guest);
			}
		}

		private void showSameAccountWarning(final String userId, final AccountInfo2 channel, final boolean guest) {
			AlertDialogBuilder.cancellableDialog(
				activity2,
				activity2.getString(
					R.string.netease_mpay_oversea__switch_same_account_warning,
					accountName
				),
				activity2.getString(
					R.string.netease_mpay_oversea__confirm_sure
				),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveAndDispatch(userId, channel, guest);
					}
				}
			).show();
		}

		private void saveAndDispatch(String userId, AccountInfo2 channel, boolean guest) {

			// The fallback type is GUEST for guests and this page's type otherwise. It is applied
			// only when the channel reports UNKNOWN.
			LoginType type = guest ? LoginType.GUEST
				: loginType;
			channel.accountType = LoginType.UNKNOWN != channel.accountType ? channel.accountType : type;
			dispatcher.dispatchResult(
				new LoginResultDispatcher.LoginSuccessResult(
					action, userId, channel
				),
				loginData
					.getCallback()
			);
		}

		@Override
		public LoginScene getChannelInfo() {
			return action;
		}

		@Override
		public void onSelect(final LoginError err) {
			// QUERY asks for confirmation; every other scene cancels with the error.
			if (LoginScene.QUERY == action) {
				showConfirmDialog(err);
			} else {
				apiClient.logout2();
				dispatcher.dispatchResult(new LoginResultDispatcher.CancelResult(action, err), loginData.getCallback());
			}
		}

		private void showConfirmDialog(final LoginError err) {
			String msg = err.message;
			String sureMsg = activity2.getString(R.string.netease_mpay_oversea__confirm_sure);
			String cancelMsg = activity2.getString(R.string.netease_mpay_oversea__confirm_cancel);

			Alerter.AlertDialogBuilder.dialog(activity2, msg,
				sureMsg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirming changes the scene to LOGIN, so later callbacks treat it as a
						// plain login, then resubmits the saved credentials.
						action = LoginScene.LOGIN;
						onCredentials(apiUsername, apiPassword);
					}
				}, cancelMsg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						apiClient.logout2();
						GuestLogin.launch(activity2, true,
							new TransmissionData.LoginData(loginData.payload,
								LoginScene.LOGIN, loginData.getCallback()));
						finishActivity();
					}
				}, err.title).show();
		}
	}

	/**
	 * Scene checks always read loginData.loginType, so this handler never changes scene the way
	 * DefaultLoginCallback does.
	 */
	private class ApiLoginCallback implements ChannelLoginCallback {

		@Override
		public void onClose() {
			// A GUEST page logs in at once. Any other type first shows a guide dialog with a login
			// button and a second button.
			if (loginType == LoginType.GUEST) {
				startApiLogin();
			} else {
				String btnRetryOrLogin = activity2
					.getString(R.string.netease_mpay_oversea__login);
				if (loginData instanceof TransmissionData.LoginData) {
					String tag = loginData.tag;
				}
				// The guide message depends on whether guest login is enabled in the settings.
				String msg = SdkManager.getSettings().guestLoginEnabled
					? activity2.getString(R.string.netease_mpay_oversea__login_guide_msg) : activity2
					.getString(R.string.netease_mpay_oversea__login_expired);
				new LoginGuideDialog().showLoginGuide(activity2, loginType,
					msg, btnRetryOrLogin, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							startApiLogin();
						}
					}, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The second button leads to guest tips only when guest login is
							// enabled and the scene is not AUTO_LOGIN. Otherwise it cancels,
							// marking the session not ready for AUTO_LOGIN.
							boolean developMode = SdkManager.getSettings().guestLoginEnabled
								&& LoginScene.AUTO_LOGIN != getChannelInfo();

							if (developMode) {
								showGuestTipsDialog();
							} else {
								if (LoginScene.AUTO_LOGIN == getChannelInfo()) {
									SdkManager.getSessionState().ready.set(false);
								}
								cancelLogin();
							}


						}
					});
			}
		}

		@Override
		public void onError(int code, LoginError err) {
			boolean developMode = SdkManager.getSettings().guestLoginEnabled
				&& LoginScene.AUTO_LOGIN != getChannelInfo();

			// Example: AUTO_LOGIN with code 10004 gives true, so cancelling the retry dialog
			// leaves the session ready; code 10001 gives false.
			boolean autoLoginRetriable = LoginScene.AUTO_LOGIN == getChannelInfo()
				&& (code == 10002 || code == 10004);

			// Supplies a default message for 10005 only when the error has none.
			if (code == 10005 && TextUtils.isEmpty(err.message)) {
				err.message = activity2.getString(R.string.netease_mpay_oversea__login_google_unsupported);
			}

			showRetryDialog(developMode, autoLoginRetriable, err);
		}

		@Override
		public void onSuccess(LoginError err) {
			handleLoginResult(getChannelInfo(), err);
		}

		@Override
		public void onChannelLogin(final String userId, final AccountInfo2 channel, final boolean guest) {

			// Guest results are dispatched as GUEST without saving to the store.
			if (guest) {
				channel.accountType = LoginType.GUEST;
				dispatcher.dispatchResult(new LoginResultDispatcher.LoginSuccessResult(loginData.loginType, userId, channel), loginData.getCallback());
				return;
			}

			// A different stored user id needs confirmation before it is overwritten. An empty
			// stored id goes straight to saving.
			if (null != currentAccount && !TextUtils.isEmpty(currentAccount.userId) && !channel.userId.equals(currentAccount.userId)) {
				showAccountChangedDialog(userId, channel);
			} else {
				onAccountSaved(userId, channel);
			}

		}

		/**
		 * With no stored account, shows the new-guest tips. With a stored guest account on a
		 * non-guest page, shows the bound-guest tips. Otherwise shows the guest dialog naming
		 * accountName.
		 */
		private void showGuestTipsDialog() {
			String tips;
			if (null == currentAccount) {
				tips = activity2.getString(R.string.netease_mpay_oversea__login_new_guest_tips);
				showNewGuestDialog(tips);
			} else if (LoginType.GUEST == currentAccount.loginType && LoginType.GUEST != loginType) {
				tips = activity2.getString(R.string.netease_mpay_oversea__login_guest_bounded_tips);
				showNewGuestDialog(tips);
			} else {

				showGuestDialog();
			}
		}

		private void showRetryDialog(boolean guestAvail, boolean retryAvail, LoginError err) {

			// The dialog title is the help text built for the device id and the current account.
			err.title = buildAccountText(null, 1);

			String retry = activity2
				.getString(R.string.netease_mpay_oversea__confirm_retry);
			String cancel = activity2
				.getString(R.string.netease_mpay_oversea__confirm_cancel);

			AlertDialogBuilder.dialog(activity2, err.message,
				retry, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						restartLogin();
					}
				}, cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Without the guest option, the session's ready flag is set to retryAvail
						// before the cancel is dispatched.
						if (guestAvail) {
							showGuestTipsDialog();
						} else {
							SdkManager.getSessionState().ready.set(retryAvail);
							cancelLogin();
						}

					}
				}, err.title).show();
		}

		private void showNewGuestDialog(String tips) {
			String help = buildAccountText(null, 1);
			String agree = activity2.getString(R.string.netease_mpay_oversea__confirm_sure);
			String cancel = activity2.getString(R.string.netease_mpay_oversea__confirm_cancel);

			AlertDialogBuilder.dialog(activity2, tips,
				agree, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 展示游客登陆窗口
						apiClient.logout2();

						// Passes true here, while showGuestDialog passes false.
						GuestLogin.launch(activity2, true, new TransmissionData.LoginData(
							loginData.payload,
							LoginScene.LOGIN,
							loginData.getCallback()));

						finishActivity();
					}
				}, cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancelLogin();
					}
				}, help).show();
		}

		private void showGuestDialog() {
			String help = buildAccountText(null, 1);
			String agree = activity2.getString(R.string.netease_mpay_oversea__confirm_sure);
			String cancel = activity2.getString(R.string.netease_mpay_oversea__confirm_cancel);

			AlertDialogBuilder.dialog(activity2,
				activity2.getString(R.string.netease_mpay_oversea__login_guest_tips, accountName),
				agree, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 展示游客登陆窗口
						apiClient.logout2();
						GuestLogin.launch(activity2, false,
							new TransmissionData.LoginData(loginData.payload, LoginScene.LOGIN, loginData.getCallback()));

						finishActivity();
					}
				}, cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancelLogin();
					}
				}, help).show();
		}

		private void cancelLogin() {
			dispatcher.dispatchResult(new LoginResultDispatcher.CancelResult(
				loginData.loginType), loginData.getCallback());
		}

		private void showAccountChangedDialog(final String userId, final AccountInfo2 channel) {
			String help = buildAccountText(userId, 1);
			// accountName fills both placeholders of the message. Retry starts a fresh login;
			// confirm saves the new account.
			String tips = activity2.getString(R.string.netease_mpay_oversea__login_account_changed, accountName, accountName);
			String changeAct = activity2.getString(R.string.netease_mpay_oversea__confirm_sure);
			String retryStr = activity2.getString(R.string.netease_mpay_oversea__confirm_retry);

			AlertDialogBuilder.dialog(activity2, tips,
				retryStr, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						restartLogin();
					}
				}, changeAct, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onAccountSaved(userId, channel);
					}
				}, help).show();
		}

		/**
		 * Clears the pending flag and logs out, so the next attempt is not made with the pending
		 * flag.
		 */
		private void restartLogin() {
			apiLoginPending = false;
			apiClient.logout2();
			startApiLogin();
		}

		private void onAccountSaved(String userId, AccountInfo2 channel) {

			// Builds the record from the channel's ids, tokens and bindings plus this page's type,
			// based on currentAccount and tagged with the scene.
			LoginInfo accountInfo = new LoginInfo.AccountInfoBuilder(
				channel.userId,
				channel.token,
				channel.loginToken,
				channel.account,
				loginType,
				channel.boundAccountIds,
				channel.boundAccountTypes
			).withBase(currentAccount).withScene(loginData.loginType).build();

			new AccountStore(activity2, loginData.payload).loginInfoStore().save(accountInfo);
			// The channel takes the saved record's type, so the dispatched success matches what
			// was stored.
			channel.accountType = accountInfo.loginType;

			dispatcher.dispatchResult(new LoginResultDispatcher.LoginSuccessResult(loginData.loginType, userId, channel), loginData.getCallback());
		}

		@Override
		public LoginScene getChannelInfo() {
			return loginData.loginType;
		}

		@Override
		public void onSelect(final LoginError err) {
			// The retry button is always shown. retryAvail sets the session ready flag only when
			// the user cancels without a guest option.
			boolean guestAvail = SdkManager.getSettings().guestLoginEnabled
				&& LoginScene.AUTO_LOGIN != getChannelInfo();
			boolean retryAvail = LoginScene.AUTO_LOGIN != getChannelInfo();
			showRetryDialog(guestAvail, retryAvail, err);
		}
	}

	/**
	 * An empty userId falls back to the stored device id, which is null when no device info
	 * exists. The current account's id, or null, is also passed. Every call shown here uses action
	 * 1.
	 */
	protected String buildAccountText(String userId, int action) {
		String actualUserName = userId;
		if (TextUtils.isEmpty(userId)) {
			AccountDetail detail = DeviceInfoStore.getInstance(
				activity2, loginData.payload)
				.getDeviceInfo();
			actualUserName = null != detail ? detail.id : null;
		}
		return ClientHelpRequest.requestUrl(activity2, loginData.payload, actualUserName,
			null != currentAccount ? currentAccount.userId : null,
			action);
	}

	private boolean isLoginTypeMatch(LoginInfo account, LoginType loginType) {
		// Null and invalid accounts never match.
		return null != account && account.isValid() && loginType == account.loginType;
	}

}
