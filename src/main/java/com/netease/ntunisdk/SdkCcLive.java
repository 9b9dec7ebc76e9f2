/*
 * Bridges a game's JSON extendFunc calls to a screen-capture live streaming engine, acting as a
 * second-channel SDK with placeholder login values and payment turned off. extendFunc parses the
 * JSON, stores it in mStartLiveJsonObj and dispatches on methodId. startLive either reuses an
 * existing MediaProjection or asks the user for capture consent; sdkOnActivityResult then creates
 * the projection and calls startScreenLive, which builds a LiveConfig from the stored JSON. The
 * global MEDIA_PROJECTION_MANAGER_IN_USE property is set to 1 when a stream starts and back to 0
 * by stopLiveInner, and a start is refused while it is 1. Engine events return through
 * onLiveEvent, which forwards them as JSON and sends start and stop broadcasts.
 */
package com.netease.ntunisdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import com.netease.cc.ccscreenlivesdk.CCLiveConstants;
import com.netease.cc.ccscreenlivesdk.CCLiveEngine;
import com.netease.cc.ccscreenlivesdk.LiveConfig;
import com.netease.cc.ccscreenlivesdk.LiveEventListener;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.HashSet;

import org.json.JSONObject;

@TargetApi(21)
public class SdkCcLive extends SdkBase implements LiveEventListener {
	private final static String CHANNEL = "cc_live";
	private final static String VER = "1_1_11";

	private static final String TAG = "SdkCcLive";

	/**
	 * Request code for the capture consent activity, taken from the tag's hash modulo 65535. The
	 * two permission codes are the next two values, so each result callback can tell its request
	 * apart.
	 */
	private static final int CODE_REQ_NEW_MANAGER = Math.abs(TAG.hashCode()) % 65535;

	private static final int CODE_REQ_PERMISSION = CODE_REQ_NEW_MANAGER + 1;

	private static final String PERMISSION_RECORD_AUDIO = "android.permission.RECORD_AUDIO";

	/**
	 * 方法声明
	 */
	private static final String METHOD_START_LIVE = "startLive";
	private static final String METHOD_STOP_LIVE = "stopLive";
	private static final String METHOD_PAUSE_LIVE = "pauseLive";
	private static final String METHOD_RESUME_LIVE = "resumeLive";
	private static final String METHOD_UPDATE_LIVE = "updateLiveInfo";
	private static final String METHOD_MUTE_AUDIO = "muteAudio";

	/**
	 * Filled in init. extendFunc ignores any methodId not in the set, so no method is handled
	 * before init, and set lookup is exact even though the branches below compare ignoring case.
	 */
	private static HashSet<String> sMethodSet = new HashSet<>();

	/**
	 * Created in init only on API 21 or above, and set back to null by exit, so every use checks
	 * for null.
	 */
	private CCLiveEngine mLiveEngine = null;
	private MediaProjectionManager mMediaProjectionManager = null;
	/**
	 * Set from the consent result. Once set, later startLive calls reuse it without asking the
	 * user again.
	 */
	private MediaProjection mMediaProjection;
	/**
	 * Push URL of the last started stream. It is attached to the start and stop broadcasts and
	 * cleared after the stop broadcast.
	 */
	private String mCacheUrl = null;
	/**
	 * Last accepted methodId. onLiveEvent uses it to tell a requested stop from any other stop.
	 */
	private String mCacheMethod = null;
	/**
	 * The start broadcast for code 1011 is sent only when the previous event had a different code.
	 */
	private int mPreCode = 0;   // 缓存上次回调的code
    /**
     * Used when unmuting needs RECORD_AUDIO; if the permission is granted,
     * sdkOnRequestPermissionsResult unmutes.
     */
    private final static int CODE_REQ_PERMISSION_2 = CODE_REQ_NEW_MANAGER + 2;

	public SdkCcLive(final Context ctx) {
		super(ctx);

		// Marks this channel as a secondary channel with payment disabled.
		setFeature("INNER_MODE_SECOND_CHANNEL", true);
		setFeature("INNER_MODE_NO_PAY", true);
	}

