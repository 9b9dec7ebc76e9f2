/*
 * Describes one purchase the game hands to the SDK, built field by field with the nested Builder
 * and then frozen into final public fields. The game calls the setters in any order, then build(),
 * then isValid() to check the request before it is used. build() itself checks nothing, so an
 * invalid request can still be built.
 */
package com.netease.mpay.oversea;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase the game asks the SDK to pay for.
 */
public class PaymentRequest {
    public final String orderId;
    public final String goodsId;
    public final String goodsName;
    public final int goodsCount;
    public final float price;
    public final String currency;
    public final int payMethod;
    public final JSONObject orderInfo;

    /**
     * Copies the builder's values once. Later setter calls on the same builder do not change a
     * request that was already built.
     */
    private PaymentRequest(Builder b) {
        orderId = b.orderId;
        goodsId = b.goodsId;
        goodsName = b.goodsName;
        goodsCount = b.goodsCount;
        price = b.price;
        currency = b.currency;
        payMethod = b.payMethod;
        orderInfo = b.orderInfo;
    }

    /**
     * An order id, goods id and currency, at least one item and a price that is not negative.
     */
    public boolean isValid() {
        // Goods name, pay method and order info are not checked. A price of 0 passes. A builder
        // whose goods count was never set keeps the int default 0, so its request fails this
        // check.
        return !TextUtils.isEmpty(orderId) && !TextUtils.isEmpty(goodsId) && !TextUtils.isEmpty(currency)
                && goodsCount > 0 && price >= 0;
    }

    public static class Builder {
        private String orderId;
        private String goodsId;
        private String goodsName;
        private int goodsCount;
        private float price;
        private String currency;
        private int payMethod;
        private JSONObject orderInfo;

        public Builder setOrderID(String orderId) {
            this.orderId = orderId;
            return this;
        }

        public Builder setGoodsID(String goodsId) {
            this.goodsId = goodsId;
            return this;
        }

        public Builder setGoodsName(String goodsName) {
            this.goodsName = goodsName;
            return this;
        }

        public Builder setGoodsCount(int goodsCount) {
            this.goodsCount = goodsCount;
            return this;
        }

        public Builder setPrice(float price) {
            this.price = price;
            return this;
        }

        public Builder setCurrency(String currency) {
            this.currency = currency;
            return this;
        }

        public Builder setPayMethod(int payMethod) {
            this.payMethod = payMethod;
            return this;
        }

        /** The game's order as JSON text; text that is no JSON object is dropped. */
        public Builder setOrderInfo(String orderInfo) {
            // Null clears any earlier order info. Text that is not a JSON object is also stored as
            // null instead of throwing, so a bad string is lost without any error.
            try {
                this.orderInfo = orderInfo == null ? null : new JSONObject(orderInfo);
            } catch (JSONException e) {
                this.orderInfo = null;
            }
            return this;
        }

        public PaymentRequest build() {
            return new PaymentRequest(this);
        }
    }
}
