package com.netease.mpay.oversea.http;

import com.netease.mpay.oversea.core.http.QueryString;

import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Encodes the items of a request, in the query for a GET (method 0) and as a form body for a POST,
 * and leaves the transport to send.
 */
public abstract class HttpRequester {

    public HttpClient.Response request(int method, String url, HashMap<String, String> headers,
                                       ArrayList<AuthItem> authItems, ArrayList<AuthItem> miscItems,
                                       int connectTimeout, int readTimeout) throws HttpClient.RequestException {
        // Auth items come first, then misc items, in the query or the body alike.
        ArrayList<AuthItem> items = new ArrayList<>();
        if (authItems != null) {
            items.addAll(authItems);
        }
        if (miscItems != null) {
            items.addAll(miscItems);
        }
        String query = QueryString.build(items);
        byte[] body = null;
        if (method == 0) {
            if (query.length() > 0) {
                // Joins with '&' when the URL already has a query; for example, "/a?x=1" with
                // "y=2" gives "/a?x=1&y=2".
                url = url + (url.contains("?") ? "&" : "?") + query;
            }
        } else {
            // Every method but 0 gets a body, which is zero bytes when no item was kept.
            try {
                body = query.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new HttpClient.RequestException(1, e.getMessage());
            }
        }
        return send(method, url, headers, body, connectTimeout, readTimeout);
    }

    protected abstract HttpClient.Response send(int method, String url, HashMap<String, String> headers,
                                                byte[] body, int connectTimeout, int readTimeout) throws HttpClient.RequestException;

    /**
     * Certificate faults get their own codes: 6 for an unverified peer, 8 for a certificate out of
     * its dates; any other TLS fault is 7.
     */
    protected HttpClient.RequestException handleSslException(SSLException e) {
        // The whole cause chain is searched before the peer check, so a date fault wrapped inside
        // an unverified-peer exception still gives 8.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof CertificateExpiredException || t instanceof CertificateNotYetValidException) {
                return new HttpClient.RequestException(8, e.getMessage());
            }
        }
        if (e instanceof SSLPeerUnverifiedException) {
            return new HttpClient.RequestException(6, e.getMessage());
        }
        return new HttpClient.RequestException(7, e.getMessage());
    }
}
