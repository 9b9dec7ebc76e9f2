package com.netease.mpay.oversea.payment.order;

/**
 * A created order: the page on which it is paid.
 */
public class PaymentResult {
    /**
     * Final: set once when the order is created.
     */
    public final String payUrl;

    public PaymentResult(String payUrl) {
        this.payUrl = payUrl;
    }
}
