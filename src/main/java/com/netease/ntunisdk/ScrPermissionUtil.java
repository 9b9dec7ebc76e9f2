/*
 * Handles runtime permission requests and their denial for the SDK. toReqPermission either asks
 * directly or, when a rationale is due and the ENABLE_UNISDK_PERMISSION_UI feature is on, first
 * shows an explanation dialog on the main handler. showFailureHint is the follow-up: it toasts a
 * denial hint under the same feature and reports the still-denied permissions to the SDK through
 * extendFuncCall. String resources are resolved by name at run time.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

class ScrPermissionUtil {
    interface OnDenyCallback {
        void onDeny();
    }

    /**
     * Resolves a string resource by name in the host app's package; getIdentifier returns 0 when
     * it is absent, which getString turns into an empty string.
     */
    private static int getStringId(Context ctx, String key) {
        return ctx.getResources().getIdentifier(key, "string", ctx.getPackageName());
    }

    private static String getString(Context ctx, String key) {
        int resId = getStringId(ctx, key);
        return resId <= 0 ? "" : ctx.getString(resId);
    }

    static void toReqPermission(final Activity activity, Handler mainHandler, final int reqCode, final String[] permissions, final OnDenyCallback callback) {
        // Without a main handler nothing is requested and the callback is not called.
        if(mainHandler == null) {
            return;
        }


        boolean needDescription = false;
        for (String p : permissions) {
            // True once any permission needs a rationale; the short-circuit skips the check for
            // the rest.
            needDescription = needDescription || ActivityCompat.shouldShowRequestPermissionRationale(activity, p);
        }

        if (needDescription && SdkMgr.getInst().hasFeature("ENABLE_UNISDK_PERMISSION_UI")) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(activity)
                            .setMessage(getStringId(activity, "unisdk_scr_permission_message"))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only the OK button starts the system request; Cancel reports
                                    // a denial through the optional callback instead.
                                    ActivityCompat.requestPermissions(activity, permissions, reqCode);
                                }
                            })
                            .setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if(callback != null) {
                                        callback.onDeny();
                                    }
                                }
                            })
                            .create().show();
                }
            });
        }
        else {
            ActivityCompat.requestPermissions(activity, permissions, reqCode);
        }
    }

    static void showFailureHint(final Activity activity, Handler mainHandler, final String channel, final String... permissions) {
        if (SdkMgr.getInst().hasFeature("ENABLE_UNISDK_PERMISSION_UI")) {
            boolean isShowAlertDialog = false;
            for(String permission: permissions) {
                // Looks for a permission that is denied with no rationale due, which leads to the
                // stronger hint; the break keeps a later permission from resetting the flag to
                // false.
                isShowAlertDialog = (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(
                        activity, permission);
                if (isShowAlertDialog) {
                    break;
                }
            }

            if (isShowAlertDialog) {
                Toast.makeText(activity, getString(activity, "unisdk_scr_permission_deny_more"), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, getString(activity, "unisdk_scr_permission_deny"), Toast.LENGTH_LONG).show();
            }
        }

        // A set, so a permission passed twice is reported once, in no fixed order.
        final HashSet<String> denySet = new HashSet<>();
        for(String permission: permissions) {
            if(ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                denySet.add(permission);
            }
        }

        // With a null handler the toast still shows but nothing is reported.
        if(mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    SdkBase inst = (SdkBase) SdkMgr.getInst();
                    JSONObject jo = new JSONObject();
                    try {
                        // Builds methodId, permissions and channel; putOpt skips a null channel,
                        // and a JSON error leaves the object partly filled but still sent.
                        jo.putOpt("methodId", "uniSDKPermissionDenied");
                        JSONArray ja = new JSONArray();
                        for(String p:denySet) {
                            ja.put(p);
                        }
                        jo.putOpt("permissions", ja);
                        jo.putOpt("channel", channel);
                    } catch (Exception e) {}

                    inst.extendFuncCall(jo.toString());
                }
            });
        }
    }
}
