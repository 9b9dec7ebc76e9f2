/*
 * Keeps a table of hosts and their addresses, which the DNS used by every OrbitClient client
 * checks first. Hosts not in the table go to the system resolver.
 */
package com.dev.downloader.model;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Dns;

/**
 * The "resolve" option: hosts whose addresses are given instead of looked up.
 */
public class HttpDnsModel2 {

    private static final Map<String, String[]> RESOLVE = new ConcurrentHashMap<>();

    public static final Dns DNS = new Dns() {
        @Override
        public List<InetAddress> lookup(String host) throws UnknownHostException {
            String[] ips = RESOLVE.get(host);
            if (null == ips) {
                return Dns.SYSTEM.lookup(host);
            }
            List<InetAddress> list = new ArrayList<>();
            for (String ip : ips) {
                // getByName parses an IP literal without a lookup; a host name given here would
                // still be resolved.
                list.add(InetAddress.getByName(ip));
            }
            return list;
        }
    };

    public static void update(String host, String[] ips) {
        // Replaces any earlier addresses for the host, so later lookups get the new ones.
        RESOLVE.put(host, ips);
    }
}
