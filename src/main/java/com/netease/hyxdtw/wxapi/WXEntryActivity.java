/*
 * Exposes the WeChat entry activity in this package by inheriting WeChatEntryActivity without
 * changes.
 */
package com.netease.hyxdtw.wxapi;

import com.netease.mpay.oversea.thirdapi.WeChatEntryActivity;

public class WXEntryActivity extends WeChatEntryActivity {
}
