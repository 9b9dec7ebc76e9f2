// Stand-in for the AppsFlyer SDK: builds an invite link locally, in OneLink's long form (no link is shortened).
package com.appsflyer.share;

import android.content.Context;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

public class LinkGenerator {
    public interface ResponseListener {
        void onResponse(String link);

        void onResponseError(String error);
    }

    private final String oneLinkId;
    private final Map<String, String> parameters = new LinkedHashMap<>();

    LinkGenerator(String oneLinkId) {
        this.oneLinkId = oneLinkId;
        parameters.put("pid", "af_app_invites");
    }

    public LinkGenerator addParameter(String key, String value) {
        parameters.put(key, value);
        return this;
    }

    public LinkGenerator setCampaign(String campaign) {
        return addParameter("c", campaign);
    }

    public LinkGenerator setChannel(String channel) {
        return addParameter("af_channel", channel);
    }

    public void generateLink(Context context, ResponseListener listener) {
        if (oneLinkId == null || oneLinkId.isEmpty()) {
            listener.onResponseError("no OneLink template set");
            return;
        }
        Uri.Builder link = Uri.parse("https://app.onelink.me/" + oneLinkId).buildUpon();
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            link.appendQueryParameter(parameter.getKey(), parameter.getValue());
        }
        listener.onResponse(link.build().toString());
    }
}
