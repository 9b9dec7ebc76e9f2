// Stand-in for the GM bridge SDK (com.netease.unisdk.gmbridge5): page settings the game sets.
package com.netease.unisdk.gmbridge5;

public class GmSettings {
    /** Requested orientation of the GM page (an ActivityInfo.SCREEN_ORIENTATION_* value). */
    public static int ORIENTATION = 0;
}
