/*
 * Reads device identifiers for ad tracking from the telephony service and from secure settings,
 * logging each result. getMobileIMEI returns "" when reading the device ID throws a
 * SecurityException. getAndroidId chooses its source by context type.
 */
package com.netease.advertSdk.base;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

public class AdvertUtils {
	private final static String TAG = "AdvertUtils";

	/**
	 * 获取手机的IMEI号
	 */
	public static String getMobileIMEI(Context context) {
		String IMEI = "";

		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			IMEI = tm.getDeviceId();

		} catch (SecurityException e) {
			e.printStackTrace();
		}

		Log.d(TAG, "getMobileIMEI, IMEI=" + IMEI);
		return IMEI;
	}

	/**
	 * 获取AndroidId；context不是Activity时返回IMEI
	 */
	public static String getAndroidId(Context context) {
		String udid = "";

		if (context == null) {
			Log.d(TAG, "context is null");
			return "";
		}
		// Any exception, including a missing permission, leaves udid at its initial empty string.
		try {
			if (context instanceof Activity) {
				Log.d(TAG, "context instanceof Activity");
				udid = Settings.Secure.getString(context.getContentResolver(),
						Settings.Secure.ANDROID_ID);
			} else {
				Log.d(TAG, "context is not instanceof Activity");
				TelephonyManager telManager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				udid = telManager.getDeviceId();
			}
		} catch (Exception e) {
			Log.w(TAG, "getDeviceUDID Exception=" + e);
		}

		return udid;
	}
}
