/*
 * Performs one HTTP exchange over HttpURLConnection for the base requester. send opens a
 * connection with the given timeouts and caching off, then sets GET or POST, copies the request
 * headers and writes any body. It then reads the status, body and headers into an
 * HttpClient.Response. Failures become RequestException codes chosen by exception type, and SSL
 * errors go to the base class's handleSslException.
 */
package com.netease.mpay.oversea.http;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

public class UrlConnectionRequester extends HttpRequester {
    /**
     * Creates the connection object but does not connect. Both timeouts are in milliseconds, as
     * HttpURLConnection expects, and zero means no limit.
     */
    private HttpURLConnection openConnection2(String urlString, int connectTimeout, int readTimeout) throws IOException {
        URL url = new URL(urlString);

        HttpURLConnection con = (HttpURLConnection) url.openConnection();

        con.setRequestProperty("Accept-Charset", "UTF-8");

        con.setConnectTimeout(connectTimeout);
        con.setReadTimeout(readTimeout);
        con.setUseCaches(false);
        con.setDoInput(true);

        return con;
    }

    /**
     * 构建响应POJO
     */
    @Override
    protected HttpClient.Response send(int method, String urlParam, HashMap<String, String> headers,
                                byte[] body, int connectTimeout, int readTimeout) throws HttpClient.RequestException {
        try {
            HttpURLConnection con = openConnection2(urlParam, connectTimeout, readTimeout);

            // 0: GET, 1: POST
            if (0 == method) {
                // A method value other than 0 or 1 sets nothing, so the connection keeps its
                // default of GET.
                con.setRequestMethod("GET");
            } else if (1 == method) {
                con.setRequestMethod("POST");
            }

            // Headers
            if ((headers != null) && (headers.size() > 0)) {
                for (String headerKey : headers.keySet()) {
                    String headerValue = headers.get(headerKey);
                    // addRequestProperty appends rather than replaces, so a key already set, such
                    // as Accept-Charset, ends up carrying both values.
                    con.addRequestProperty(headerKey, headerValue);
                }
            }

            // Content
            if (null != body) {
                // setDoOutput must come before getOutputStream, or that call throws. The stream is
                // closed right after writing so the request is complete before the status is read.
                con.setDoOutput(true);
                DataOutputStream out = new DataOutputStream(con.getOutputStream());
                out.write(body);
                out.close();
            }

            // Response
            HttpClient.Response response = new HttpClient.Response();
            // getResponseCode performs the connect and the request if they have not happened yet.
            // It returns -1 when the reply is not valid HTTP.
            response.statusCode = con.getResponseCode();
            if (response.statusCode == -1){
                // Thrown here so it lands in the IOException handler below and becomes error code
                // 3.
                throw new IOException("Could not retrieve response code from HttpUrlConnection.");
            }

            InputStream ins;
            try {
                // For 4xx and 5xx statuses getInputStream throws, so the error stream is read
                // instead. That stream can be null, which leaves body null.
                ins = con.getInputStream();
            } catch (IOException e) {
                ins = con.getErrorStream();
            }

            // 读取应答内容
            if (null != ins) {
                response.body = StreamUtils.readBytes(ins);
            }

            // 头
            response.headers = new HashMap<String, String>();
            Map<String, List<String>> sunDoNotChangeMap = con.getHeaderFields();
            Iterator iterator = sunDoNotChangeMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry curEntry = (Map.Entry) iterator.next();
                // getHeaderField returns only the last value for a name, so a repeated header is
                // collapsed to one entry.
                response.headers.put((String) curEntry.getKey(), con.getHeaderField((String) curEntry.getKey()));
            }

            return response;

        } catch (SSLException e) {
            // Caught before IOException, its superclass, so SSL failures get their own mapping.
            throw handleSslException(e);
        } catch (UnsupportedEncodingException e) {
            // The codes are 1 for encoding, 4 for protocol, 3 for any other I/O failure (the -1
            // status included) and for IllegalAccessError, 9 for a null pointer and 2 for illegal
            // state.
            throw new HttpClient.RequestException(1, e.getMessage());
        } catch (ProtocolException e) {
            throw new HttpClient.RequestException(4, e.getMessage());
        } catch (IllegalAccessError e) {
            throw new HttpClient.RequestException(3, e.getMessage());
        } catch (NullPointerException e) {
            throw new HttpClient.RequestException(9, e.getMessage());
        } catch (IOException e) {
            throw new HttpClient.RequestException(3, e.getMessage());
        } catch (IllegalStateException e) {
            throw new HttpClient.RequestException(2, e.getMessage());
        }
    }
}
