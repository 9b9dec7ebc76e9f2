package com.netease.mpay.oversea.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.skin.SkinBundle;
import com.netease.mpay.oversea.skin.SkinManager;

/**
 * Hosts the login home on its own, once the skin it waited for has loaded.
 */
public class ChannelLoginStub extends MpayActivity {
    @Override
    protected ActivityLifecycleHandler createHandler(@NonNull Intent intent) {
        return new ChannelLoginActivity(this) {
            @Override
            public void onCreate(final Bundle savedInstanceState) {
                // The home's frame shows its spinner until the skin has loaded, or failed to.
                activity.setContentView(R.layout.netease_mpay_overease__channel_login);
                // The bundle is never read, so a load that failed still shows the home.
                SkinManager.getInstance().loadSkin(activity, new SkinManager.SkinResultListener() {
                    @Override
                    public void onResult(SkinBundle bundle) {
                        // The listener may answer off the main thread, and the home's views must
                        // be built on it.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showHome(savedInstanceState);
                            }
                        });
                    }
                });
            }

            // Inside the Runnable, super would name Object's methods, so the deferred call goes
            // through this method to reach ChannelLoginActivity.onCreate.
            private void showHome(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
            }
        };
    }
}
