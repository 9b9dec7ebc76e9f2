// Stand-in for the GM bridge SDK (com.netease.unisdk.gmbridge5), the in-game customer-service (GM) page. The
// GM server can't be had: opening the page asks the game for a token, then shows a local page with the
// player's data (GMWebviewActivity); closing it tells the game.
package com.netease.unisdk.gmbridge5;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.netease.unisdk.gmbridge5.activity.GMWebviewActivity;

public class GmBridge {
    private static final String TAG = "GmBridge";
    static GmBridge current;

    private final Context context;
    private boolean debug;
    private ITokenRequest tokenRequest;
    private IWebCloseListener webCloseListener;
    private String roleId = "";
    private String language = "";
    private String refer;
    private String token;

    public GmBridge(Context context) {
        this.context = context;
        current = this;
    }

    public static GmBridge getCurrent() {
        return current;
    }

    public void setDebug(boolean debug) { this.debug = debug; }
    public void setTokenRequest(ITokenRequest request) { this.tokenRequest = request; }
    public void setWebCloseListener(IWebCloseListener listener) { this.webCloseListener = listener; }
    public void setRoleId(String roleId) { this.roleId = roleId; }
    public void setLanguage(String language) { this.language = language; }
    public void setFloatBtnVisible(boolean visible) { log("float button visible: " + visible); }
    public void sdkOnResume() { log("resume"); }
    public void sdkOnPause() { log("pause"); }

    /** The page opens once the game has answered the token request. */
    public void openGMPage(String refer) {
        this.refer = refer;
        token = null;
        if (tokenRequest != null) {
            tokenRequest.doRequest();
        }
    }

    public void setGenTokenResponse(String response) {
        token = response;
        if (refer != null) {
            Intent intent = new Intent(context, GMWebviewActivity.class);
            if (!(context instanceof android.app.Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    /** A message from the game for the open page. */
    public void receiveMessage(String message) {
        GMWebviewActivity page = GMWebviewActivity.getInstance();
        if (page != null) {
            page.jsCallback(message, "gmsdk.receiveMessage");
        }
    }

    public String getPageHtml() {
        return "<html><body><h3>GM</h3><p>role: " + roleId + "</p><p>language: " + language + "</p><p>from: "
                + refer + "</p><p>token: " + (token == null ? "" : "set") + "</p></body></html>";
    }

    public void onPageClosed() {
        refer = null;
        if (webCloseListener != null) {
            webCloseListener.onWebClose();
        }
    }

    public void destroy() {
        GMWebviewActivity page = GMWebviewActivity.getInstance();
        if (page != null) {
            page.finish();
        }
        if (current == this) {
            current = null;
        }
    }

    private void log(String msg) {
        if (debug) {
            Log.d(TAG, msg);
        }
    }
}
