/*
 * Registers a UniSDK plugin under the channel "download" that does no login, payment or user work.
 * On init it reports success and then calls DownFileReader.copy with the plugin context. An
 * extendFunc request whose methodId is "testOrbitV3" calls DownFileReader.show.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.text.TextUtils;

import com.dev.fileread.DownFileReader;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;

import org.json.JSONObject;

public class SdkDownload extends SdkBase {

    public SdkDownload(Context context) {
        super(context);
        setFeature("INNER_MODE_NO_PAY", true);
        setFeature("INNER_MODE_SECOND_CHANNEL", true);
    }

    @Override
    public void init(final OnFinishInitListener initListener) {
        // A null listener is tolerated. Success is reported before the copy call, so init
        // completion does not wait on it.
        if(initListener != null) {
            initListener.finishInit(0);
        }
        DownFileReader.copy(myCtx);
    }

    @Override
    public void login() {}

    @Override
    public String getLoginUid() {
        return null;
    }

    @Override
    public String getLoginSession() {
        return null;
    }

    @Override
    public void logout() {}

    @Override
    public void checkOrder(OrderInfo kOrderInfo) {}

    @Override
    public void upLoadUserInfo() {}

    @Override
    public void openManager() {}

    @Override
    public String getChannel() {
        return "download";
    }

    @Override
    public String getSDKVersion() {
        return "3.8.3";
    }

    @Override
    protected String getUniSDKVersion() {
        return getSDKVersion();
    }

    @Override
    public void extendFunc(String kParam) {
        // Any other methodId is ignored, and malformed JSON or a failure in show is only printed.
        try {
            JSONObject jo = new JSONObject(kParam);
            String method = jo.optString("methodId");
            if (TextUtils.equals(method, "testOrbitV3")) {
                DownFileReader.show(myCtx, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
