// Stand-in for the DMM OLG ID SDK: the step at which getting the OLG id failed.
package com.dmm.android.sdk.olgid;

public enum DmmGetOlgIdProgress {
    GET_OLG_ID
}
