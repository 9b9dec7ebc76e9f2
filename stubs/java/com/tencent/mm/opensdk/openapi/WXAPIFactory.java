// Stand-in for the WeChat OpenSDK: WeChat's sign-in to the local account of the app id, answered to the app's WXEntryActivity.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.netease.hyxd.standin.SignInActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

/**
 * sendReq opens the stand-in sign-in screen in WeChat's place. Its answer starts the app's
 * WeChat entry, the activity its manifest declares as <some package>.wxapi.WXEntryActivity, with
 * the SendAuth answer: ERR_OK with the token as code, or USER_CANCEL when the user backed out; the
 * state comes back as sent.
 */
public final class WXAPIFactory {
    private static final int USER_CANCEL = -2;
    private static final String ERR_CODE = "wechat.errCode";
    private static final String CODE = "wechat.code";
    private static final String STATE = "wechat.state";

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new WeChatApi(context, appId);
    }

    /**
     * checkSignature is ignored here; with true, the real SDK verifies WeChat's signature.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WeChatApi(context, appId);
    }

    private static class WeChatApi implements IWXAPI {
        private final Context context;
        private final String appId;

        WeChatApi(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        /** The stand-in keeps no list of apps. */
        @Override
        public void registerApp(String appId) {
        }

        @Override
        public boolean sendReq(BaseReq req) {
            // Other request types give false here; the real SDK sends them on to WeChat.
            if (!(req instanceof SendAuth.Req)) {
                return false;
            }
            final String state = ((SendAuth.Req) req).state;
            final String packageName = context.getPackageName();
            final String entry = entryActivity();
            context.startActivity(SignInActivity.intent("wechat:" + appId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(SignInActivity.EXTRA_RECEIVER, new ResultReceiver(null) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            String code = resultData.getString(SignInActivity.EXTRA_TOKEN);
                            context.startActivity(new Intent().setClassName(packageName, entry)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    .putExtra(ERR_CODE, code == null ? USER_CANCEL : BaseResp.ErrCode.ERR_OK)
                                    .putExtra(CODE, code)
                                    .putExtra(STATE, state));
                        }
                    }));
            return true;
        }

        private String entryActivity() {
            try {
                for (ActivityInfo activity : context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                    if (activity.name.endsWith(".wxapi.WXEntryActivity")) {
                        return activity.name;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // the running app is always found
            }
            return null;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || !intent.hasExtra(ERR_CODE)) {
                return false;
            }
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = intent.getIntExtra(ERR_CODE, USER_CANCEL);
            resp.code = intent.getStringExtra(CODE);
            resp.state = intent.getStringExtra(STATE);
            handler.onResp(resp);
            return true;
        }
    }
}
