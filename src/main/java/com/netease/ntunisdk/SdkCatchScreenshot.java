/*
 * Detects screenshots taken on the device while the app is in the foreground and reports each new
 * screenshot's file path back through extendFuncCall as JSON with methodId "systemScreenshot".
 * Three sources feed it: a ContentObserver on the external images table, a broadcast receiver for
 * a screenshot-finished action, and FileObservers on fixed screenshot folders. Each source checks
 * the enable and foreground flags, skips names already in the shared static set, and posts message
 * 1 to the main-thread handler. Message 1 either runs a watermark task, which then posts message 2
 * with the final path, or turns straight into message 2; message -1 carries errors. A register
 * call through extendFunc turns watching on, asking for storage permission first when needed, and
 * lifecycle callbacks stop and restart the sources.
 */
package com.netease.ntunisdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 截屏监听sdk
 */
public class SdkCatchScreenshot extends SdkBase {
    private static final String TAG = "SdkCatchScreenshot";
    private static final String CHANNEL = "catch_screenshot";
    private static final String SDK_VER = "1.3";
    private static final String METHOD_REGISTER = "registerSystemScreenshot";
    private static final String METHOD_UNREGISTER = "unregisterSystemScreenshot";
    private static final String METHOD_CALLBACK = "systemScreenshot";
    /**
     * Lowercase substrings that shouldConsider looks for in the lowercased path; all four are
     * already lowercase, so the case-folded path matches them directly.
     */
    private static final String[] KEYWORDS = new String[]{"screenshot", "snapshot", "截屏", "截图"};
    /**
     * Derived from the hash of TAG, so it stays the same across runs; the modulo 1 << 16 keeps it
     * below 65536, and sdkOnRequestPermissionsResult compares against it to pick out this class's
     * own permission request.
     */
    private static final int REQ_CODE = Math.abs(TAG.hashCode()) % (1 << 16);
    /**
     * Folders watched by FileObservers; startAllObs creates exactly one observer per entry, and
     * screenshotFileObservers is sized from this array in init.
     */
    @SuppressLint("SdCardPath")
    private static final String[] OBSERVER_PATHS = new String[] {"/mnt/sdcard/Pictures/Screenshots",
                                                                 "/mnt/sdcard2/Pictures/Screenshots",
                                                                 "/mnt/sdcard/quicknote/snapshot" };
    // 这些华为机型按窗口焦点启停监听
    private static final String[] REDICULOUS_MODELS = { "NEM", "CAM", "KIW", "RIO" };
    /**
     * Static, so it is shared by every instance and every task. It holds media display names from
     * the two tasks and bare file names from the file observers. Entries are only ever added, so
     * any given name is reported at most once while the class stays loaded.
     */
    private static HashSet<String> sSet = new HashSet<>();
    /**
     * Set in init to whether the device runs API 29 or later; ObserverTask reads it to decide
     * whether to copy the image out through its content Uri.
     */
    private static boolean laterThanQ = false;

    private ContentObserver observer;
    private BroadcastReceiver receiver;
    private ScreenshotFileObserver[] screenshotFileObservers;
    private Handler mHandler;
    /**
     * Gate read by all three sources before doing any work; sdkOnStop, sdkOnRestart and
     * sdkOnWindowFocusChanged update it.
     */
    private boolean foreground = true;
    /**
     * True only after a register call succeeds, whether or not a permission prompt was needed.
     * Unregister and permission denial clear it; the sources then stay registered but ignore
     * events, and startAllObs refuses to start.
     */
    private boolean enable;
    /**
     * Keeps startAllObs and stopAllObs from registering twice or unregistering something that was
     * never registered. unregisterReceiver throws for a receiver that is not registered, so this
     * guard matters.
     */
    private boolean mObsStarted = false;

    private JSONObject cachedJsonObject;    // app要过来的json, 有待回传

    private File waterMaskFile = null;      // 调用方提供的水印图片
    private int positionMode = 3;           // 水印方位(0~3)
    private int padding = 0;                // 水印与边缘间距
    private boolean replaceOriginal = false;// 水印是否替换原图

