/*
 * Accepts JSON download commands, routes each by its methodId, and runs the download queue for
 * every client on one worker handler. process() parses the request on the worker and calls the
 * matching public method. Most of those methods post a Message whose what is a negative code,
 * whose arg1 is the client index and whose obj is the payload; HDB.handleMessage then changes the
 * matching DmUnit. Each DmUnit holds a queue of waiting SubStore requests, a set of running
 * GroupTasks (ingJob) and a set of download ids in use. init must run first, or process and the
 * start and cancel methods log "not init" and do nothing.
 */
package com.dev.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dev.downloader.adapter.CancelCallbackAdapter;
import com.dev.downloader.adapter.ConfigFailCallbackAdapter;
import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.callback.TaskDoneCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.constant.ParamConst;
import com.dev.downloader.model.CancelTarget;
import com.dev.downloader.model.ConfigModel3;
import com.dev.downloader.model.DmUnit;
import com.dev.downloader.model.GlobalOptions;
import com.dev.downloader.model.SubStore;
import com.dev.downloader.plugin.KnetH3;
import com.dev.downloader.plugin.QuicH3;
import com.dev.downloader.task.GroupTask;
import com.dev.downloader.thread.Worker;
import com.dev.downloader.utils.ConnectivityUtil;
import com.dev.downloader.utils.ContextRef;
import com.dev.downloader.utils.LifeCycleUtil;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.NetworkTimeoutRetryUtil;
import com.dev.downloader.utils.ReportInitialization;
import com.dev.downloader.utils.SpUtil;
import com.netease.ntunisdk.modules.api.ModulesManager;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManager {

    private static final String TAG = DownloadManager.class.getSimpleName();

    /**
     * 最大同时执行下载任务数
     */
    private static final int MAX_ING_CNT = 1;

    /**
     * Set to true only at the very end of init. If a subsystem init throws, the flag stays false
     * and a later init call starts over, building a new dmUnits map.
     */
    private static boolean init = false;
    /**
     * Overwritten on every init call, even a repeated one, because the assignment comes before the
     * early return.
     */
    private static boolean debug = false;

    /**
     * Keyed by the client name's hashCode. The default unit is created in init, and the others are
     * added lazily by getDmUnit. The map is null until init runs.
     */
    private static HashMap<Integer, DmUnit> dmUnits;

    public static void init(Context context) {
        init(context, false);
    }

    public static void init(Context context, boolean debug) {
        DownloadManager.debug = debug;
        if (init) {
            return;
        }
        ModulesManager.getInst().init(context);
        dmUnits = new HashMap<>();
        dmUnits.put(ParamConst.DEFAULT_CLIENT_INDEX, new DmUnit(ParamConst.DEFAULT_CLIENT_INDEX));
        // Makes HDB the callback of the client worker handler, so every negative-code message
        // posted below is handled by HDB.handleMessage.
        Worker.registerCallback(Worker.getClientInstance(), new HDB());
        GlobalOptions.init(context);
        ConnectivityUtil.init(context);
        NetworkTimeoutRetryUtil.getInstance();
        QuicH3.getInstance().init(context);
        KnetH3.getInstance().init(context);
        LogUtil.init(context);
        SpUtil.init(context);
        ContextRef.getInstance(context);
        LifeCycleUtil.registerLifeCycle(context);
        init = true;
        LogUtil.i(TAG, "OrbitSDK Version: 3.8.3");
        LogUtil.i(TAG, "base file folder: " + context.getExternalFilesDir(null));
        ReportInitialization.doInitially();
    }

    /**
     * Parsing and dispatch both happen in the posted Runnable, so the call returns at once. A JSON
     * or handler exception is caught and logged, and the callback is not told. The key "methodId"
     * is read first, with "methodid" as fallback. Example: {"methodId":"downloadAppendStart"} with
     * no client gets client "append", so its index is "append".hashCode(), and appendStart runs.
     */
    public static void process(final String json, final DownloadJobCallback callback) {
        if (!init) {
            LogUtil.e(TAG, "not init");
            return;
        }
        Worker.getClientInstance().post(new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtil.i(TAG, json);
                    JSONObject jsonObject = new JSONObject(json);
                    String methodId = jsonObject.optString("methodId", jsonObject.optString("methodid"));
                    String client = jsonObject.optString("client", getDefaultClientName(methodId));
                    // Writes the resolved name back so the JSON handed to the methods below,
                    // including setOptions, carries an explicit client.
                    jsonObject.put("client", client);
                    int clientIdx = client.hashCode();
                    // Called for its side effect: the unit exists from here on, so cancelAll,
                    // which walks dmUnits keys, includes this client.
                    getDmUnit(clientIdx);
                    if ("download".equalsIgnoreCase(methodId)) {
                        start(clientIdx, jsonObject, callback);
                    } else if ("downloadcancel".equalsIgnoreCase(methodId)) {
                        // A non-empty downloadid cancels that one request, whether queued or
                        // running. Without it, every running task of this client is cancelled.
                        String downloadId = jsonObject.optString("downloadid", "");
                        if (!TextUtils.isEmpty(downloadId)) {
                            cancelPendingTarget(clientIdx, downloadId, callback);
                        } else {
                            cancelActive(clientIdx, callback);
                        }
                    } else if ("downloadqueueclear".equalsIgnoreCase(methodId)) {
                        cancelPending(clientIdx, callback);
                    } else if ("downloadcancelall".equalsIgnoreCase(methodId)) {
                        cancelAll(callback);
                    } else if ("downloadinit".equalsIgnoreCase(methodId)) {
                        initConfig(jsonObject, callback);
                    } else if ("downloadsetoptions".equalsIgnoreCase(methodId)) {
                        setOptions(client, jsonObject);
                    } else if ("downloadgetoptions".equalsIgnoreCase(methodId) || "downloadversion".equalsIgnoreCase(methodId)) {
                        getOptions(jsonObject, callback);
                    } else if ("downloadappendstart".equalsIgnoreCase(methodId)) {
                        appendStart(clientIdx, jsonObject, callback);
                    } else if ("downloadappendend".equalsIgnoreCase(methodId)) {
                        appendStop(clientIdx, callback);
                    } else if ("downloadappend".equalsIgnoreCase(methodId)) {
                        append(clientIdx, jsonObject, callback);
                    } else if ("downloadappendcancel".equalsIgnoreCase(methodId)) {
                        appendCancel(clientIdx, callback);
                    } else {
                        LogUtil.e(TAG, "unknown methodId: " + methodId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.e(TAG, "" + e);
                }
            }
        });
    }

    /**
     * Creates a DmUnit the first time an index is seen. It is called on the worker and also from
     * getCurrentSessionId on the caller's thread.
     */
    private static DmUnit getDmUnit(int clientIdx) {
        if (!dmUnits.containsKey(clientIdx)) {
            dmUnits.put(clientIdx, new DmUnit(clientIdx));
        }
        return dmUnits.get(clientIdx);
    }

    /**
     * The prefix test ignores case, so any downloadAppend* method defaults to the "append" client
     * and everything else, including an empty methodId, to "default".
     */
    private static String getDefaultClientName(String methodId) {
        if (methodId.toLowerCase().startsWith("downloadappend")) {
            return "append";
        }
        return "default";
    }

    /**
     * Handler callback on the worker thread. The type of msg.obj depends on msg.what. It returns
     * false in all cases, so the Handler's own handleMessage also runs for each message.
     */
    private static class HDB implements Handler.Callback {

        /**
         * Starts at most one queued request per call. The next one is pulled when a -202 done
         * message arrives. If the cap is reached and an append-mode job is running, the head of
         * the queue is polled and rejected with Append_But_Has_Appending instead of waiting.
         */
        private void handlerStart(DmUnit dmUnit) {
            if (dmUnit.ingJob.size() >= MAX_ING_CNT) {
                LogUtil.i(TAG, "max cnt reach");
                if (getAppendedJob(dmUnit) != null) {
                    SubStore pending = dmUnit.queue.poll();
                    if (pending != null) {
                        CancelCallbackAdapter.callbackStateWithId(pending.downloadid, pending.callback,
                                ErrorState.Append_But_Has_Appending);
                    }
                }
                return;
            }
            SubStore subStore = dmUnit.queue.poll();
            if (subStore == null) {
                LogUtil.i(TAG, "queue is empty");
                return;
            }
            // produce returns null when the id is already in use or the request fails its check.
            // In both cases the request is dropped from the queue and not retried.
            GroupTask task = produce(dmUnit, subStore);
            if (task != null) {
                dmUnit.ingJob.add(task);
                task.start();
            }

            // Erased only after produce has built the GroupTask from its JSON and callback, and
            // erased whether or not a task was started.
            subStore.erase();
        }

        @Override
        public boolean handleMessage(Message msg) {
            int clientIdx = msg.arg1;
            // An arg1 of 0 is read as the default client, so a message sent without a client index
            // lands on the default unit.
            if (0 == clientIdx) {
                clientIdx = ParamConst.DEFAULT_CLIENT_INDEX;
            }
            DmUnit dmUnit = getDmUnit(clientIdx);
            switch (msg.what) {
                // start
                case -201: {
                    SubStore subStoreOrigin = (SubStore) msg.obj;
                    if (hasIdenticalDownloadId(dmUnit, subStoreOrigin)) {
                        if (null != subStoreOrigin.callback) {
                            CancelCallbackAdapter.callbackStateWithId(subStoreOrigin.downloadid, subStoreOrigin.callback, ErrorState.IdenticalDownloadId);
                        }
                        return false;
                    }
                    dmUnit.queue.add(subStoreOrigin);
                    handlerStart(dmUnit);
                    break;
                }
                // task done
                case -202:
                    // Posted from the done callback set up in produce. Removing the task frees the
                    // slot before the next queued request is pulled.
                    GroupTask groupTaskComplete = (GroupTask) msg.obj;
                    dmUnit.ingJob.remove(groupTaskComplete);
                    handlerStart(dmUnit);
                    break;
                // cancel active
                case -203: {
                    // Cancels every running task of this client whose state is not -100. The
                    // callback is used only when none was cancelled.
                    boolean hasCancel = false;
                    Iterator<GroupTask> iterator = dmUnit.ingJob.iterator();
                    while (iterator.hasNext()) {
                        GroupTask next = iterator.next();
                        if (-100 != next.state) {
                            iterator.remove();
                            next.cancel();
                            hasCancel = true;
                        }
                    }
                    if (!hasCancel) {
                        CancelCallbackAdapter.callbackState((DownloadJobCallback) msg.obj, ErrorState.Cancel_But_No_Downloading);
                    }
                    break;
                }
                // cancel pending
                case -204: {
                    // Drains the whole queue and cancels each entry. The callback always gets a
                    // state: JobQueueClear if anything was removed, otherwise
                    // Cancel_But_No_Waiting.
                    boolean hasCancel = false;
                    while (!dmUnit.queue.isEmpty()) {
                        SubStore poll = dmUnit.queue.poll();
                        if (poll != null) {
                            poll.cancel();
                            hasCancel = true;
                        }
                    }
                    DownloadJobCallback callback = (DownloadJobCallback) msg.obj;
                    if (!hasCancel) {
                        CancelCallbackAdapter.callbackState(callback, ErrorState.Cancel_But_No_Waiting);
                    } else {
                        CancelCallbackAdapter.callbackState(callback, ErrorState.JobQueueClear);
                    }
                    break;
                }
                // cancel pending target
                case -215: {
                    // Searches the queues of every client, not just the sender's. Only when no
                    // queued match is found are this client's running tasks checked. The callback
                    // is called only if neither search matched.
                    boolean hasCancel = false;
                    for (DmUnit dmUnit2 : dmUnits.values()) {
                        Iterator<SubStore> iterator = dmUnit2.queue.iterator();
                        while (iterator.hasNext()) {
                            SubStore next = iterator.next();
                            if (next != null) {
                                CancelTarget cancelTarget = (CancelTarget) msg.obj;
                                if (next.isTarget(cancelTarget.downloadid)) {
                                    iterator.remove();
                                    next.cancel();
                                    hasCancel = true;
                                }
                            }
                        }
                    }

                    if (!hasCancel) {
                        CancelTarget cancelTarget = (CancelTarget) msg.obj;
                        boolean hasCancel2 = false;
                        Iterator<GroupTask> iterator = dmUnit.ingJob.iterator();
                        while (iterator.hasNext()) {
                            GroupTask next = iterator.next();
                            if (TextUtils.equals(cancelTarget.downloadid, next.base.downloadid)) {
                                iterator.remove();
                                next.cancel();
                                hasCancel2 = true;
                            }
                        }

                        DownloadJobCallback callback = cancelTarget.callback;
                        if (!hasCancel2) {
                            CancelCallbackAdapter.callbackStateWithId(cancelTarget.downloadid, callback, ErrorState.Cancel_But_No_Downloading);
                        }
                    }

                    break;
                }
                // network switch
                case -206:
                    // Both broadcasts reach every running task of every client, whatever arg1
                    // holds.
                    for (DmUnit dmUnit2 : dmUnits.values()) {
                        for (GroupTask groupTask : dmUnit2.ingJob) {
                            groupTask.networkSwitch();
                        }
                    }
                    break;
                // app switch
                case -205:
                    for (DmUnit dmUnit2 : dmUnits.values()) {
                        for (GroupTask groupTask : dmUnit2.ingJob) {
                            groupTask.appSwitch();
                        }
                    }
                    break;
                // start append
                case -212: {
                    // An append session starts only on a unit with no running task at all. Since
                    // appendStart set appendmode, getAppendedJob finds this job once it is
                    // running.
                    SubStore subStoreOrigin = (SubStore) msg.obj;
                    if (getAppendedJob(dmUnit) != null) {
                        CancelCallbackAdapter.callbackStateWithId(subStoreOrigin.downloadid, subStoreOrigin.callback,
                                ErrorState.Append_But_Has_Appending);
                        break;
                    }
                    if (!dmUnit.ingJob.isEmpty()) {
                        CancelCallbackAdapter.callbackStateWithId(subStoreOrigin.downloadid, subStoreOrigin.callback,
                                ErrorState.Append_But_Has_Downloading);
                        break;
                    }

                    dmUnit.queue.add(subStoreOrigin);
                    handlerStart(dmUnit);
                    break;
                }
                // append
                case -211: {
                    // Adds the request JSON to the running append job. The SubStore is erased in
                    // both branches because it is never queued.
                    SubStore subStoreOrigin = (SubStore) msg.obj;
                    GroupTask job = getAppendedJob(dmUnit);
                    if (job == null) {
                        CancelCallbackAdapter.callbackStateWithId(subStoreOrigin.downloadid, subStoreOrigin.callback,
                                ErrorState.Append_But_No_Appending);
                        subStoreOrigin.erase();
                        break;
                    }
                    job.appendTask(subStoreOrigin.jsonObject);
                    subStoreOrigin.erase();
                    break;
                }
                // append stop
                case -210: {
                    // Stop cancels the whole append job through cancel(). The -213 case below
                    // calls appendCancel() instead. Both report Stop_But_No_Appending when there
                    // is no append job.
                    GroupTask job = getAppendedJob(dmUnit);
                    if (job == null) {
                        CancelCallbackAdapter.callbackState((DownloadJobCallback) msg.obj, ErrorState.Stop_But_No_Appending);
                        break;
                    }

                    job.cancel();
                    break;
                }
                // append cancel
                case -213: {
                    GroupTask job = getAppendedJob(dmUnit);
                    if (job == null) {
                        CancelCallbackAdapter.callbackState((DownloadJobCallback) msg.obj, ErrorState.Stop_But_No_Appending);
                        break;
                    }

                    job.appendCancel();
                    break;
                }
                default:
            }
            return false;
        }
    }

    /**
     * handlerStart adds a task only while ingJob holds fewer than MAX_ING_CNT tasks. With a cap of
     * 1, the first match is the only running task.
     */
    private static GroupTask getAppendedJob(DmUnit dmUnit) {
        for (GroupTask job :
                dmUnit.ingJob) {
            if (job.base.appendmode) {
                return job;
            }
        }
        return null;
    }


    /**
     * Runs two checks before the task may start: the id must not be in the unit's idSet, and
     * check(false) must return Ready. On failure, checkFail reports the error and null is
     * returned. On success the id is reserved until the done callback frees it.
     */
    private static GroupTask produce(DmUnit dmUnit, SubStore subStore) {
        final GroupTask groupTask = new GroupTask(subStore.jsonObject, subStore.callback);
        // downloadid冲突
        if (dmUnit.idSet.contains(groupTask.base.downloadid)) {
            groupTask.checkFail("duplicate downloadid: " + groupTask.base.downloadid);
            return null;
        }
        ErrorState state = groupTask.check(false);
        if (ErrorState.Ready != state) {
            groupTask.checkFail(groupTask.error, state);
            return null;
        }

        dmUnit.idSet.add(groupTask.base.downloadid);

        groupTask.setTaskDoneCallback(new TaskDoneCallback() {
            @Override
            public void onDone() {
                // The done message is posted before the id is removed. Both steps must happen, or
                // the unit keeps a dead task in ingJob or blocks that id for good.
                Message.obtain(Worker.getClientInstance(), -202, dmUnit.clientIndex, 0, groupTask).sendToTarget();
                dmUnit.idSet.remove(groupTask.base.downloadid);
            }
        });
        return groupTask;
    }

    /**
     * Posts again to the worker, so when called from process the fetch runs after the current
     * message. The callback is used only when the config falls back to defaults; otherwise nothing
     * here calls it.
     */
    public static void initConfig(final JSONObject jsonObject, final DownloadJobCallback callback) {
        Worker.getClientInstance().post(new Runnable() {
            @Override
            public void run() {
                ConfigModel3 configModel = ConfigModel3.createAndFetch(jsonObject);
                if (null != configModel) {
                    if (configModel.useDefault) {
                        ConfigFailCallbackAdapter.callbackState(callback, ErrorState.CfgFileDownloadFailed);
                    }
                }
            }
        });
    }

    /**
     * Options are stored per client name, which process has already written into the JSON.
     */
    public static void setOptions(String client, JSONObject jsonObject) throws JSONException {
        GlobalOptions.set(client, jsonObject);
    }

    /**
     * Fills the request JSON in place and returns that same object through onFinish. Nothing
     * happens when callback is null.
     */
    public static void getOptions(JSONObject jsonObject, DownloadJobCallback callback) throws JSONException {
        if (null != callback) {
            GlobalOptions.get(jsonObject);
            callback.onFinish(jsonObject);
        }
    }

    public static void appendStop(int clientIdx, final DownloadJobCallback callback) {
        Message.obtain(Worker.getClientInstance(), -210, clientIdx, 0, callback).sendToTarget();
    }

    public static void appendCancel(int clientIdx, final DownloadJobCallback callback) {
        Message.obtain(Worker.getClientInstance(), -213, clientIdx, 0, callback).sendToTarget();
    }

    public static void append(int clientIdx, final JSONObject jsonObject, final DownloadJobCallback callback) {
        Message.obtain(Worker.getClientInstance(), -211, clientIdx, 0, new SubStore(jsonObject, callback)).sendToTarget();
    }

    /**
     * The appendmode flag is set in the JSON before it is wrapped, because the GroupTask is later
     * built from this JSON.
     */
    public static void appendStart(int clientIdx, final JSONObject jsonObject, final DownloadJobCallback callback) throws JSONException {
        jsonObject.putOpt("appendmode", true);
        final SubStore subStore = new SubStore(jsonObject, callback);
        Message.obtain(Worker.getClientInstance(), -212, clientIdx, 0, subStore).sendToTarget();
    }

    public static void start(int clientIdx, final JSONObject jsonObject, final DownloadJobCallback callback) {
        if (!init) {
            LogUtil.e(TAG, "not init");
            return;
        }
        final SubStore subStore = new SubStore(jsonObject, callback);
        Message.obtain(Worker.getClientInstance(), -201, clientIdx, 0, subStore).sendToTarget();
    }

    /**
     * Removes waiting worker messages with what 1 and 2 before posting the cancel, so they are not
     * handled after it.
     */
    public static void cancelActive(int clientIdx, DownloadJobCallback callback) {
        if (!init) {
            LogUtil.e(TAG, "not init");
            return;
        }
        Worker.getClientInstance().removeMessages(1);
        Worker.getClientInstance().removeMessages(2);
        Message.obtain(Worker.getClientInstance(), -203, clientIdx, 0, callback).sendToTarget();
    }

    public static void cancelPending(int clientIdx, DownloadJobCallback callback) {
        if (!init) {
            LogUtil.e(TAG, "not init");
            return;
        }
        Message.obtain(Worker.getClientInstance(), -204, clientIdx, 0, callback).sendToTarget();
    }

    public static void cancelPendingTarget(int clientIdx, String downloadId, DownloadJobCallback callback) {
        if (!init) {
            LogUtil.e(TAG, "not init");
            return;
        }
        Worker.getClientInstance().removeMessages(1);
        Worker.getClientInstance().removeMessages(2);
        Message.obtain(Worker.getClientInstance(), -215, clientIdx, 0, new CancelTarget(downloadId, callback)).sendToTarget();
    }

    /**
     * For each unit, a -204 is posted before a -203, and the worker handles them in that order.
     * The same callback gets a state from every -204 and possibly from every -203, so it can be
     * called several times.
     */
    public static void cancelAll(DownloadJobCallback callback) {
        for (Integer clientIdx :
                dmUnits.keySet()) {
            cancelAll(clientIdx, callback);
        }
    }

    public static void cancelAll(int clientIdx, DownloadJobCallback callback) {
        cancelPending(clientIdx, callback);
        cancelActive(clientIdx, callback);
    }

    /**
     * Cancelled running tasks are skipped, so an id can be started again as soon as its old task
     * is cancelled, even before the done message removes it.
     */
    public static boolean hasIdenticalDownloadId(DmUnit dmUnit, final SubStore subStoreOrigin) {
        for (GroupTask groupTask : dmUnit.ingJob) {
            if (groupTask.didCancel()) {
                continue;
            }
            if (subStoreOrigin.identicalDownloadId(groupTask.base.downloadid)) {
                return true;
            }
        }
        for (SubStore subStore : dmUnit.queue) {
            if (subStore.identicalDownloadId(subStoreOrigin)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks only at the default client, and reads ingJob on the caller's thread. It returns the
     * session of the first running task whose state is not -100, or "" if there is none.
     */
    public static String getCurrentSessionId() {
        DmUnit dmUnit = getDmUnit(ParamConst.DEFAULT_CLIENT_INDEX);
        if (null == dmUnit.ingJob) {
            return "";
        }

        for (GroupTask job :
                dmUnit.ingJob) {
            if (-100 != job.state) {
                return job.sessionId.value();
            }
        }
        return "";
    }


    public static boolean debugOpen() {
        return debug;
    }
}
