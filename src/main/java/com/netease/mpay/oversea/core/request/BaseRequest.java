/*
 * Subclasses override getParams(context) for their own items, getBody for a body and parseResult
 * to turn the JSON into their result type. getParams(context, gameId) puts together the full list
 * that is sent: the subclass items first, then app_channel and language, then game_id.
 * parseResponse reads the reply and maps every failure to a RequestException with a LoginError.
 */
package com.netease.mpay.oversea.core.request;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.channel.SdkManager;
import com.netease.mpay.oversea.http.AuthItem;
import com.netease.mpay.oversea.http.HttpClient;
import com.netease.mpay.oversea.http.RequestParam;
import com.netease.mpay.oversea.login.LoginError;
import com.netease.mpay.oversea.login.RequestException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A request to the mpay server at the SDK's current host. Method 0 is GET, 1 is POST. A 2xx answer
 * is a JSON object for parseResult; any other answer is {"code": n, "reason": text} and becomes a
 * RequestException.
 */
public class BaseRequest<T> {
    /**
     * 0 for GET, 1 for POST, as HttpRequester reads it.
     */
    private final int method;
    private final String path;

    public BaseRequest(int method, String path) {
        this.method = method;
        this.path = path;
    }

    public int getMethod() {
        return method;
    }

    public String getUrl() {
        // The host is read again on every call, so a host change in the SDK settings applies to
        // requests already made.
        return SdkManager.getSettings().host + path;
    }

    public HashMap<String, String> getHeaders(Context context) {
        return new HashMap<>();
    }

    /**
     * All that is sent: the request's own params, the SDK's and the game id.
     */
    public ArrayList<AuthItem> getParams(Context context, String gameId) {
        ArrayList<AuthItem> params = getBaseParams(context);
        params.addAll(getExtraParams(context, gameId));
        return params;
    }

    public ArrayList<AuthItem> getBody(Context context) {
        return null;
    }

    /**
     * Hook for subclasses. It must return a new, changeable list, because getBaseParams adds to
     * it.
     */
    protected ArrayList<AuthItem> getParams(Context context) {
        return new ArrayList<>();
    }

    protected ArrayList<AuthItem> getBaseParams(Context context) {
        ArrayList<AuthItem> params = getParams(context);
        params.add(new RequestParam("app_channel", SdkManager.getInstance().getAppChannel()));
        params.add(new RequestParam("language", SdkManager.getInstance().getLanguage().getLanguageRegion()));
        return params;
    }

    protected ArrayList<AuthItem> getExtraParams(Context context, String gameId) {
        ArrayList<AuthItem> params = new ArrayList<>();
        // A null or empty game id leaves game_id out entirely.
        if (!TextUtils.isEmpty(gameId)) {
            params.add(new RequestParam("game_id", gameId));
        }
        return params;
    }

    public T parseResponse(Context context, HttpClient.Response response) throws RequestException {
        JSONObject json;
        try {
            // The body is parsed before the status is checked, so an error reply that is not JSON
            // ends as 10001 with the parsing message, not with the server's code. A null body also
            // lands in this catch.
            json = new JSONObject(new String(response.body, "UTF-8"));
        } catch (Exception e) {
            throw new RequestException(new LoginError(10001, context.getString(R.string.netease_mpay_oversea__network_err_data_parsing)));
        }
        if (response.statusCode < 200 || response.statusCode >= 300) {
            // An error reply without "code" becomes 10001. One without "reason" gives a null
            // message.
            throw new RequestException(new LoginError(json.optInt("code", 10001), json.optString("reason", null)));
        }
        try {
            return parseResult(context, json);
        } catch (JSONException e) {
            // A JSONException thrown by a subclass parser gets the same parsing error as an
            // unreadable body.
            throw new RequestException(new LoginError(10001, context.getString(R.string.netease_mpay_oversea__network_err_data_parsing)));
        }
    }

    /**
     * The default gives null, so a request that does not override it gets a null result from a 2xx
     * reply.
     */
    protected T parseResult(Context context, JSONObject json) throws JSONException {
        return null;
    }

    /**
     * Unlike the opt helpers below, this throws JSONException when the key is missing.
     * parseResponse turns that into the parsing error.
     */
    public static JSONObject getJsonObject(JSONObject json, String key) throws JSONException {
        return json.getJSONObject(key);
    }

    public static String getString(JSONObject json, String key) throws JSONException {
        return json.getString(key);
    }

    public static JSONArray optArray(JSONObject json, String key) {
        return json == null ? null : json.optJSONArray(key);
    }

    public static JSONObject optObject(JSONObject json, String key) {
        return json == null ? null : json.optJSONObject(key);
    }

    public static boolean readBoolean(JSONObject json, String key) {
        return optBoolean(json, key, false);
    }

    public static boolean optBoolean(JSONObject json, String key, boolean fallback) {
        return json == null ? fallback : json.optBoolean(key, fallback);
    }

    public static int optInt(JSONObject json, String key, int fallback) {
        return json == null ? fallback : json.optInt(key, fallback);
    }

    public static String optString(JSONObject json, String key) {
        // A JSON null gives null here, not the text "null". A missing key also gives null.
        return json == null || json.isNull(key) ? null : json.optString(key, null);
    }
}
