// Stand-in for the DMM OLG ID SDK: its login screen, the stand-in sign-in screen.
package com.dmm.android.sdk.olgid.app.auth;

import com.netease.hyxd.standin.SignInActivity;

public class DmmOlgIdAuthFragmentActivity extends SignInActivity {
}
