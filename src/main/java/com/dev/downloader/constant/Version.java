/*
 * The User-Agent value, naming the SDK and the device's Android release.
 */
package com.dev.downloader.constant;

import android.os.Build;

public class Version {

    public static final String UA = "OrbitSDK/3.8.3 (Android " + Build.VERSION.RELEASE + ")";
}
