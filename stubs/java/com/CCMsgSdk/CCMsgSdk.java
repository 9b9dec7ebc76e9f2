// Stand-in for the CC live message SDK (com.CCMsgSdk). The CC message server can't be had: control commands
// are kept and answered locally, and fetchMessage hands out what arrived since the last fetch.
package com.CCMsgSdk;

import java.util.ArrayList;
import java.util.List;

public class CCMsgSdk {
    private static final CCMsgSdk instance = new CCMsgSdk();
    private final List<String> messages = new ArrayList<String>();

    public static CCMsgSdk shareInstance() {
        return instance;
    }

    /** Returns 0, or -1 for an empty command. */
    public synchronized int control(String cmd, int context) {
        if (cmd == null || cmd.isEmpty()) {
            return -1;
        }
        messages.add(context + ":" + cmd);
        return 0;
    }

    public synchronized List<String> fetchMessage() {
        List<String> out = new ArrayList<String>(messages);
        messages.clear();
        return out;
    }
}
