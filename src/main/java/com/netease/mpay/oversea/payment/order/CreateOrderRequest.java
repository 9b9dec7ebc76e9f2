/*
 * Describes the order-creation call to /api/orders/universal/create: getParams turns the stored
 * order fields into request parameters, and parseResult wraps the response's redirect_url in a
 * PaymentResult.
 */
package com.netease.mpay.oversea.payment.order;

import android.content.Context;

import com.netease.mpay.oversea.http.AuthItem;
import com.netease.mpay.oversea.http.RequestParam;
import com.netease.mpay.oversea.core.request.BaseRequest;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateOrderRequest extends BaseRequest<PaymentResult> {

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
     * Fields are only stored here and are read when getParams builds the parameters.
     */
    public CreateOrderRequest(String deviceId, String userId, String token, int payMethod, String curency, String gameOrderId,  String goodsId, String goodsName, int goodsCount, float price, JSONObject orderInfo) {
        super(1, "/api/orders/universal/create");
        this.deviceId = deviceId;
        this.userId = userId;
        this.payMethod = payMethod;
        this.token = token;
        this.currency = curency;
        this.gameOrderId = gameOrderId;
        this.goodsId = goodsId;
        this.goodsName = goodsName;
        this.goodsCount = goodsCount;
        this.price = price;
        this.orderInfo = orderInfo;
    }

    @Override
    protected PaymentResult parseResult(Context context, JSONObject result) throws JSONException {
        return new PaymentResult(getString(result, "redirect_url"));
    }

    @Override
    protected ArrayList<AuthItem> getParams(Context context) {
        // Parameters are sent in this order; integers become decimal strings, so a goodsCount of 3
        // becomes "3".
        ArrayList<AuthItem> params = new ArrayList<AuthItem>();
        params.add(new RequestParam("device_id", deviceId));
        params.add(new RequestParam("token", token));
        params.add(new RequestParam("user_id", userId));
        params.add(new RequestParam("pay_method", "" + payMethod));
        params.add(new RequestParam("currency", currency));
        params.add(new RequestParam("goods_id", goodsId));
        params.add(new RequestParam("goods_name", goodsName));
        params.add(new RequestParam("goods_count", "" + goodsCount));
        // Going through Float.toString keeps the short decimal form: 12.99f gives "12.99" rather
        // than the float's exact binary value, and toPlainString turns 1.0E-4 into "0.00010"
        // instead of exponent notation.
        params.add(new RequestParam("price", new BigDecimal(Float.toString(price)).toPlainString()));
        params.add(new RequestParam("game_order_id", gameOrderId));
        // game_order_info is sent only when order info is given, as the JSON text of the object.
        if (orderInfo != null) {
            params.add(new RequestParam("game_order_info", orderInfo.toString()));
        }
        return params;
    }
}
