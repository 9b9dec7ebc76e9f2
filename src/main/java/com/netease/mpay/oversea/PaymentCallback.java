/*
 * Tells the game that a payment has ended, as one result code.
 */
package com.netease.mpay.oversea;

public interface PaymentCallback {
    void onPaymentFinish(int code);
}
