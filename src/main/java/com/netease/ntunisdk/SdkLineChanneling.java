/*
 * Adapts the LGCoreLite social API to the SdkBase channel contract. Profile, friend-list,
 * game-friend and message-sharing requests each build a request model and hand it to the
 * LGCoreLite singleton together with one shared listener. That listener's callbacks turn replies
 * into AccountInfo objects and report them through the matching finish method, and the profile,
 * friend and message callbacks also store the status in NT_LINE_ERROR_CODE. Login state is set
 * only in the auth-validity callback. An openChatTos extension launches an activity under
 * TOS_REQ_CODE, and its result returns to the game as JSON through sdkOnActivityResult.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.linecorp.lgcorelite.LGCoreLiteAPIFactory;
import com.linecorp.lgcorelite.enums.LGCoreLiteError;
import com.linecorp.lgcorelite.listener.LGCoreLiteSocialGraphListener;
import com.linecorp.lgcorelite.model.LGGetFriendsRequestModel;
import com.linecorp.lgcorelite.model.LGSendMessageModel;
import com.netease.ntunisdk.base.AccountInfo;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.line.android.sdk.model.Profile;
import jp.line.android.sdk.model.User;
import jp.line.android.sdk.model.Users;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkLineChanneling extends SdkBase {
	private static final String TAG = "UniSDK linegame";

	/**
	 * Hashing the tag gives a fixed code for this class, and masking with 0xFFFF keeps it in
	 * 0..65535, the range Android accepts for request codes; the mask also keeps it non-negative
	 * when Math.abs returns a negative value for Integer.MIN_VALUE.
	 */
	private static final int TOS_REQ_CODE = Math.abs(TAG.hashCode()) & 0xFFFF;

	/**
	 * Used only to turn request models into JSON for the log lines.
	 */
	private Gson gson = new Gson();

	private String logLevel;
	private String phase;

	public SdkLineChanneling(Context ctx) {
		super(ctx);

		// Defaults that apply until setDebugMode is called.
		logLevel = "HIGH";
		phase = "REAL";

		setPropInt("INNER_MODE_SECOND_CHANNEL", 1);
		// 內部无支付内容
		setPropInt("INNER_MODE_NO_PAY", 1);
	}

	@Override
	public void init(OnFinishInitListener initListner) {
		UniSdkUtils.d(TAG, "init linechanneling...");
		// 是否获取好友列表
		setPropInt("FEATURE_HAS_FRIEND", 1);
		// 是否分享
		setPropInt("FEATURE_HAS_SHARE", 1);

		// Init is synchronous: the features are declared and the listener is told at once with
		// code 2, and no LGCoreLite call is made here.
		initListner.finishInit(2);
	}

	@Override
	public void setDebugMode(boolean v) {
		UniSdkUtils.d(TAG, "setDebugMode:" + v);
		// Only true changes phase; false leaves the current value, so SANDBOX stays once it has
		// been set.
		if (v) {
			phase = "SANDBOX";
		}
	}

	@Override
	public void sdkOnResume() {
		// Lifecycle events are forwarded only when the LGCoreLite singleton exists; otherwise
		// nothing happens.
		if (LGCoreLiteAPIFactory.getInstance() != null) {
			LGCoreLiteAPIFactory.getInstance().resume(myCtx);
		}
	}

	@Override
	public void sdkOnPause() {
		if (LGCoreLiteAPIFactory.getInstance() != null) {
			LGCoreLiteAPIFactory.getInstance().pause(myCtx);
		}
	}

	@Override
	public void login() {
		// Only logs; hasLogin becomes true through setLoginStat in onIsAuthValidAsyncComplete, not
		// here.
		UniSdkUtils.d(TAG, "login...");
	}

	@Override
	public String getLoginSession() {
		// Before login the literal "not_login" is returned instead of the SESSION property.
		return hasLogin() ? getPropStr("SESSION") : "not_login";
	}

	@Override
	public String getLoginUid() {
		if (!hasLogin()) {
			return "";
		}
		return getPropStr("UIN");
	}

	@Override
	public void checkOrder(OrderInfo order) {

	}

	@Override
	public void logout() {
		UniSdkUtils.d(TAG, "logout starts");
	}

	@Override
	public void openManager() {
	}

	@Override
	public String getChannel() {
		return "linegame";
	}

	@Override
	public void upLoadUserInfo() {
	}

	@Override
	public void queryMyAccount() {
		UniSdkUtils.d(TAG, "queryMyAccount is called.");
		if (LGCoreLiteAPIFactory.getInstance() != null) {
			// The reply arrives later in onGetMyProfileAsyncComplete; when the singleton is null
			// only an error is logged and queryMyAccountFinished is never called.
			LGCoreLiteAPIFactory.getInstance().getMyProfile(lgCoreLiteSocialGraphListener);
		} else {
			UniSdkUtils.e(TAG, "LGCoreLiteAPIFactory.getInstance() null");
		}
	}

	@Override
	public void queryFriendList() {
		UniSdkUtils.d(TAG, "queryFriendList is called.");

		// The total is reset first because the callback writes it only when the reply has a
		// positive total, so an empty or failed reply leaves 0 rather than the previous query's
		// count.
		SdkMgr.getInst().setPropInt("NT_QUERY_FRIENDS_TOTAL", 0);
		// Paging comes from properties the game sets; with none set the request is create(1, 100).
		int start = getPropInt("NT_QUERY_FRIENDS_START_INDEX", 1);
		int pageNumber = getPropInt("NT_QUERY_FRIENDS_COUNT", 100);
		LGGetFriendsRequestModel lgGetFriendsRequestModel = LGGetFriendsRequestModel.create(start, pageNumber);
		UniSdkUtils.i(TAG, "lgGetFriendsRequestModel:" + gson.toJson(lgGetFriendsRequestModel));

		if (LGCoreLiteAPIFactory.getInstance() != null) {
			LGCoreLiteAPIFactory.getInstance().getMyFriends(lgGetFriendsRequestModel, lgCoreLiteSocialGraphListener);
		} else {
			UniSdkUtils.e(TAG, "LGCoreLiteAPIFactory.getInstance() null");
		}
	}

	@Override
	public void queryFriendListInGame() {
		UniSdkUtils.d(TAG, "queryFriendListInGame is called.");
		
		// Same reset-then-page steps as queryFriendList, but with the IN_GAME property names and
		// getMyGameFriends.
		SdkMgr.getInst().setPropInt("NT_QUERY_FRIENDS_IN_GAME_TOTAL", 0);
		int start = getPropInt("NT_QUERY_FRIENDS_IN_GAME_START_INDEX", 1);
		int pageNumber = getPropInt("NT_QUERY_FRIENDS_IN_GAME_COUNT", 100);
		LGGetFriendsRequestModel lgGetFriendsRequestModel = LGGetFriendsRequestModel.create(start, pageNumber);
		UniSdkUtils.i(TAG, "lgGetFriendsRequestModel2:" + gson.toJson(lgGetFriendsRequestModel));
		
		if (LGCoreLiteAPIFactory.getInstance() != null) {
			LGCoreLiteAPIFactory.getInstance().getMyGameFriends(lgGetFriendsRequestModel, lgCoreLiteSocialGraphListener);
		} else {
			UniSdkUtils.e(TAG, "LGCoreLiteAPIFactory.getInstance() null");
		}
	}

	@Override
	public void share(ShareInfo shareInfo) {
		List<String> userIds = shareInfo.getToUserList();
		String templateId = shareInfo.getTemplateId();
		Map<String, String> msg = shareInfo.getTextMsg();
		Map<String, String> subMsg = shareInfo.getSubTextMsg();
		Map<String, String> altMsg = shareInfo.getAltTextMsg();
		Map<String, String> linkMsg = shareInfo.getLinkTextMsg();
		Map<String, String> aLinkParams = new HashMap<String, String>();
		try {
			// Read by reflection, so any exception while finding or invoking getALinkParams leaves
			// the empty map in place.
			Method method = shareInfo.getClass().getMethod("getALinkParams");
			aLinkParams = (Map<String, String>) method.invoke(shareInfo);
		} catch (Exception e) {
			UniSdkUtils.d(TAG, "getALinkParams exception");
		}

		UniSdkUtils.d(TAG, "aLinkParams size:" + aLinkParams.size());
		Map<String, String> iLinkParams = new HashMap<String, String>();
		try {
			// Same reflective read for getILinkParams, again falling back to an empty map on any
			// exception.
			Method method = shareInfo.getClass().getMethod("getILinkParams");
			iLinkParams = (Map<String, String>) method.invoke(shareInfo);
		} catch (Exception e) {
			UniSdkUtils.d(TAG, "getALinkParams exception");
		}
		UniSdkUtils.d(TAG, "iLinkParams size:" + iLinkParams.size());

		UniSdkUtils.d(TAG, "share, template id:" + templateId);
		LGSendMessageModel reqSendMsg = LGSendMessageModel.create(userIds, templateId, msg, subMsg, altMsg, linkMsg, null, null, aLinkParams.isEmpty() ? iLinkParams : aLinkParams);
		UniSdkUtils.i(TAG, "reqSendMsg:" + gson.toJson(reqSendMsg));

		if (LGCoreLiteAPIFactory.getInstance() != null) {
			// The outcome arrives in onSendMessageAsyncComplete as shareFinished(true) or
			// shareFinished(false).
			LGCoreLiteAPIFactory.getInstance().sendMessage(reqSendMsg, lgCoreLiteSocialGraphListener);
		} else {
			UniSdkUtils.e(TAG, "LGCoreLiteAPIFactory.getInstance() null");
		}
	}

	@Override
	public String getSDKVersion() {
		return "2.5.2.26";
	}
	
	@Override
	protected String getUniSDKVersion() {
		return getSDKVersion() + "(" + 7 + ")";
	}
	
	/**
	 * One listener instance serves every request here, so each callback routes to its own finish
	 * method; the callbacks that record status all write the same NT_LINE_ERROR_CODE, which
	 * therefore holds only the latest reply's code.
	 */
	private LGCoreLiteSocialGraphListener lgCoreLiteSocialGraphListener = new LGCoreLiteSocialGraphListener() {

		@Override
		public void onGetMyProfileAsyncComplete(final int status, final String statusMessage, final Profile myProfile) {
			UniSdkUtils.d(TAG, "getMyProfile:" + status + ", statusMessage:" + statusMessage);
			UniSdkUtils.d(TAG, "myProfile:" + myProfile);
			// The status is stored whatever the status; the profile is used only when one arrived,
			// otherwise an empty account is reported.
			SdkMgr.getInst().setPropInt("NT_LINE_ERROR_CODE", status);
			AccountInfo accountInfo = new AccountInfo();
			if (null != myProfile) {
				accountInfo.setAccountId(myProfile.mid);
				accountInfo.setNickname(myProfile.displayName);
				accountInfo.setIcon(myProfile.pictureUrl);
				accountInfo.setStatusMessage(myProfile.statusMessage);

				// Only a received profile is also cached as JSON in NT_LINE_PROFILE_MESSAGE; a
				// null profile leaves any earlier cached value there.
				SdkMgr.getInst().setPropStr("NT_LINE_PROFILE_MESSAGE", AccountInfo.json2Str(accountInfo));
			}
			queryMyAccountFinished(accountInfo);
		}

		@Override
		public void onGetMyFriendsAsyncComplete(int status, String statusMessage, Users friendsList) {
			UniSdkUtils.d(TAG, "getMyFriends:" + status + ", statusMessage:" + statusMessage);
			UniSdkUtils.d(TAG, "friendsList:" + friendsList);
			List<AccountInfo> accountInfoList = new ArrayList<AccountInfo>();
			SdkMgr.getInst().setPropInt("NT_LINE_ERROR_CODE", status);
			// A reply counts only when the list exists and its total is positive; otherwise an
			// empty list is still passed on, so queryFriendListFinished is called on every path.
			if (null != friendsList && friendsList.total > 0) {
				UniSdkUtils.d(TAG, String.format("count:%s,total:%s", friendsList.count, friendsList.total));
				SdkMgr.getInst().setPropInt("NT_QUERY_FRIENDS_TOTAL", friendsList.total);
				List<User> userList = friendsList.userList;
				// Only id, nickname and icon are copied for each friend; unlike the profile path,
				// no status message is set.
				for (User user : userList) {
					String mid = user.mid;
					String displayName = user.displayName;
					String pictureUrl = user.pictureUrl;
					AccountInfo accountInfo = new AccountInfo();
					accountInfo.setAccountId(mid);
					accountInfo.setNickname(displayName);
					accountInfo.setIcon(pictureUrl);
					accountInfoList.add(accountInfo);
				}
			} else {
				UniSdkUtils.d(TAG, "queryFriendList failed...");
			}

			queryFriendListFinished(accountInfoList);
		}

		@Override
		public void onGetMyGameFriendsAsyncComplete(int status, String statusMessage, Users friendsList) {
			UniSdkUtils.d(TAG, "getMyGameFriends:" + status + ", statusMessage:" + statusMessage);
			UniSdkUtils.d(TAG, "friendsList:" + friendsList);
			List<AccountInfo> accountInfoList = new ArrayList<AccountInfo>();
			SdkMgr.getInst().setPropInt("NT_LINE_ERROR_CODE", status);
			// Mirrors onGetMyFriendsAsyncComplete but writes NT_QUERY_FRIENDS_IN_GAME_TOTAL and
			// reports through queryFriendListInGameFinished.
			if (null != friendsList && friendsList.total > 0) {
				UniSdkUtils.d(TAG, String.format("count:%s,total:%s", friendsList.count, friendsList.total));
				SdkMgr.getInst().setPropInt("NT_QUERY_FRIENDS_IN_GAME_TOTAL", friendsList.total);
				List<User> userList = friendsList.userList;
				for (User user : userList) {
					String mid = user.mid;
					String displayName = user.displayName;
					String pictureUrl = user.pictureUrl;
					AccountInfo accountInfo = new AccountInfo();
					accountInfo.setAccountId(mid);
					accountInfo.setNickname(displayName);
					accountInfo.setIcon(pictureUrl);
					accountInfoList.add(accountInfo);
				}
			} else {
				UniSdkUtils.d(TAG, "queryFriendList failed...");
			}

			queryFriendListInGameFinished(accountInfoList);
		}

		@Override
		public void onSendMessageAsyncComplete(int status, String statusMessage) {
			UniSdkUtils.d(TAG, "sendMessage:" + status + ", statusMessage:" + statusMessage);
			SdkMgr.getInst().setPropInt("NT_LINE_ERROR_CODE", status);
			// Success is only the NONE code; every other status, expired tokens included, reports
			// shareFinished(false).
			if (status == LGCoreLiteError.NONE.getCode()) {
				shareFinished(true);
			} else {
				shareFinished(false);
			}
		}

		@Override
		public void onGetProfilesAsyncComplete(int status, String statusMessage, Users profilesList) {
			UniSdkUtils.d(TAG, "getProfiles:" + status + ", statusMessage:" + statusMessage);
			UniSdkUtils.d(TAG, "profilesList:" + profilesList.toString());
		}

		@Override
		public void onIsAuthValidAsyncComplete(int status, String statusMessage, boolean isValid) {
			UniSdkUtils.d(TAG, "isAuthValid:" + status + ", statusMessage:" + statusMessage);
			// A NONE status with isValid true sets login stat 1 and calls loginDone(0); with
			// isValid false it clears common props and passes 12; any non-NONE status clears them
			// and passes 10.
			if (status == LGCoreLiteError.NONE.getCode()) {
				UniSdkUtils.d(TAG, "isAuthValid: " + Boolean.toString(isValid));
				if (isValid) {
					setLoginStat(1);
					loginDone(0);
				} else {
					resetCommonProp();
					loginDone(12);
				}
			} else {
				UniSdkUtils.d(TAG, "isAuthValid: unexpected internal error occurs, assume invalid auth validity");
				resetCommonProp();
				loginDone(10);
			}
		}

		@Override
		public void onGetMyNonGameFriendsAsyncComplete(int status, String statusMessage, Users profilesList) {
			UniSdkUtils.d(TAG, "status:" + status + ", statusMessage:" + statusMessage);
			// The results here and in onGetProfilesAsyncComplete are only logged; nothing is
			// stored or reported to the game.
			if (status == LGCoreLiteError.NONE.getCode()) {
				UniSdkUtils.d(TAG, "getMyNonGameFriends:" + status + ", statusMessage:" + statusMessage);
				UniSdkUtils.d(TAG, "UsersList:" + profilesList.toString());
				UniSdkUtils.d(TAG, "(callback) updates(getProfiles) profilesList.");
			} else if (status == LGCoreLiteError.EXPIRED_ACCESS_TOKEN.getCode() || status == LGCoreLiteError.NOT_EXIST_ACCESS_TOKEN.getCode()) {
				UniSdkUtils.d(TAG, "Auth invalid. Re-login please");
			} else {
				UniSdkUtils.d(TAG, "API internal error, wait then retry please");
			}
		}
	};

	@Override
    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
        UniSdkUtils.i(TAG, "sdkOnActivityResult: " + requestCode + "/" + resultCode + "/" + data);
        // Only results for the chat-terms activity are handled; other request codes are ignored.
        if (TOS_REQ_CODE == requestCode) {
            String ext = data.getStringExtra("ext");
            try {
                JSONObject jsonObject = new JSONObject(ext);
                // The ext extra is parsed as JSON, result is true only when resultCode is -1
                // (Activity.RESULT_OK), msg is copied in, and the whole object is sent back to the
                // game.
                jsonObject.putOpt("result", -1 == resultCode);
                jsonObject.putOpt("msg", data.getStringExtra("msg"));
                extendFuncCall(jsonObject.toString());
            } catch (Exception e) {
                // Any failure, such as ext not being valid JSON, is only printed, and no callback
                // reaches the game.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void extendFunc(String json) {
        UniSdkUtils.i(TAG, "extendFunc: " + json);
        try {
            JSONObject jsonObject = new JSONObject(json);
            String methodId = jsonObject.optString("methodId");
            // methodId is compared case-insensitively; any other methodId is ignored.
            if ("openChatTos".equalsIgnoreCase(methodId)) {
                // appId, tokenType and version fall back to the APPID property, LGC_LITE and v1.0
                // when they are absent.
                String appId = jsonObject.optString("appId", getPropStr("APPID"));
                String tokenType = jsonObject.optString("tokenType", "LGC_LITE");
                String token = jsonObject.optString("token");
                String apiDomain = jsonObject.optString("apiDomain");
                String version = jsonObject.optString("version", "v1.0");
                String url = jsonObject.optString("url");
                boolean validToken = !TextUtils.isEmpty(token);
                // Either apiDomain or url is enough; the check fails only when both are empty.
                boolean validApiDomain = !(TextUtils.isEmpty(apiDomain) && TextUtils.isEmpty(url));
                if (!validToken || !validApiDomain) {
                    jsonObject.putOpt("result", false);
                    // The token is checked first, so when both checks fail the error names the
                    // token; e.g. token "t" with apiDomain and url empty gives "invalid apiDomain
                    // or url", echoed back with result false.
                    jsonObject.putOpt("error", validToken ? "invalid apiDomain or url" : "invalid token");
                    extendFuncCall(jsonObject.toString());
                    return;
                }
                // A fresh copy of the request gets the defaulted fields written in, the unmodified
                // json goes along as well, and the outcome comes back through sdkOnActivityResult
                // under TOS_REQ_CODE.
                JSONObject cloneObj = new JSONObject(json);
                cloneObj.putOpt("appId", appId);
                cloneObj.putOpt("tokenType", tokenType);
                cloneObj.putOpt("version", version);
                // myCtx must be an Activity here, because it is cast for the launch.
                UniLineOpenChatTosActivity.start((Activity) myCtx, cloneObj.toString(), json, TOS_REQ_CODE);
            }
        } catch (JSONException e) {
            // Malformed request JSON is only printed, and the game gets no reply.
            e.printStackTrace();
        }
    }
}
