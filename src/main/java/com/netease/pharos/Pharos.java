/*
 * Pharos is a lazily created singleton that loads the native "pharos" library and forwards most
 * work to native methods. init prepares NetworkStatus and native state, then sends device, network
 * and app properties to native code as key/value pairs and schedules a receiver update. The QoS
 * entry points store a callback before starting or querying a probe. startHarbor reads a
 * network_aware flag from its JSON options, and that flag decides whether the delayed task
 * registers or unregisters the network receiver.
 */
package com.netease.pharos;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.netease.ntunisdk.modules.api.ModulesCallback;
import com.netease.pharos.network.NetworkStatus;

import java.util.Arrays;

import org.json.JSONObject;

public class Pharos {
  /**
   * Set by getInstance; the second null check inside the class lock keeps two threads that both
   * saw null from each creating an instance.
   */
  private static Pharos sInstance;

  public static Pharos getInstance() {
    if (sInstance == null) {
      synchronized (Pharos.class) {
        if (sInstance == null) {
          sInstance = new Pharos();
        }
      }
    }
    return sInstance;
  }

  private Pharos() {

  }

  static {
    // Runs when the class is initialized, so the native methods below are linked before any
    // instance can call them.
    System.loadLibrary("pharos");
  }

  /**
   * initialize pharos SDK
   *
   * @param context : android context
   * @param appChannel : app channel
   */
  public void init(Context context, String appChannel) {
    NetworkStatus.getInstance().init();
    // Native state is initialized before any setProperty call in init sends values to it.
    nativeInit();

    setNetworkProperty(context);

    // get the device country code
    setProperty("country_code", Utils.getCountryCode());
    // get timezone
    setProperty("timezone", Utils.getTimeZone());
    // get areazone
    setProperty("areazone", Utils.getAreaZone());

    // get udid
    setProperty("udid", Utils.getUnisdkDeviceId());
    // get transid
    setProperty("transid", Utils.getTransId());
    // get os name
    setProperty("os_name", "android");
    // get os version
    setProperty("os_ver", String.valueOf(Build.VERSION.SDK_INT));
    // get mobile type
    setProperty("mobile_type", Build.MODEL);
    // get app channel
    setProperty("app_channel", appChannel);
    // get unisdk version
    setProperty("unisdk_ver", "3.12.0");
    // getCanonicalPath can throw an IOException; the absolute path is the fallback, and if that
    // also fails cache_dir is never set.
    try {
      setProperty("cache_dir", context.getFilesDir().getCanonicalPath());
    } catch (Exception e) {
      try {
        setProperty("cache_dir", context.getFilesDir().getAbsolutePath());
      } catch (Throwable thr) {
        // never mind
      }
    }
    // register the receiver
    startRegisterReceiver(context);
  }

  /**
   * Network type picks slots in the local IP array: wifi uses index 0 for IPv4 and 1 for IPv6,
   * mobile uses 3 for IPv4 and 2 for IPv6, and any other type sends empty strings.
   */
  private void setNetworkProperty(Context context) {
    String[] ips = Utils.getLocalIpAddress();
    LogUtil.d("ips", "ips:" + Arrays.toString(ips));
    String network = NetworkStatus.getInstance().getNetwork();
    // get network
    setProperty("network", network);

    // get is_vpn
    setProperty("is_vpn", NetworkStatus.getInstance().getVPNStatus(context));
    // get local ip addresses for the current network type
    if ("wifi".equalsIgnoreCase(network)) {
      setProperty("ip_local_v6", ips[1]);
      setProperty("ip_local", ips[0]);
    } else if ("mobile".equalsIgnoreCase(network)) {
      setProperty("ip_local_v6", ips[2]);
      setProperty("ip_local", ips[3]);
    } else {
      setProperty("ip_local_v6", "");
      setProperty("ip_local", "");
    }
    // get mcc_code
    setProperty("mcc_code", Utils.getMCC(context));
  }

  /**
   * Properties are sent and the probe starts at once; later, when the network info callback fires,
   * NetworkStatus is refreshed, properties are sent again and reqQos asks native code to request
   * QoS anew.
   */
  public synchronized void startQos(final Context context, String probe) {
    // start to get network information
    Utils.getNetworkInfoJson(new ModulesCallback() {
      @Override
      public void extendFuncCallback(String source, String module, String result) {
        Log.i("Pharos", "result:" + result);
        NetworkStatus.getInstance().onChanged();
        setNetworkProperty(context);
        reqQos();
      }
    });
    setNetworkProperty(context);
    startQos(probe);
  }

  public synchronized void startQos(final Context context, String probe, Callback callback) {
    // The callback is stored before the probe starts, so results from that probe can reach it.
    setQosCallback(callback);
    startQos(context, probe);
  }

  public synchronized void queryQos(String probe, Callback callback) {
    setQosCallback(callback);
    queryQos(probe);
  }

  /**
   * The context is ignored; only the probe string reaches native code.
   */
  public void stopQos(Context context, String probe) {
    stopQos(probe);
  }

  public void startHarbor(Context context, String options, HarborCallback callback) {
    if (context == null || TextUtils.isEmpty(options)) {
      Log.e("Pharos", "params error!!!");
      return;
    }
    // Options {"network_aware":"true"} set the flag to true; unparsable JSON leaves the previous
    // value in place.
    try {
      JSONObject optJson = new JSONObject(options);
      isNetworkAware = "true".equals(optJson.optString("network_aware"));
    } catch (Exception ignore) {
    }
    startRegisterReceiver(context);
    setHarborCallback(callback);
    harbor(options);
  }

  /**
   * Read by the delayed task in startRegisterReceiver to choose between registering and
   * unregistering.
   */
  private boolean isNetworkAware = false;
  private boolean hasRegisterReceiver = false;

  private synchronized void startRegisterReceiver(final Context context) {
    if (context == null) {
      return;
    }
    if (!hasRegisterReceiver || !isNetworkAware) {
      // The flag is read when the task runs on the main thread one second later, not when it is
      // posted, so a change made within that second decides the result.
      new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
        @Override
        public void run() {
          if (isNetworkAware) {
            NetworkStatus.getInstance().registerReceiver(context);
          } else {
            NetworkStatus.getInstance().unregisterReceiver(context);
          }
        }
      }, 1000L);
    }
  }

  public native String getVersion();

  public native void nativeInit();

  public native void reqQos();

  public native void setQosCallback(Callback callback);

  public native void startQos(String pharos);

  public native void queryQos(String pharos);

  public native void stopQos(String pharos);

  public native void harbor(String pharos);

  public native void onNetWorkChanged(String type);

  public native void setNetWorkChangedCallback(NetworkChangedCallback networkChangedCallback);

  public native void setNetlagCallback(NetLagCallback callback);

  public native void setNetlagsCallback(Callback callback);

  public native void setHarborCallback(HarborCallback callback);

  public native void netlag(String opt);

  public native void netlags(String opt);

  public native void cancelNetlag();

  public native void cancelNetlags(String cmdId);

  /**
   * Receives each key/value pair that init and setNetworkProperty collect.
   */
  public native void setProperty(final String propKey, final String propValue);

  public native void diagnose(final String serviceString);

  public native void setCallback(Callback callback);
}
