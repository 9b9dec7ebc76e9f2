// Stand-in for the CC voice SDK (com.netease.cc.voice): one answer of the voice engine.
package com.netease.cc.voice;

public class JNIRetObject {
    public String result;
    public int context;
    public int retVal;

    JNIRetObject(String result, int context, int retVal) {
        this.result = result;
        this.context = context;
        this.retVal = retVal;
    }
}
