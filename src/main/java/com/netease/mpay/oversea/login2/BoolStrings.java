/*
 * Turns a boolean into the string "1" or "0".
 */
package com.netease.mpay.oversea.login2;

public class BoolStrings {
    public static class Bits {
        public static String toBit(boolean raw) {
            return "" + (raw ? 1 : 0);
        }
    }
}
