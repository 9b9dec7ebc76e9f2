// Stand-in for the Facebook SDK: the class whose presence tells that the SDK is in the app.
package com.facebook;

public final class FacebookSdkVersion {
    private FacebookSdkVersion() {
    }
}
