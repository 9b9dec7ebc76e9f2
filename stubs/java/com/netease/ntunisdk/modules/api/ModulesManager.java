// Stand-in for UniSDK's modules manager (com.netease.ntunisdk.modules.api), which is not available here.
// Only the member the downloader calls: it keeps the application context that init hands it.
package com.netease.ntunisdk.modules.api;

import android.content.Context;

public class ModulesManager {

    private static final ModulesManager INST = new ModulesManager();

    private Context context;

    public static ModulesManager getInst() {
        return INST;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }
}
