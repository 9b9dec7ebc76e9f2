// Stand-in for NetEase UniSDK (com.netease.ntunisdk.base): a leaderboard query (no plug-in here reads it).
package com.netease.ntunisdk.base;

public class QueryRankInfo {
}