	@Override
	public void init(final OnFinishInitListener initListner) {

		UniSdkUtils.d(TAG, "init...");
		sMethodSet.add(METHOD_START_LIVE);
		sMethodSet.add(METHOD_STOP_LIVE);
		sMethodSet.add(METHOD_PAUSE_LIVE);
		sMethodSet.add(METHOD_RESUME_LIVE);
		sMethodSet.add(METHOD_UPDATE_LIVE);
		sMethodSet.add(METHOD_MUTE_AUDIO);

		//android 5.0
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mLiveEngine = new CCLiveEngine(myCtx, CCLiveConstants.LIVE_MODE.SCREEN_LIVE);
			// Engine logging is turned on only for the three listed game ids.
			String gameid = SdkMgr.getInst().getPropStr("JF_GAMEID");
			if (("demo".equals(gameid)) || ("g0".equals(gameid) || "dm0".equals(gameid))) {
				mLiveEngine.enableLog(true);
			} else {
				mLiveEngine.enableLog(false);
			}
		}

		// Always reports code 0, even when the engine was not created below API 21.
		if(initListner != null) {
			initListner.finishInit(0);
		}
	}

	@Override
	public void login() {

		// Sets fixed uid and session strings and the login state locally, then reports success
		// through loginDone(0).
		setPropStr("UIN", "SdkCcLiveUid");
		setPropStr("SESSION", "SdkCcLiveSession");
		setPropInt("LOGIN_STAT", 1);

		loginDone(0);
	}

	@Override
	public String getLoginUid() {
		// Returns an empty string before login.
		return hasLogin() ? getPropStr("UIN") : "";
	}

	@Override
	public void logout() {
	}

	@Override
	public String getLoginSession() {
		// Returns "not_login" before login.
		return hasLogin() ? getPropStr("SESSION") : "not_login";
	}

	@Override
	public void openManager() {
	}

	@Override
	public void checkOrder(OrderInfo order) {
	}

	@Override
	public void upLoadUserInfo() {
	}

	@Override
	public void sdkOnActivityResult(int requestCode,int resultCode,Intent data) {
		UniSdkUtils.d(TAG, "sdkOnActivityResult..." + requestCode + "/" + resultCode);
		// Only results of the capture consent request are handled. A resultCode of 0 is
		// Activity.RESULT_CANCELED, meaning the user declined, so the projection stays null and no
		// stream starts.
		if (CODE_REQ_NEW_MANAGER == requestCode) {
			if (resultCode != 0) {
				// startScreenLive reads whatever JSON is stored at this moment.
				mMediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, data);
				startScreenLive();
			}
		}
	}

	/**
	 * 最近一次 extendFunc 传入的参数，如 methodId、width、height、vbr、fps、quality、pushUrl、image、muteAudio
	 */
	private JSONObject mStartLiveJsonObj;

	@Override
	public void extendFunc(final String jsonStr) {
		UniSdkUtils.i(TAG, "extendFunc: " + jsonStr);
		// Below API 21 every call returns here without any callback to the game.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			UniSdkUtils.w(TAG, "only support devices in android 5 or above");
			return;
		}

		try {
			// Replaced on every call. startLive failures add result/error to it, and
			// updateLiveInfo adds speed/latency before echoing it back.
			mStartLiveJsonObj = new JSONObject(jsonStr);
			// A missing methodId gives "", which is not in the set, so the call is ignored.
			String methodId = mStartLiveJsonObj.optString("methodId");

			if (sMethodSet.contains(methodId)) {
				mCacheMethod = methodId;
				if (METHOD_START_LIVE.equalsIgnoreCase(methodId)) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						// The permission request is asynchronous, and startLive runs right away
						// whatever the answer.
						if (ContextCompat.checkSelfPermission(myCtx, PERMISSION_RECORD_AUDIO)
								!= PackageManager.PERMISSION_GRANTED) {
							// Casting requires myCtx to be an Activity; if it is not, the
							// ClassCastException lands in the catch below.
							ActivityCompat.requestPermissions((Activity) myCtx,
									new String[]{PERMISSION_RECORD_AUDIO}, CODE_REQ_PERMISSION);
						}
					}
					startLive();
				} else if (METHOD_STOP_LIVE.equalsIgnoreCase(methodId)) {
					stopLiveInner();
				} else if (METHOD_UPDATE_LIVE.equalsIgnoreCase(methodId)) {
					if (mLiveEngine != null) {
						// Both values are added to the caller's own JSON and returned through
						// extendFuncCall. Nothing is returned when the engine is null.
						long speed = mLiveEngine.getUploadSpeed();
						long latency = mLiveEngine.getUploadLatency();
						mStartLiveJsonObj.put("speed", speed);
						mStartLiveJsonObj.put("latency", latency);
						extendFuncCall(mStartLiveJsonObj.toString());
					}
				}else if (METHOD_MUTE_AUDIO.equalsIgnoreCase(methodId)) {
					if(mLiveEngine != null){
						// Reads the "muteAudio" key. Muting never needs permission. Unmuting on
						// API 23 or above without RECORD_AUDIO requests it first; for example
						// {"methodId":"muteAudio","muteAudio":false} without permission leads to a
						// request with CODE_REQ_PERMISSION_2, and a grant unmutes.
						boolean muteAudio = mStartLiveJsonObj.optBoolean(METHOD_MUTE_AUDIO);
						if((muteAudio)||(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)||
								(ContextCompat.checkSelfPermission(myCtx, PERMISSION_RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)){
							mLiveEngine.muteAudio(muteAudio);
						}else{
							ActivityCompat.requestPermissions((Activity) myCtx,
									new String[]{PERMISSION_RECORD_AUDIO}, CODE_REQ_PERMISSION_2);

						}
					}
				}
        	   else if (METHOD_PAUSE_LIVE.equalsIgnoreCase(methodId)) {
              if (mLiveEngine != null) {
            	  // Turns off screen capture without stopping the stream; resumeLive turns it back
            	  // on.
            	  mLiveEngine.enableCaptureScreen(false);
				}
			  }
			  else if (METHOD_RESUME_LIVE.equalsIgnoreCase(methodId)) {
				if (mLiveEngine != null) {
					mLiveEngine.enableCaptureScreen(true);
				}
			 }
			}

		} catch (Exception e) {
			// JSON parse errors and cast failures are only printed, and the game gets no reply.
			e.printStackTrace();
		}
	}
	@Override
	public void sdkOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		 // Only the unmute request is handled here. A denial or an empty result leaves the mute
		 // state unchanged.
		 if(requestCode ==CODE_REQ_PERMISSION_2) {
		 if (grantResults != null && grantResults.length > 0 &&
                 grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if(mLiveEngine != null) {
                mLiveEngine.muteAudio(false);
            }
           }
		}
	}
	@Override
	public String getInnerGameId() {
		// YY_GAMEID is preferred and JF_GAMEID is used when it is empty. startScreenLive sends
		// this value as the live source.
		String gameId = SdkMgr.getInst().getPropStr("YY_GAMEID");

		if (TextUtils.isEmpty(gameId)) {
			gameId = SdkMgr.getInst().getPropStr("JF_GAMEID");
		}
		return gameId;
	}

	private void stopLiveInner() {
		if (null != mLiveEngine) {
			mLiveEngine.stopLive();
			// Clears the global in-use flag so the next startLive can proceed. The flag is cleared
			// only when an engine exists.
			SdkMgr.getInst().setPropInt("MEDIA_PROJECTION_MANAGER_IN_USE", 0);
		}
	}

	private void startLive() {
		// The flag defaults to 0. When it is 1, the caller gets its own JSON back with result
		// false and an error message.
		boolean inUsed = SdkMgr.getInst().getPropInt("MEDIA_PROJECTION_MANAGER_IN_USE", 0) == 1;
		if (inUsed) {
			String msg = "media projection is in used.";
			UniSdkUtils.w(TAG, msg);
			try {
				mStartLiveJsonObj.put("result", false);
				mStartLiveJsonObj.put("error", msg);
				extendFuncCall(mStartLiveJsonObj.toString());
			} catch (Exception ignore) {

			}
		} else {
			// The first start asks the user for consent, and later starts reuse the stored
			// projection.
			if (null == mMediaProjection) {
				mMediaProjectionManager = (MediaProjectionManager) myCtx.getSystemService(
						Context.MEDIA_PROJECTION_SERVICE);
				if (null == mMediaProjectionManager) {
					String msg = "media projection  manager is null.";
					UniSdkUtils.w(TAG, msg);
					try {
						mStartLiveJsonObj.put("result", false);
						mStartLiveJsonObj.put("error", msg);
						extendFuncCall(mStartLiveJsonObj.toString());
					} catch (Exception ignore) {

					}
				} else {
					// The user's answer arrives in sdkOnActivityResult with CODE_REQ_NEW_MANAGER.
					Intent captureIntent = mMediaProjectionManager.createScreenCaptureIntent();
					((Activity) myCtx).startActivityForResult(captureIntent, CODE_REQ_NEW_MANAGER);
				}
			}else{
				startScreenLive();
			}

		}
	}

	private void startScreenLive() {
		// These guards and the checks below only log, and the game gets no reply.
		if (mStartLiveJsonObj == null) {
			UniSdkUtils.e(TAG, "null mStartLiveJsonObj");
			return;
		}
		if (mLiveEngine == null) {
			UniSdkUtils.e(TAG, "null mLiveEngine");
			return;
		}
		try {
			int width = mStartLiveJsonObj.optInt("width");
			int height = mStartLiveJsonObj.optInt("height");
			int fps = mStartLiveJsonObj.optInt("fps");
			int vbr = mStartLiveJsonObj.optInt("vbr");
			int quality = mStartLiveJsonObj.optInt("quality");
			String pushUrl = mStartLiveJsonObj.optString("pushUrl");
			String image = mStartLiveJsonObj.optString("image");
			if(TextUtils.isEmpty(pushUrl)){
				UniSdkUtils.e(TAG, "no push url");
				return;
			}
			// The start is rejected only when all five values are zero. For example, all zero
			// except quality 3 passes and uses preset quality 3.
			if((width==0&&height==0&&vbr==0&&fps==0&&quality==0)){
				UniSdkUtils.e(TAG, "params error...");
				return;
			}

			// getScreenOrientation returns only 0, 1, 8 or 9. Portrait values become 0 and all
			// others become 1, so landscape (0) and reverse landscape (8) map to 1.
			int ir = getScreenOrientation(); // 0:landscape 1: portrait
			UniSdkUtils.i(TAG, "ir=" + ir);
			if (ir == 1 || ir==7 || ir==9) {
				// 竖屏方向，cc认为0是竖屏
				ir = 0;
			} else {
				ir = 1;
			}

			LiveConfig.Builder configBuilder = new LiveConfig.Builder()
					.withMediaProjection(mMediaProjection)
					.matchVideoRatioWithScreen(true)
					.withOrientation(ir)
					.withUid(SdkMgr.getInst().getPropStr("UIN"))
					.withUrs(SdkMgr.getInst().getPropStr("FULL_UIN"))
					.withSrc(getInnerGameId())
					.withPushUrl(pushUrl);

			// Any zero among the four values selects the preset quality. For example, 1280x720 at
			// 30 fps with vbr 0 uses quality, and all four nonzero selects custom values.
			if((width==0) || (height==0) || (vbr==0) || (fps==0)){
                configBuilder.withLiveQuality(quality);
			}else{
				configBuilder.withLiveQuality(CCLiveConstants.LIVE_QUALITY_CUSTOM)
						.withVideoWidth(width)
						.withVideoHeight(height)
						.withFps(fps)
						.withVbr(vbr);
			}
			// The listener is set before startLive so that events from the start reach
			// onLiveEvent.
			mLiveEngine.setMLiveCCListener(this);
			// 默认是开启屏幕
			mLiveEngine.enableCaptureScreen(true);


			if (!TextUtils.isEmpty(image)) {
				// Optional image file path. decodeFile returns null if the file cannot be decoded,
				// and that null is passed to the engine.
				Bitmap bitmap = BitmapFactory.decodeFile(image);
				mLiveEngine.setPrivacyBitmap(bitmap);
			}

			LiveConfig config = configBuilder.build();
			mLiveEngine.startLive(config);
			// Set only after startLive returns, so an exception thrown earlier leaves the flag
			// unchanged.
			SdkMgr.getInst().setPropInt("MEDIA_PROJECTION_MANAGER_IN_USE", 1);
			mCacheUrl = pushUrl;

			UniSdkUtils.i(TAG, "start live width(" + width + ") height(" + height + ")" +
					" fps(" + fps + ") vbr(" + vbr + ") quality(" + quality + ")"
			);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Infers the device's natural orientation from rotation plus the current size. For example,
	 * rotation 90 with 2400x1080 means a natural portrait device, so the result is LANDSCAPE.
	 * Rotation 0 with 1920x1200, or a square screen, takes the landscape-natural branch.
	 */
	private int getScreenOrientation() {
		WindowManager windowManager = ((Activity) myCtx).getWindowManager();

		int rotation = windowManager.getDefaultDisplay().getRotation();
		DisplayMetrics dm = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(dm);
		//获取的是精确尺寸(实际尺寸)
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		int orientation;
		// if the device's natural orientation is portrait:
		if ((rotation == Surface.ROTATION_0
				|| rotation == Surface.ROTATION_180) && height > width ||
				(rotation == Surface.ROTATION_90
						|| rotation == Surface.ROTATION_270) && width > height) {
			switch(rotation) {
				case Surface.ROTATION_0:
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
				case Surface.ROTATION_90:
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
				case Surface.ROTATION_180:
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					break;
				case Surface.ROTATION_270:
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					break;
				default:
					UniSdkUtils.e(TAG, "Unknown screen orientation. Defaulting to " + "portrait.");
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
			}
			// if the device's natural orientation is landscape or if the device
			// is square:
		} else {
			switch(rotation) {
				case Surface.ROTATION_0:
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
				case Surface.ROTATION_90:
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
				case Surface.ROTATION_180:
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					break;
				case Surface.ROTATION_270:
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					break;
				default:
					UniSdkUtils.e(TAG, "Unknown screen orientation. Defaulting to " + "landscape.");
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
			}
		}

		return orientation;
	}

	@Override
	public String getChannel() {
		return CHANNEL;
	}

	@Override
	public String getSDKVersion() {
		return VER;
	}

	@Override
	protected String getUniSDKVersion() {
		return getSDKVersion();
	}

	@Override
	public void exit() {
		// 退出渠道SDK
		if (mLiveEngine != null){
			try {
				// Throwable is caught so a failed release cannot block super.exit. Nulling the
				// engine makes later calls skip all engine work.
				mLiveEngine.release();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			mLiveEngine = null;
		}
		super.exit();
	}

	@Override
	public void onLiveEvent(int code, int arg1, int arg2, Object obj) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("methodId", "onLiveEvent");
			jsonObject.put("ar1", arg1);
			jsonObject.put("arg2", arg2);
			jsonObject.put("code", code);
			extendFuncCall(jsonObject.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Broadcasts use this package's action names and are delivered only to this package, so
		// only its own receivers get the push URL.
		switch (code) {
			// Repeated consecutive 1011 events send only one broadcast, because of mPreCode.
			case 1011: {
				// 开播后通知
				if (code != mPreCode) {
					Intent intent = new Intent(myCtx.getPackageName() + ".action.uni.START_LIVE");
					intent.setPackage(myCtx.getPackageName());
					intent.putExtra("pushUrl", mCacheUrl);
					myCtx.sendBroadcast(intent);
				}
				break;
			}
			case 3002: {
				// If the last accepted method was stopLive, the stop is broadcast with the cached
				// URL. Otherwise stopLiveInner runs, which also resets the in-use flag.
				if (METHOD_STOP_LIVE.equals(mCacheMethod)) {
					// 停播成功 后
					Intent intent = new Intent(myCtx.getPackageName() + ".action.uni.STOP_LIVE");
					intent.setPackage(myCtx.getPackageName());
					intent.putExtra("pushUrl", mCacheUrl);
					mCacheUrl = null;
					myCtx.sendBroadcast(intent);
				} else {
					// 异常退出，需要做退出的工作，防止前台屏幕分享
					stopLiveInner();
				}
				break;
			}
		}

		UniSdkUtils.i(TAG, "code:" + code + " arg1:" + arg1 + " arg2:" + arg2);
		// Stored after handling, so the next event is compared with this one.
		mPreCode = code;
	}
}
