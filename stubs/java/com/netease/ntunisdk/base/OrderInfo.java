// Stand-in for NetEase UniSDK (com.netease.ntunisdk.base): one purchase, from the game's request to the pay
// plug-in's status.
package com.netease.ntunisdk.base;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain holder of one purchase, with count starting at 1 and a live map of per-channel product
 * ids; obj2Json writes every field except that map as JSON, or "{}" when JSONObject rejects a
 * value such as a non-finite price.
 */
public class OrderInfo {
    private final String productId;
    private String productName;
    private float productCurrentPrice;
    private String orderCurrency;
    private int count = 1;
    private String orderId;
    private String orderChannel;
    private int orderStatus;
    private String orderErrReason;
    private final Map<String, String> sdkPids = new HashMap<String, String>();

    public OrderInfo(String productId) {
        this.productId = productId;
    }

    public String getProductId() { return productId; }
    public String getProductName() { return productName; }
    public void setProductName(String productName) { this.productName = productName; }
    public float getProductCurrentPrice() { return productCurrentPrice; }
    public void setProductCurrentPrice(float price) { this.productCurrentPrice = price; }
    public String getOrderCurrency() { return orderCurrency; }
    public void setOrderCurrency(String currency) { this.orderCurrency = currency; }
    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }
    public String getOrderId() { return orderId; }
    public void setOrderId(String orderId) { this.orderId = orderId; }
    public String getOrderChannel() { return orderChannel; }
    public void setOrderChannel(String channel) { this.orderChannel = channel; }
    public int getOrderStatus() { return orderStatus; }
    public void setOrderStatus(int status) { this.orderStatus = status; }
    public void setOrderErrReason(String reason) { this.orderErrReason = reason; }

    /** Product ids by pay channel, where a store names the product differently. */
    public Map<String, String> getSdkPids() { return sdkPids; }

    public static String obj2Json(OrderInfo o) {
        try {
            return new JSONObject().put("productId", o.productId).put("productName", o.productName)
                    .put("price", o.productCurrentPrice).put("currency", o.orderCurrency).put("count", o.count)
                    .put("orderId", o.orderId).put("orderChannel", o.orderChannel)
                    .put("orderStatus", o.orderStatus).put("errReason", o.orderErrReason).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
