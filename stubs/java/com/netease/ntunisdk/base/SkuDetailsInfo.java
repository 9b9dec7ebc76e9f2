// Stand-in for NetEase UniSDK (com.netease.ntunisdk.base): a store product as a pay plug-in reports it.
package com.netease.ntunisdk.base;

public class SkuDetailsInfo {
    private String productId;
    private String title;
    private String price;
    private String priceCurrencyCode;

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