    public SdkCatchScreenshot(Context ctx) {
        super(ctx);
        setFeature("INNER_MODE_SECOND_CHANNEL", true);
        setFeature("INNER_MODE_NO_PAY", true);
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public void init(final OnFinishInitListener initPaySdkListener) {
        // Only builds the handler, observer, receiver and an empty observer array; nothing is
        // registered until a register call reaches extendFunc.
        UniSdkUtils.d(TAG, "SdkCatchScreenshot init");

        laterThanQ = Build.VERSION.SDK_INT >= 29;

        // Runs on the main looper, so every report reaches extendFuncCall on the main thread.
        // Message codes: -1 carries an error string, 1 carries a captured path, 2 carries the path
        // to report.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                UniSdkUtils.i(TAG, "handleMessage: " + msg);
                switch (msg.what) {
                    // msg.obj is the string form of the Throwable caught in a task.
                    case -1: // error
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.putOpt("methodId", SdkCatchScreenshot.METHOD_CALLBACK);
                            jsonObject.putOpt("error", msg.obj);
                            extendFuncCall(jsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1:
                        // 处理水印
                        if (waterMaskFile != null) {
                            // The watermark work runs on the thread pool and posts message 2
                            // itself; the file fields are read at this moment, so a later register
                            // call does not affect a task already started.
                            WaterMaskTask task = new WaterMaskTask(SdkCatchScreenshot.this, this);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File(String.valueOf(msg.obj)), waterMaskFile, positionMode, padding, replaceOriginal);
                            } else {
                                task.execute(new File(String.valueOf(msg.obj)), waterMaskFile, positionMode, padding, replaceOriginal);
                            }
                        } else {
                            // With no watermark set, the same message is relabelled as 2 and
                            // handled inline, so the raw captured path is reported at once.
                            msg.what = 2;
                            this.handleMessage(msg);
                        }
                        break;
                    case 2:
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.putOpt("methodId", SdkCatchScreenshot.METHOD_CALLBACK);
                            jsonObject.putOpt("file", msg.obj);
                            extendFuncCall(jsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        // Registered with notifyForDescendants true, so onChange receives the Uri of the
        // individual image row that changed.
        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                UniSdkUtils.d(TAG, "onChange " + uri.toString());
                UniSdkUtils.i(TAG, "enable: " + enable + ", foreground: "+ foreground);
                if (!enable || !foreground) {
                    return;
                }
                // The cursor query is blocking I/O, so it runs in an AsyncTask and the result
                // comes back through mHandler.
                ObserverTask task = new ObserverTask(SdkCatchScreenshot.this, mHandler);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
                } else {
                    task.execute(uri);
                }
                super.onChange(selfChange, uri);
            }
        };

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UniSdkUtils.d(TAG, "onReceive: " + intent);
                UniSdkUtils.i(TAG, "enable: " + enable + ", foreground: "+ foreground);
                if (!enable || !foreground) {
                    return;
                }
                ReceiverTask task = new ReceiverTask(SdkCatchScreenshot.this, mHandler);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    task.execute();
                }
            }
        };

        // Slots stay null until startAllObs fills them; stopAllObs skips null slots for that
        // reason.
        screenshotFileObservers = new ScreenshotFileObserver[OBSERVER_PATHS.length];

        // Initialisation has no failure path and always reports code 0.
        if (initPaySdkListener != null) {
            initPaySdkListener.finishInit(0);
        }
    }

    /**
     * Returns true when the lowercased path contains any of the KEYWORDS. Otherwise, when
     * UniSdkUtils.isMuMu() is true and the file's time is known, it formats lastModified as
     * yyyyMMddHHmm in the default time zone and requires the lowercased name to start with "mumu"
     * plus those 12 digits. Example: "/sdcard/Pictures/Screenshots/a.png" contains "screenshot",
     * so it returns true; "/sdcard/DCIM/Camera/b.jpg" does not, so it falls through to the second
     * check.
     */
    private static boolean shouldConsider(String path, String name, long lastModified) {
        boolean ret = false;
        if (path != null) {
            String lPath = path.toLowerCase();
            for (String key : KEYWORDS) {
                if (lPath.contains(key)) {
                    ret = true;
                    break;
                }
            }
        }

        try {
            // File.lastModified returns 0 for a missing or unreadable file, so no timestamp can be
            // built in that case. A null name throws here, the catch swallows it, and the result
            // stays false.
            if (!ret && UniSdkUtils.isMuMu() && 0 != lastModified) {
                String timeString = "yyyyMMddHHmm";
                // Locale.US makes sure the formatted digits are ASCII so they can match the file
                // name.
                SimpleDateFormat dateFormat = new SimpleDateFormat(timeString, Locale.US);
                timeString = dateFormat.format(new Date(lastModified));
                ret = name.toLowerCase().startsWith("mumu" + timeString);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return ret;
    }

    @Override
    public void login() {
    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {
    }

    @Override
    public void logout() {
    }

    @Override
    public void openManager() {
    }

    @Override
    public String getLoginUid() {
        // Returns an empty string before login, and the stored UIN property after.
        return !hasLogin() ? "" : getPropStr("UIN");
    }

    @Override
    public String getLoginSession() {
        return hasLogin() ? getPropStr("SESSION") : "not_login";
    }

    @Override
    public void upLoadUserInfo() {
    }

    @Override
    public void setFloatBtnVisible(boolean visible) {
    }

    @Override
    public String getSDKVersion() {
        return SDK_VER;
    }

    @Override
    protected String getUniSDKVersion() {
        return getSDKVersion();
    }

    /**
     * Does nothing unless the sources are stopped and a register call has enabled watching. The
     * flag is set before registering so that a repeated call cannot double-register.
     */
    private void startAllObs() {
        UniSdkUtils.i(TAG, "startAllObs");
        if (!mObsStarted && enable) {
            UniSdkUtils.i(TAG, "startAllObs indeed");
            mObsStarted = true;
            // Registered for descendants, so the changed row's own Uri is delivered rather than
            // just the table Uri.
            myCtx.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);

            IntentFilter intentFilter = new IntentFilter("android.intent.action.SCREENSHOT_FINISHED");
            myCtx.registerReceiver(receiver, intentFilter);

            // Creates fresh FileObserver objects on every start, replacing any from an earlier
            // start.
            for (int i = 0; i != OBSERVER_PATHS.length; ++i) {
                screenshotFileObservers[i] = new ScreenshotFileObserver(OBSERVER_PATHS[i], mHandler);
                screenshotFileObservers[i].startWatching();
            }
        }
    }

    private void stopAllObs() {
        UniSdkUtils.i(TAG, "stopAllObs");
        // Skipped when nothing was started, so calling it repeatedly on stop and exit is harmless.
        if (mObsStarted) {
            UniSdkUtils.i(TAG, "stopAllObs indeed");
            mObsStarted = false;
            if (observer != null) {
                myCtx.getContentResolver().unregisterContentObserver(observer);
            }
            if (receiver != null) {
                myCtx.unregisterReceiver(receiver);
            }
            if (screenshotFileObservers != null && screenshotFileObservers.length > 0) {
                for (ScreenshotFileObserver observer : screenshotFileObservers) {
                    if (observer != null) {
                        observer.stopWatching();
                    }
                }
            }
        }
    }

    @Override
    public void exit() {
        // Unregisters all sources before the base class tears down.
        stopAllObs();
        super.exit();
    }

    @Override
    public void sdkOnStop() {
        // On the listed device models, window focus alone drives starting and stopping, so stop
        // and restart events are ignored there.
        if (isRediculousDevices()) {
            return;
        }
        if (hasInitAlready()) {
            // Clears foreground first so that new events from any source are dropped. It then
            // removes pending message 1 and -1 reports. A watermark task that is already running
            // still posts message 2.
            foreground = false;
            if (mHandler != null) {
                UniSdkUtils.i(TAG, "handler removeMessages");
                mHandler.removeMessages(1);
                mHandler.removeMessages(-1);
            }
            stopAllObs();
        }
    }

    @Override
    public void sdkOnRestart() {
        if (isRediculousDevices()) {
            return;
        }
        if (hasInitAlready()) {
            foreground = true;
            // Start is posted to the main handler: delayed 600 ms below API 21, and otherwise
            // queued with no delay. Observers are registered only if a register call has set
            // enable.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startAllObs();
                }
            }, getDelayMilSec());
        }
    }

    @Override
    public void sdkOnWindowFocusChanged(boolean hasFocus) {
        UniSdkUtils.i(TAG, "sdkOnWindowFocusChanged: " + hasFocus);
        if (hasInitAlready()) {
            try {
                // When isMuMu() is true, focus only toggles the foreground gate; the sources stay
                // registered.
                if (UniSdkUtils.isMuMu()) {
                    foreground = hasFocus;
                    if (!foreground) {
                        if (mHandler != null){
                            UniSdkUtils.i(TAG, "handler removeMessages");
                            mHandler.removeMessages(1);
                            mHandler.removeMessages(-1);
                        }
                    }
                }
                // On the listed models, gaining focus registers the sources and losing focus
                // unregisters them, in place of stop and restart.
                if (isRediculousDevices()) {
                    foreground = hasFocus;
                    if (foreground) {
                        startAllObs();
                    } else {
                        if (mHandler != null){
                            UniSdkUtils.i(TAG, "handler removeMessages");
                            mHandler.removeMessages(1);
                            mHandler.removeMessages(-1);
                        }
                        stopAllObs();
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * True only when the manufacturer equals the name in the code, ignoring case, and Build.MODEL
     * starts with one of REDICULOUS_MODELS. Example: model "CAM-L21" starts with "CAM", so it
     * matches.
     */
    private boolean isRediculousDevices() {
        boolean ret = false;
        if (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
            String model = Build.MODEL;
            for (String s : REDICULOUS_MODELS) {
                if (model.startsWith(s)) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    @Override
    public void sdkOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes belong to other components and are ignored.
        if (REQ_CODE == requestCode) {
            // The result is read back from checkSelfPermission: READ_EXTERNAL_STORAGE, the permission asked for.
            if (PermissionChecker.checkSelfPermission(myCtx, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // 权限授予成功
                enable = true;
                startAllObs();
                enableResult(cachedJsonObject);
            } else {
                // 权限授予失败, 弹框提示
                doWhenPermissionDenied(permissions);
            }
        }
    }

    /**
     * Turns watching off, returns enable false on the cached request, then shows the failure hint.
     * The cast assumes myCtx is an Activity.
     */
    private void doWhenPermissionDenied(String[] permissions) {
        enable = false;
        enableResult(cachedJsonObject);

        ScrPermissionUtil.showFailureHint((Activity) myCtx, mHandler, getChannel(), permissions);
    }

    /**
     * Adds "enable" to the caller's own request object and sends the whole object back. Example:
     * {"methodId":"registerSystemScreenshot"} goes back as
     * {"methodId":"registerSystemScreenshot","enable":true}. When the object is null, nothing is
     * sent.
     */
    private void enableResult(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                jsonObject.putOpt("enable", enable);
                extendFuncCall(jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses a json command. methodId is matched case-insensitively against register and
     * unregister; any other method is ignored, and parse errors are only logged.
     */
    @Override
    public void extendFunc(String jsonParam) {
        UniSdkUtils.i(TAG, "extendFunc: " + jsonParam);
        try {
            JSONObject jsonObject = new JSONObject(jsonParam);
            String methodID = jsonObject.optString("methodId");
            if (METHOD_REGISTER.equalsIgnoreCase(methodID)) {
                // A non-empty waterMask path turns the watermark on. positionMode defaults to 3
                // and padding to 0; optBoolean without a default gives false for replaceOriginal.
                if (!TextUtils.isEmpty(jsonObject.optString("waterMask"))) {
                    waterMaskFile = new File(jsonObject.optString("waterMask"));
                    positionMode = jsonObject.optInt("positionMode", 3);
                    padding = jsonObject.optInt("padding", 0);
                    replaceOriginal = jsonObject.optBoolean("replaceOriginal");
                } else {
                    waterMaskFile = null;
                }
                // targetSdk >= 23 且 运行在Android 6.0+系统, 需要Runtime Permission
                if (getTargetSdkVersion() >= 23 && Build.VERSION.SDK_INT >=23) {
                    // Permission already held: enable and answer at once, with no prompt.
                    if (PermissionChecker.checkSelfPermission(myCtx, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        // 权限已被授予
                        enable = true;
                        startAllObs();
                        enableResult(jsonObject);
                    } else {
                        // Kept so that the permission result, which arrives later through
                        // sdkOnRequestPermissionsResult or onDeny, can answer this same request.
                        cachedJsonObject = jsonObject;

                        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
                        ScrPermissionUtil.toReqPermission((Activity) myCtx, mHandler, REQ_CODE, permissions, new ScrPermissionUtil.OnDenyCallback() {
                            @Override
                            public void onDeny() {
                                doWhenPermissionDenied(permissions);
                            }
                        });
                    }
                } else {
                    // Below the runtime-permission threshold the permission is granted at install
                    // time, so watching starts straight away. getTargetSdkVersion returning 0 also
                    // lands here.
                    enable = true;
                    startAllObs();
                    enableResult(jsonObject);
                }
            } else if (METHOD_UNREGISTER.equalsIgnoreCase(methodID)) {
                // Unregister only clears the flags and answers; the sources stay registered until
                // the next stop and ignore events meanwhile.
                enable = false;
                waterMaskFile = null;
                enableResult(jsonObject);
            }
        } catch (Exception e) {
            UniSdkUtils.w(TAG, "extendFunc: " + e.getMessage());
        }
    }

    /**
     * Holds the SDK through a WeakReference, so a pending task does not keep the instance alive,
     * and does nothing once it has been collected.
     */
    private final static class ObserverTask extends AsyncTask<Uri, Void, String> {

        private WeakReference<SdkCatchScreenshot> mRef;
        private Handler handler;

        ObserverTask(SdkCatchScreenshot inst, Handler pHandler) {
            mRef = new WeakReference<>(inst);
            handler = pHandler;
        }

        /**
         * Polls IS_PENDING at most three times, sleeping 1 s after each query that still shows
         * pending, then copies the image out regardless. Example: pending on all three queries
         * means cnt goes 2, 1, 0 with three sleeps, so about 3 s pass before the copy. A null
         * cursor or empty row counts as not pending.
         */
        private String getAndroidQPath(Context context, Uri fileUri, String fileName) throws InterruptedException {
            int cnt = 3;
            boolean isPending;
            do {
                Cursor ic = context.getContentResolver().query(fileUri, new String[]{MediaStore.Images.ImageColumns.IS_PENDING}, null, null, null);
                isPending = ic != null && ic.moveToFirst() && (1 == ic.getInt(0));
                if (ic != null) {
                    ic.close();
                }
                --cnt;
                if (isPending) {
                    UniSdkUtils.i(TAG, "isPending now, wait for a second then try again");
                    Thread.sleep(1000);
                }
            } while (isPending && cnt > 0);

            return AQFileCopyUtil.getPathFromInputStreamUri(context, fileUri, fileName);
        }

        @Override
        protected String doInBackground(Uri... params) {
            UniSdkUtils.i(SdkCatchScreenshot.TAG, "ObserverTask's doInBackground: " + Arrays.toString(params));
            final SdkCatchScreenshot inst = mRef.get();
            if (params != null && params.length != 0 && inst != null && handler != null) {
                Uri uri = params[0];
                String uriStr = uri.toString();
                // Only image rows under the external images table are looked at; other changed
                // Uris fall through and nothing is posted.
                if (uriStr.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
                    Cursor cursor = null;
                    try {
                        // Sorting by DATE_ADDED descending means that, when the Uri covers many
                        // rows, moveToFirst lands on the newest image.
                        cursor = inst.myCtx.getContentResolver().query(uri, new String[]{
                                        MediaStore.Images.ImageColumns.DISPLAY_NAME,
                                        MediaStore.Images.ImageColumns.DATA,
                                        MediaStore.Images.ImageColumns.DATE_ADDED,
                                        MediaStore.Images.ImageColumns._ID},
                                null, null, MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
                        if (cursor != null && cursor.moveToFirst()) {
                            String name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));
                            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));

                            // Used only by the time-based check in shouldConsider.
                            long lastModified = new File(path).lastModified();
                            UniSdkUtils.d(SdkCatchScreenshot.TAG, "1-got " + name + " " + path + " " + lastModified + " " + System.currentTimeMillis());
                            boolean shouldConsider = shouldConsider(path, name, lastModified);
                            // The name is recorded before any copy, so a copy that fails is not
                            // retried for the same name.
                            if (shouldConsider && !sSet.contains(name)) {
                                sSet.add(name);

                                // From API 29, the path is replaced with the result of copying
                                // from a Uri built from the row's _ID. If that throws, the DATA
                                // path read above is kept.
                                if (laterThanQ) {
                                    try {
                                        // Android Q以上通过Uri复制出可用的文件路径
                                        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                                        Uri fileUri = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + File.separator + id);
                                        path = getAndroidQPath(inst.myCtx, fileUri, name);
                                    } catch (Throwable et) {
                                        et.printStackTrace();
                                    }
                                }

                                // Removing pending message 1 first means only the newest capture
                                // within the 1 s delay is reported. Example: two screenshots half
                                // a second apart yield one report, for the second.
                                Message msg = Message.obtain(handler, 1, path);
                                handler.removeMessages(1);
                                handler.sendMessageDelayed(msg, 1000);
                            }
                        }
                    } catch (Throwable t) {
                        UniSdkUtils.w(SdkCatchScreenshot.TAG, "get cursor error: " + t);
                        // Errors are debounced the same way; only the last error within 1 s
                        // reaches the app.
                        Message msg = Message.obtain(handler, -1, t.toString());
                        handler.removeMessages(-1);
                        handler.sendMessageDelayed(msg, 1000);
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Runs after the screenshot-finished broadcast. It reads the newest row of the whole images
     * table and reports it without keyword filtering, skipping names already seen.
     */
    private final static class ReceiverTask extends AsyncTask<Void, Void, String> {

        private WeakReference<SdkCatchScreenshot> mRef;
        private Handler handler;

        ReceiverTask(SdkCatchScreenshot inst, Handler pHandler) {
            mRef = new WeakReference<>(inst);
            handler = pHandler;
        }

        @Override
        protected String doInBackground(Void... voids) {
            UniSdkUtils.i(SdkCatchScreenshot.TAG, "ReceiverTask's doInBackground");
            final SdkCatchScreenshot inst = mRef.get();
            if (inst != null && handler != null) {
                Cursor cursor = null;
                try {
                    // No selection is given, so this scans the full table sorted newest first and
                    // only the first row is used.
                    cursor = inst.myCtx.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{
                                    MediaStore.Images.ImageColumns.DISPLAY_NAME,
                                    MediaStore.Images.ImageColumns.DATA,
                                    MediaStore.Images.ImageColumns.DATE_ADDED},
                            null, null, MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
                    if (cursor != null && cursor.moveToFirst()) {
                        String name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));

                        long lastModified = new File(path).lastModified();
                        UniSdkUtils.d(SdkCatchScreenshot.TAG, "2-got " + name + " " + path + " " + lastModified + " " + System.currentTimeMillis());

                        if (!sSet.contains(name)) {
                            sSet.add(name);

                            Message msg = Message.obtain(handler, 1, path);
                            handler.removeMessages(1);
                            handler.sendMessageDelayed(msg, 1000);
                        }
                    }
                } catch (Throwable t) {
                    UniSdkUtils.w(SdkCatchScreenshot.TAG, "get cursor error: " + t);
                    Message msg = Message.obtain(handler, -1, t.toString());
                    handler.removeMessages(-1);
                    handler.sendMessageDelayed(msg, 1000);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            return null;
        }
    }

    /**
     * Expects exactly these args in order: source File, watermark File, Integer mode, Integer
     * padding and Boolean replace, as the handler passes them. When the args are present, it posts
     * message 2 carrying either the watermarked path or the original one.
     */
    private final static class WaterMaskTask extends AsyncTask<Object, Void, String> {

        private WeakReference<SdkCatchScreenshot> mRef;
        private Handler handler;

        WaterMaskTask(SdkCatchScreenshot inst, Handler pHandler) {
            mRef = new WeakReference<>(inst);
            handler = pHandler;
        }

        @Override
        protected String doInBackground(Object... objects) {
            final SdkCatchScreenshot inst = mRef.get();
            if (inst != null && handler != null) {
                if (objects != null && objects.length > 0) {
                    File src = (File) objects[0];
                    File waterMaskFile = (File) objects[1];
                    int mode = (int) objects[2];
                    int padding = (int) objects[3];
                    boolean replace = (boolean) objects[4];

                    Message msg = Message.obtain(handler, 2);
                    // If either file is missing, or the composite cannot be made, the original
                    // screenshot path is reported unchanged.
                    if (src.exists() && waterMaskFile.exists()) {
                        String path = addWaterMask(inst.myCtx, src, waterMaskFile, mode, padding, replace);
                        if (!TextUtils.isEmpty(path)) {
                            msg.obj = path;
                        } else {
                            msg.obj = src.getPath();
                        }
                    } else {
                        msg.obj = src.getPath();
                    }
                    msg.sendToTarget();
                }
            }
            return null;
        }

        /**
         * Decodes the screenshot, scales the watermark to fit within half its width and half its
         * height, draws it in the chosen corner, and writes a PNG. Returns the output path, or
         * null when either image cannot be decoded.
         */
        private static String addWaterMask(Context context, File srcFile, File waterFile, int mode, int padding, boolean replace) {

            Bitmap src = BitmapFactory.decodeFile(srcFile.getPath());
            int retryCnt = 5;
            // The screenshot may still be being written, so it retries every 500 ms. retryCnt runs
            // from 5 down to 0, which allows six retries and about 3 s of waiting after the first
            // attempt.
            while (retryCnt >= 0 && src == null) {
                try {
                    Thread.sleep(500);
                } catch (Throwable ignored) {
                }
                UniSdkUtils.e(SdkCatchScreenshot.TAG, "Retry to decode image: " + srcFile + "(" + retryCnt + ")");
                src = BitmapFactory.decodeFile(srcFile.getPath());
                retryCnt--;
            }

            if (src == null) {
                UniSdkUtils.e(SdkCatchScreenshot.TAG, "Image cannot be decoded: " + srcFile);
                return null;
            }

            int w = src.getWidth();
            int h = src.getHeight();
            UniSdkUtils.i(SdkCatchScreenshot.TAG, "原截图宽: " + w);
            UniSdkUtils.i(SdkCatchScreenshot.TAG, "原截图高: " + h);

            int maxW = (w >> 1);
            int maxH = (h >> 1);

            // A bounds-only decode reads the watermark size without allocating pixels.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(waterFile.getPath(), options);
            w = options.outWidth;
            h = options.outHeight;
            UniSdkUtils.i(SdkCatchScreenshot.TAG, "水印原图宽: " + w);
            UniSdkUtils.i(SdkCatchScreenshot.TAG, "水印原图高: " + h);

            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // Halves by powers of two until the watermark fits. Example: a 1080x2340 screenshot
            // gives limits of 540x1170; a 1200x400 watermark passes the height loop, then the
            // width loop goes to 600x200 and then 300x100, so inSampleSize is 4.
            while (h > maxH){
                w >>= 1;
                h >>= 1;
                options.inSampleSize <<= 1;
            }

            while (w > maxW) {
                w >>= 1;
                h >>= 1;
                options.inSampleSize <<= 1;
            }

            Bitmap watermark = BitmapFactory.decodeFile(waterFile.getPath(), options);
            if (watermark == null) {
                UniSdkUtils.e(SdkCatchScreenshot.TAG, "Water image cannot be decoded: " + waterFile);
                return null;
            }

            // The decoder's real output size is used for placement, since it can differ from the
            // estimate made in the loops.
            w = watermark.getWidth();
            h = watermark.getHeight();
            UniSdkUtils.i(SdkCatchScreenshot.TAG, "实际水印图宽: " + w);
            UniSdkUtils.i(SdkCatchScreenshot.TAG, "实际水印图高: " + h);

            // An ARGB_8888 copy of the screenshot serves as the canvas; the source keeps its own
            // size.
            Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(result);
            cv.drawBitmap(src, 0, 0, null);

            // Any mode outside 0 to 3 draws no watermark, yet the copy is still saved and
            // reported.
            switch (mode) {
                case 0: // 左上
                    cv.drawBitmap(watermark, padding, padding, null);
                    break;
                case 1: // 右上
                    cv.drawBitmap(watermark, src.getWidth() - w - padding, padding, null);
                    break;
                case 2: // 左下
                    cv.drawBitmap(watermark, padding, src.getHeight() - h - padding, null);
                    break;
                case 3: // 右下
                    // Example with the numbers above and padding 20: x = 1080 - 300 - 20 = 760 and
                    // y = 2340 - 100 - 20 = 2220.
                    cv.drawBitmap(watermark, src.getWidth() - w - padding, src.getHeight() - h - padding, null);
                    break;
            }

            cv.save();
            cv.restore();

            File saveFile;
            // With replace set, the screenshot file itself is overwritten. Otherwise a new PNG is
            // written to the app's external files directory, named with the current milliseconds
            // so repeated saves do not collide.
            if (replace) {
                saveFile = srcFile;
            } else {
                saveFile = new File(context.getExternalFilesDir(null), "save_" + System.currentTimeMillis() + ".png");
            }
            // Passing true recycles result once it is written, so it must not be used after this
            // call.
            save(result, saveFile, Bitmap.CompressFormat.PNG, true);

            if (!src.isRecycled()) {
                src.recycle();
            }
            if (!watermark.isRecycled()) {
                watermark.recycle();
            }

            return saveFile.getPath();
        }

        /**
         * Compresses at quality 100; PNG is lossless and ignores that value. The bitmap is
         * recycled only when writing finished without an IOException, and the compress result is
         * returned.
         */
        private static boolean save(Bitmap bitmap, File file, Bitmap.CompressFormat format, boolean recycle) {
            boolean ret = false;
            try {
                OutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
                ret = bitmap.compress(format, 100, stream);
                stream.flush();
                stream.close();
                if (recycle && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return ret;
        }
    }

    /**
     * A non-static inner class, so it can read enable and foreground directly. It listens only for
     * CLOSE_WRITE, which fires once the writer has finished with a file. onEvent runs on the
     * FileObserver thread, so results are handed to the main handler.
     */
    class ScreenshotFileObserver extends FileObserver {
        private Handler handler;
        private String mPath;

        ScreenshotFileObserver(String path, Handler pHandler) {
            super(path, FileObserver.CLOSE_WRITE);
            handler = pHandler;
            mPath = path;
        }

        @Override
        public void onEvent(int event, String path) {
            UniSdkUtils.i(SdkCatchScreenshot.TAG, "onEvent event:" + event + " path:" + path);
            if (!enable || !foreground) {
                return;
            }
            // path here is the bare file name inside mPath. It shares sSet with the media display
            // names, so an image whose display name equals its file name is reported by only one
            // source.
            if (FileObserver.CLOSE_WRITE == event && !sSet.contains(path)) {
                sSet.add(path);

                Message msg = Message.obtain(handler);
                msg.what = 1;
                msg.obj = new File(mPath, path).getPath();

                // 只处理最末一次的路径
                handler.removeMessages(1);
                // This 100 ms delay is shorter than the tasks' 1 s. Removing message 1 also
                // cancels a pending report from the other sources, so the latest capture wins.
                handler.sendMessageDelayed(msg, 100);
            }
        }
    }

    /**
     * 600 ms below API 21, and 0 otherwise; sdkOnRestart uses it to delay restarting the sources.
     */
    private static long getDelayMilSec() {
        long ret = 0;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ret = 600;
        }
        return ret;
    }

    /**
     * Reads the app's targetSdkVersion from its own package info, and returns 0 if the lookup
     * fails. That 0 makes extendFunc skip the runtime-permission branch.
     */
    private int getTargetSdkVersion() {
        int targetSdkVersion = 0;
        try {
            final PackageInfo info = myCtx.getPackageManager().getPackageInfo(myCtx.getPackageName(), 0);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return targetSdkVersion;
    }
}
