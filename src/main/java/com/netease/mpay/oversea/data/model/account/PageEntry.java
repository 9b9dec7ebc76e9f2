package com.netease.mpay.oversea.data.model.account;

/**
 * What the session keeps for one page.
 */
public class PageEntry {
}
