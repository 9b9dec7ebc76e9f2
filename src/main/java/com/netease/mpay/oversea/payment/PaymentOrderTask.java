/*
 * Creates a payment order as a LoginTask whose fetchData sends one CreateOrderRequest through a
 * RequestExecutor and returns its PaymentResult to the given callback. The constructor copies
 * every order field, taking user id and token from the login info, and shows the shared loading
 * dialog at once.
 */
package com.netease.mpay.oversea.payment;

import android.app.Activity;

import com.netease.mpay.oversea.login.LoginCallback;
import com.netease.mpay.oversea.login.LoginException;
import com.netease.mpay.oversea.login.LoginTask;
import com.netease.mpay.oversea.login.RequestExecutor;
import com.netease.mpay.oversea.login.RequestException;
import com.netease.mpay.oversea.payment.order.CreateOrderRequest;
import com.netease.mpay.oversea.payment.order.PaymentResult;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.widget.LoadingDialogManager;

import org.json.JSONObject;

public class PaymentOrderTask extends LoginTask<PaymentResult> {

    String deviceId;
    String userId;
    int payMethod;
    String token;
    String currency;
    String gameOrderId;
    String goodsId;
    String goodsName;
    int goodsCount;
    float price;
    JSONObject orderInfo;

    /**
     * loginInfo must be non-null, since its userId and token are read here; the loading dialog
     * appears on construction, before the task runs.
     */
    public PaymentOrderTask(Activity activity, String gameId, String deviceId, LoginInfo loginInfo, int payMethod, String currencyCode, String gameOrderId, String goodsId, String goodsName, int goodsCount, float price, JSONObject orderInfo, LoginCallback<PaymentResult> loginCallback) {
        super(activity, gameId, null, loginCallback);
        LoadingDialogManager.getInstance().show(activity);

        this.deviceId = deviceId;
        this.userId = loginInfo.userId;
        this.payMethod = payMethod;
        this.token = loginInfo.token;
        this.currency = currencyCode;
        this.gameOrderId = gameOrderId;
        this.goodsId = goodsId;
        this.goodsName = goodsName;
        this.goodsCount = goodsCount;
        this.price = price;
        this.orderInfo = orderInfo;
    }

    /**
     * Builds a fresh executor for the activity and game id on each call; request and parse
     * failures propagate as LoginFailure or RequestException.
     */
    protected PaymentResult requestOrder(LoginTask<PaymentResult>.TaskContext taskContext) throws LoginException.LoginFailure, RequestException {
        // Request
        RequestExecutor<PaymentResult> executor = new RequestExecutor<PaymentResult>(activity, gameId);
        return executor.execute(new CreateOrderRequest(deviceId, userId, token, payMethod, currency, gameOrderId, goodsId, goodsName, goodsCount, price, orderInfo));
    }

    @Override
    protected PaymentResult fetchData(TaskContext taskContext) throws LoginException.LoginFailure, RequestException {
        return requestOrder(taskContext);
    }
}
