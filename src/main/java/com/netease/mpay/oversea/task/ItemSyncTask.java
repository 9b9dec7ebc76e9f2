/*
 * Queues item records in a SyncItemStore and uploads the stored queue in one request. sync adds
 * the new record when one was given, reloads every stored item into items, and runs the task only
 * if that list is non-empty. fetchData then calls buildRequest, which serializes items as a JSON
 * array. dispatchResult removes the sent items on success and on failure code 1001, so other
 * failures leave them stored for the next sync.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.login.LoginCallback;
import com.netease.mpay.oversea.login.LoginError;
import com.netease.mpay.oversea.login.LoginException;
import com.netease.mpay.oversea.login.LoginTask;
import com.netease.mpay.oversea.login.RequestExecutor;
import com.netease.mpay.oversea.core.request.VerifyResponse;
import com.netease.mpay.oversea.login.result.LoginResult;
import com.netease.mpay.oversea.login.RequestException;
import com.netease.mpay.oversea.storage.AccountStore;
import com.netease.mpay.oversea.storage.cache.SyncItemStore;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.SyncItem;
import com.netease.mpay.oversea.task.api.ItemSyncRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class ItemSyncTask extends LoginTask {

    private SyncItemStore syncer;
    // 仅在 uid 非空时保留，用于上报
    private HashMap<String, String> params;
    private ArrayList<SyncItem> items;
    private LoginInfo request;

    /**
     * params is kept only when both it and sid_for_sync are present, and the caller's map then
     * gets a "uid" entry. No LoginCallback is passed, since dispatchResult supplies its own.
     */
    public ItemSyncTask(Activity activity, String gameId, LoginInfo loginInfo, String sid_for_sync, HashMap<String, String> params) {
        super(activity, gameId, loginInfo != null ? loginInfo.userId : null, null);
        this.params = params != null && !TextUtils.isEmpty(sid_for_sync) ? params : null;
        if (this.params != null) {
            this.params.put("uid", sid_for_sync);
        }
        syncer = new AccountStore(this.activity, this.gameId).getSyncItemStore();
        this.request = loginInfo;

        super.enableBackground();
        super.allowUserLogout();
        super.allowDeviceLogout();
    }

    @Override
    protected Object fetchData(final TaskContext ctx) throws LoginException.LoginFailure, RequestException {
        return buildRequest(ctx);
    }

    /**
     * Requires items to be loaded by sync first. Example: if the second of three items throws
     * while converting, the array becomes [a, null, c], because JSONArray pads the skipped index;
     * if the last one throws, the array simply ends earlier.
     */
    protected VerifyResponse buildRequest(final LoginTask<VerifyResponse>.TaskContext ctx) throws LoginException.LoginFailure, RequestException {
        StringBuilder equipments = new StringBuilder();

        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < items.size(); i++) {
            try {
                jsonArray.put(i, items.get(i).toJson());
            } catch (JSONException e) {
            }
        }
        equipments.append(jsonArray.toString());

        return new RequestExecutor<VerifyResponse>(activity, gameId).execute(
                new ItemSyncRequest(ctx.getAccountInfo().id,
                        request.userId, request.token, equipments.toString()));
    }

    /**
     * The returned flag reports only whether the new record was added, and is false when none was
     * given. The upload can still run with nothing new, because older items remain stored.
     */
    public Boolean sync() {
        boolean ret = false;
        if (this.params != null) {
            ret = (syncer.add(this.params));
        }
        items = syncer.getAll();
        if (!items.isEmpty()) {
            execute();
        }
        return ret;
    }

    @Override
    protected void dispatchResult(LoginResult result, LoginCallback callback) {
        // The callback argument is ignored, and super receives this store-cleaning callback
        // instead.
        super.dispatchResult(result, new LoginCallback<VerifyResponse>() {
            @Override
            public void onSuccess(VerifyResponse data) {
                if (items != null) {
                    syncer.remove(items);
                }
            }

            @Override
            public void onFailure(int error_code, LoginError extra) {
                if (error_code == 1001) {
                    syncer.remove(items);
                }
            }
        });
    }
}
