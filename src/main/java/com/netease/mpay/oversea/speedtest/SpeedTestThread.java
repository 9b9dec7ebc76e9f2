/*
 * Background thread that picks the API host for a product by latency. run calls testSpeed, which
 * skips measuring when the server list has zero or one domain. Otherwise it times three echo GETs
 * against each domain that contains an http or https scheme and keeps the fastest. The choice is
 * saved with its expiry and version in the product's AccountStore, or the stored host is removed
 * when none is chosen, and the result is always written to the shared SDK settings host.
 */
package com.netease.mpay.oversea.speedtest;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.oversea.http.HttpClient;
import com.netease.mpay.oversea.channel.SdkManager;
import com.netease.mpay.oversea.config.GameConfig2;
import com.netease.mpay.oversea.storage.AccountStore;
import com.netease.mpay.oversea.storage.model.HostEntry;

import java.util.HashMap;

public class SpeedTestThread extends Thread {
    /**
     * Serves both as the connect and read timeout of each request and as the latency charged for a
     * failed request, so a host whose every request fails averages exactly this value.
     */
    private final long timeoutMillis = 5000;
    private String productId;
    private Context context;

    private GameConfig2.ServerList config;

    public SpeedTestThread(Activity activity, String productId, GameConfig2.ServerList config) {
        // The application context is preferred, with the activity as fallback; it is later used to
        // open the AccountStore.
        context = activity.getApplicationContext();
        if (context == null) {
            context = activity;
        }

        this.productId = productId;
        this.config = config;
    }

    private long measureLatency(String host, int n) {
        // Raised to at least two requests; testSpeed passes 3.
        if (n < 2) {
            n = 2; // 为了测试准确，至少发送两个请求
        }

        long totalLatency = 0;
        String url = host + "/test/echo/" + productId + "/speed";
        for (int i = 0; i < n; i++) {
            // The current time is appended straight after "speed" with no separator, so every
            // request path differs.
            String requestUrl = url + System.currentTimeMillis();
            long start = System.currentTimeMillis();
            HashMap<String, String> requestHttpHeaders = new HashMap<String, String>();
            requestHttpHeaders.put("Content-loginType", "application/json");
            try {
                // 0: GET
                HttpClient.request(
                        0,
                        requestUrl,
                        requestHttpHeaders, null, null, (int)timeoutMillis, (int)timeoutMillis);
            } catch (HttpClient.RequestException e) {
                // A failure counts as the full timeout. For example, one failure and two 200 ms
                // replies average (5000 + 200 + 200) / 3 = 1800 ms.
                totalLatency += timeoutMillis;
                continue;
            }

            totalLatency += System.currentTimeMillis() - start;
        }

        // Integer division truncates; a total of 1001 over 3 requests gives 333.
        return totalLatency / n;
    }

    void testSpeed() {
        com.netease.mpay.oversea.util.Logger.log("========" + "TestSpeed" + "=========");

        String bestHost = null;
        // 只有一个host的情况下跳过拨测
        if (config.domains.isEmpty()) {
            bestHost = SdkManager.getSettings().defaultHost;
        } else if (config.domains.size() == 1) {
            bestHost = config.domains.get(0);
            // A single domain that lacks an http or https scheme falls back to the default host.
            if (!bestHost.contains("https://") && !bestHost.contains("http://")) {
                bestHost = SdkManager.getSettings().defaultHost;
            }
        } else {
            // Starting at the timeout lets a host that failed every request still tie and be
            // recorded through the <= test.
            long bestLatency = timeoutMillis;
            for (String host : config.domains) {
                if (!host.contains("https://") && !host.contains("http://")) {
                    continue;
                }

                long latency = measureLatency(host, 3);

                // Because of <=, a later host with equal latency replaces an earlier one.
                if (latency <= bestLatency) {
                    bestLatency = latency;
                    bestHost = host;

                    // 到目前为止所有host都不可用
                    if (latency == timeoutMillis) {
                        // A tie at the timeout means this host failed every request. Since
                        // bestLatency only falls, every earlier host failed too, so the current
                        // settings host is used. A later, faster host still overrides this choice.
                        bestHost = SdkManager.getSettings().host;
                    }
                }
            }
        }

        // bestHost is empty when a multi-domain list has no http or https entry, or when the
        // chosen setting value is itself empty.
        if (!TextUtils.isEmpty(bestHost)) {
            HostEntry entry = new HostEntry();
            // expire is in seconds, so 3600 gives an expiry one hour after now.
            entry.expireTime = System.currentTimeMillis() + config.expire * 1000L;
            entry.version = config.version;
            entry.name = SdkManager.getSettings().sandbox;
            entry.host = bestHost;
            entry.defaultHost = SdkManager.getSettings().defaultHost;
            AccountStore accountStore = new AccountStore(context, productId);
            accountStore.host().putHost(entry);
        } else {
            new AccountStore(context, productId).host().removeCurrentHost();
            // The cached entry is removed and the default host becomes the active one.
            bestHost = SdkManager.getSettings().defaultHost;
        }

        SdkManager.getSettings().host = bestHost;
        com.netease.mpay.oversea.util.Logger.logTagged("QA", "TestSpeed:\nbest Host:" + bestHost);
    }

    @Override
    public void run() {
        testSpeed();
    }
}
