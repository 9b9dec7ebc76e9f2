/*
 * Builds the device registration request and reads its answer. getParams gathers brand, model, a
 * device type based on screen size and telephony, the platform name, an identifier and the OS
 * release. parseResult takes the server-assigned device id from the response and wraps it in a
 * VerifyResponse.
 */
package com.netease.mpay.oversea.config;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import com.netease.mpay.oversea.channel.SdkManager;
import com.netease.mpay.oversea.common.util.DeviceUtils;
import com.netease.mpay.oversea.http.AuthItem;
import com.netease.mpay.oversea.http.RequestParam;
import com.netease.mpay.oversea.core.request.BaseRequest;
import com.netease.mpay.oversea.core.request.VerifyResponse;

public class DeviceInitRequest extends BaseRequest {
    private final String osName = "Android";
    private final String mobileLabel = "mobile";
    private final String tabletLabel = "tablet";
    private final String emptyText = "";

    public DeviceInitRequest() {
        super(1, "/api/devices/init");
    }

    /**
     * Large or extra-large screen layouts count as tablet whatever the radio. Smaller screens are
     * mobile only when a baseband or RIL property is set, and tablet otherwise, so a small
     * Wi-Fi-only device reports tablet.
     */
    private String getDeviceType(Context context) {
        if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return tabletLabel;
        }
        if (hasTelephony()) {
            return mobileLabel;
        }
        return tabletLabel;
    }

    /**
     * Reads the hidden SystemProperties class by reflection; the receiver given to invoke is
     * ignored because get is static. If either property is non-blank, a radio is present. Any
     * reflection failure leaves the result false, which getDeviceType treats as no telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            String version_baseband = (String) (get.invoke(c, new Object[]{"gsm.version.baseband", ""}));
            String version_ril = (String) (get.invoke(c, new Object[]{"gsm.version.ril-impl", ""}));
            if (!(version_baseband.trim().equals("") && version_ril.trim().equals(""))) {
                hasTelephony = true;
            }
        } catch (SecurityException | NoSuchMethodException | ClassNotFoundException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e2) {
            //无法处理。
        }

        return hasTelephony;
    }

    /**
     * Expects a device object holding an id, and keeps only that id.
     */
    protected VerifyResponse parseDeviceInfo(Context context, JSONObject resultJson) throws JSONException {
        JSONObject deviceItem = getJsonObject(resultJson, "device");
        String deviceId = getString(deviceItem, "id");
        return new VerifyResponse(deviceId);
    }

    @Override
    protected ArrayList<AuthItem> getParams(Context context) {
        ArrayList<AuthItem> params = new ArrayList<AuthItem>();
        // Null Build fields become empty strings, and device_name and device_model both carry
        // Build.MODEL.
        params.add(new RequestParam("device_brand", Build.BRAND == null ? emptyText : Build.BRAND));
        params.add(new RequestParam("device_name", Build.MODEL == null ? emptyText : Build.MODEL));
        params.add(new RequestParam("device_type", getDeviceType(context)));
        params.add(new RequestParam("device_model", Build.MODEL == null ? emptyText : Build.MODEL));
        params.add(new RequestParam("system_name", osName));
        String gameUuid = SdkManager.getInstance().getAppKey();
        // The app key from the SDK manager is sent as uuid when it is non-empty; otherwise the
        // per-device identifier from DeviceUtils is used.
        gameUuid = TextUtils.isEmpty(gameUuid) ? DeviceUtils.getUuid(context) : gameUuid;
        params.add(new RequestParam("uuid", gameUuid));
        params.add(new RequestParam("system_version", Build.VERSION.RELEASE));
        return params;
    }

    @Override
    protected Object parseResult(Context context, JSONObject resultJson) throws JSONException {
        return parseDeviceInfo(context, resultJson);
    }
}
