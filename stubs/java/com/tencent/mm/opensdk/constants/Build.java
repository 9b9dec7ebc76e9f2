// Stand-in for the WeChat OpenSDK: the class whose presence tells that the SDK is in the app.
package com.tencent.mm.opensdk.constants;

public final class Build {
    private Build() {
    }
}
