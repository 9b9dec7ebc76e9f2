/*
 * Activity that the WeChat SDK opens to return responses. It passes its intent to the SDK, which
 * calls onResp. The auth result is forwarded to the shared WeChatAuthorizer singleton before the
 * activity closes. Any failure along the way is reported as error -1.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.os.Bundle;

import com.netease.mpay.oversea.login2.SdkAvailability;
import com.netease.mpay.oversea.util.Logger;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeChatEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI wxApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("onCreate");

        try {
            wxApi = WXAPIFactory.createWXAPI(this, SdkAvailability.getWeChatKey(this), false);
            wxApi.handleIntent(getIntent(), this);
        } catch (Exception e) {
            if (!isFinishing()) {
                WeChatLoginApi.WeChatAuthorizer.getInstance().onError(-1);
                finish();
            }
        }
        // Finishes even on success, because the activity exists only to relay one response.
        finish();
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Logger.log("onResp");

        try {
            // The cast throws for any response that is not an auth response. The catch below turns
            // that into error -1.
            final SendAuth.Resp req = (SendAuth.Resp) baseResp;
            final String state = req.state;
            // reject responses whose state was not issued by this app
            if (!new WeChatLoginApi.NonceGenerator(this).isStateValid(state)) {
                throw new Exception();
            }
            // Any non-OK errCode is passed through as is. On success, the authorization code is
            // handed over.
            if (req.errCode != BaseResp.ErrCode.ERR_OK) {
                WeChatLoginApi.WeChatAuthorizer.getInstance().onError(req.errCode);
            } else {
                WeChatLoginApi.WeChatAuthorizer.getInstance().onSuccess(req.code);
            }
            finish();
        } catch (Exception e) {
            WeChatLoginApi.WeChatAuthorizer.getInstance().onError(-1);
            finish();
        }
    }
}
