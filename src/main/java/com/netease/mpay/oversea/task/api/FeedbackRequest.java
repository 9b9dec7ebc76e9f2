/*
 * Posts the feedback text to the feedback endpoint, adding content to the parameter list the
 * UserRequest base returns. With Void as the result type and no parseResult override here, the
 * answer's body is not turned into data.
 */
package com.netease.mpay.oversea.task.api;

import android.content.Context;

import com.netease.mpay.oversea.core.request.UserRequest;
import com.netease.mpay.oversea.http.AuthItem;
import com.netease.mpay.oversea.http.RequestParam;

import java.util.ArrayList;

/**
 * Sends the player's feedback; the answer carries nothing.
 */
public class FeedbackRequest extends UserRequest<Void> {
    private final String content;

    public FeedbackRequest(String deviceId, String userId, String token, String content) {
        super("/api/feedback", deviceId, userId, token);
        this.content = content;
    }

    @Override
    protected ArrayList<AuthItem> getParams(Context context) {
        ArrayList<AuthItem> params = super.getParams(context);
        params.add(new RequestParam("content", content));
        return params;
    }
}
