/*
 * init keeps the ConnectivityManager and registers a receiver on the application context. Every
 * connectivity broadcast then posts -206 to the client handler. isConnected asks for the active
 * network and returns false until init has run.
 */
package com.dev.downloader.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;

import com.dev.downloader.thread.Worker;

/**
 * Tells the client worker (-206) when the network changes.
 */
public class ConnectivityUtil {

    private static ConnectivityManager manager;

    public static void init(Context context) {
        manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                Message.obtain(Worker.getClientInstance(), -206).sendToTarget();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static boolean isConnected() {
        // With no active network, or before init, the answer is false.
        NetworkInfo info = null == manager ? null : manager.getActiveNetworkInfo();
        return null != info && info.isConnected();
    }
}
