// Stand-in for the LINE Game SDK (LGCoreLite) base application: a plain Application.
package com.linecorp.lgcorelite;

import android.app.Application;

public class LGCoreLiteApplication extends Application {
}
