// Stand-in for the LINE Game SDK (LGCoreLite): holds the one API instance of the app.
package com.linecorp.lgcorelite;

import android.app.Activity;

import com.linecorp.lgcorelite.listener.LGCoreLiteListener;

public final class LGCoreLiteAPIFactory {
    private static LGCoreLiteAPI instance;

    private LGCoreLiteAPIFactory() {
    }

    /** Null until createInstance. */
    public static LGCoreLiteAPI getInstance() {
        return instance;
    }

    public static void createInstance(Activity activity, String appId, String logLevel, String phase, LGCoreLiteListener listener) {
        instance = new LGCoreLiteAPI(appId, listener);
    }
}
