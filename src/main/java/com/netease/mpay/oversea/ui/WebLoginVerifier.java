/*
 * Turns the asynchronous web verification into a blocking call. waitForVerify posts a task to the
 * UI thread that opens WebLoginUi with a verify payload, then waits on the lock until the
 * payload's callback signals it. onResult stores the token and sets verified before notifying.
 * onCancel only notifies, so waitForVerify then throws a RequestException built from the given
 * error. Because the page is opened through the UI thread, waitForVerify has to run on a different
 * thread.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.channel.SdkManager;
import com.netease.mpay.oversea.login.RequestException;
import com.netease.mpay.oversea.login.AlertType;
import com.netease.mpay.oversea.login.LoginError;
import com.netease.mpay.oversea.util.Logger;

public class WebLoginVerifier {
    private Activity activity;
    private final Boolean lock;
    private String result;
    private String token;
    private boolean verified;
    private LoginError errorInfo;

    public WebLoginVerifier(LoginError errorInfo, Activity activity) {
        this.activity = activity;
        // The game id from SdkManager becomes the first value of the verify payload.
        this.token = SdkManager.getInstance().getGameId();
        this.lock = true;
        this.verified = false;
        this.result = null;
        this.errorInfo = errorInfo;
    }

    public String waitForVerify(String url) throws RequestException {
        if (TextUtils.isEmpty(url)) {
            throw new NullPointerException();
        }
        // An empty URL throws NullPointerException before any page opens.
        this.activity.runOnUiThread(new VerifyTask(url));
        // blocks until the web page reports a result or is closed
        synchronized (this.lock) {
            try {
                this.lock.wait();
            } catch (InterruptedException e) {
                Logger.logError(e);
            }
        }
        // An interrupt also ends the wait with verified still false, so it is handled like a
        // cancel; the error is raised with no alerter.
        if (!this.verified) {
            this.errorInfo.alerter = AlertType.NO_ALERTER;
            throw new RequestException(this.errorInfo);
        }
        return this.result;
    }

    private class VerifyTask implements Runnable {
        private String url;

        public VerifyTask(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            WebLoginUi.start2(WebLoginVerifier.this.activity, new TransmissionData.VerifyWebData(WebLoginVerifier.this.token, this.url, new VerifyCallback() {
                @Override
                public void onResult(String token) {
                    synchronized (WebLoginVerifier.this.lock) {
                        WebLoginVerifier.this.verified = true;
                        WebLoginVerifier.this.result = token;
                        WebLoginVerifier.this.lock.notify();
                    }
                }

                @Override
                public void onCancel() {
                    synchronized (WebLoginVerifier.this.lock) {
                        WebLoginVerifier.this.lock.notify();
                    }
                }
            }));
        }
    }

    public interface VerifyCallback {
        void onCancel();

        void onResult(String str);
    }
}
