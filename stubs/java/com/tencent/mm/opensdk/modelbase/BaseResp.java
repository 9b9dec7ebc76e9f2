// Stand-in for the WeChat OpenSDK: WeChat's answer to a request.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {
    public interface ErrCode {
        /**
         * Only ERR_OK is defined here; WeChat's real ErrCode also names ERR_USER_CANCEL (-2) and
         * other failures.
         */
        int ERR_OK = 0;
    }

    public int errCode;
}
