/*
 * Sends one BaseRequest through HttpClient with the HttpConfig timeouts and lets the request parse
 * the reply. The sessionKey goes to the request's parameter building; LoginTask passes its gameId
 * here. An HttpClient transport failure becomes a LoginFailure holding a LoginError with that
 * error code and no message, so LoginTask.fillMessage later supplies the text from its code table.
 */
package com.netease.mpay.oversea.login;

import android.app.Activity;

import com.netease.mpay.oversea.http.HttpClient;
import com.netease.mpay.oversea.login.http.HttpConfig;
import com.netease.mpay.oversea.core.request.BaseRequest;
import com.netease.mpay.oversea.login.RequestException;

public class RequestExecutor<Response> {

    private Activity activity;
    private String sessionKey;

    public RequestExecutor(Activity activity, String sessionKey) {
        this.activity = activity;
        this.sessionKey = sessionKey;
    }

    public Response execute(BaseRequest<Response> request) throws LoginException.LoginFailure, RequestException {
        try {
            HttpClient.Response httpResponse = HttpClient.request(request.getMethod(), request.getUrl(),
                    request.getHeaders(activity), request.getParams(activity, sessionKey), request.getBody(activity),
                    HttpConfig.CONNECT_TIMEOUT, HttpConfig.READ_TIMEOUT);
            return request.parseResponse(activity, httpResponse);
        } catch (HttpClient.RequestException e) {
            throw new LoginException.LoginFailure(new LoginError(e.getErrorCode(), null));
        }
    }

}
