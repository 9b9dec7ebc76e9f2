/*
 * Request result carrying only a success flag, set directly from the constructor argument.
 */
package com.netease.mpay.oversea.data.model.account;

import com.netease.mpay.oversea.core.request.BaseResult;

public class SuccessResult extends BaseResult {

    public boolean success = false;

    public SuccessResult(boolean success) {
        this.success = success;
    }
}
