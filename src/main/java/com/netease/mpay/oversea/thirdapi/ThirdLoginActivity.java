/*
 * Runs a browser-based login inside a stub activity. It asks the server for a login code and URL,
 * opens the URL in an external browser, and when the user returns it hands the code to the waiting
 * callbacks and to the activity result. Progress is tracked in LoginState and driven by
 * maybeProceed, which acts only when the activity is both resumed and focused. As a result, the
 * step after the browser runs when the user comes back. Callbacks live in a static list shared
 * with Launcher, which starts the activity; each is called once and removed on finish.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.netease.mpay.oversea.MpayActivityStub;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.login.LoginError;
import com.netease.mpay.oversea.login.LoginCallback;
import com.netease.mpay.oversea.login.data.model.ProfileInfo;
import com.netease.mpay.oversea.login.task.SessionTask;
import com.netease.mpay.oversea.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;

public class ThirdLoginActivity extends MpayActivityStub.ActivityDelegate {
    /**
     * Steps run in order. The ordinal is saved as status and mapped back by restoreState2, so
     * reordering the constants changes the saved numbers.
     */
    enum LoginState {
        None,
        Init,
        Start,
        Login,
        Finish,
    }

    interface ResultCallback2 {
        public void onSuccess(String loginCode);

        public void onFailure(String msg);
    }

    /**
     * Both must be true for maybeProceed to act. resumed starts true, so a focus change alone can
     * trigger it before any pause.
     */
    boolean hasFocus = false, resumed = true;
    private String gameId;
    private String loginCode;
    private LoginState state = LoginState.None;
    /**
     * Shared by all instances and the Launcher; while it is non-empty, Launcher refuses new
     * launches.
     */
    static ArrayList<ResultCallback2> callbacks = new ArrayList<ResultCallback2>();


    /**
     * Returns without notifying if the activity is already finishing, so a second finish call does
     * not notify twice. Each callback is removed after it is called; if one throws, it and the
     * rest are cleared without being called.
     */
    private synchronized void finishWithCode() {
        state = LoginState.Finish;
        if (activity.isFinishing()) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("type", 2);
        intent.putExtra("login_code", loginCode);
        activity.setResult(Activity.RESULT_OK, intent);

        try {
            if (callbacks != null) {
                Iterator<ResultCallback2> iterator = callbacks.iterator();
                while (iterator.hasNext()) {
                    iterator.next().onSuccess(loginCode);
                    iterator.remove();
                }
            }
        } catch (Exception e) {
            if (callbacks != null) {
                callbacks.clear();
            }
        } finally {
            activity.finish();
        }
    }

    /**
     * Like finishWithCode but calls onFailure. The result intent still carries the current
     * loginCode, which may be null.
     */
    private synchronized void finishWithError(String msg) {
        state = LoginState.Finish;
        if (activity.isFinishing()) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("type", 2);
        intent.putExtra("login_code", loginCode);
        if (!TextUtils.isEmpty(msg)) {
            intent.putExtra("msg", msg);
        }
        activity.setResult(Activity.RESULT_OK, intent);
        try {
            if (callbacks != null) {
                Iterator<ResultCallback2> iterator = callbacks.iterator();
                while (iterator.hasNext()) {
                    iterator.next().onFailure(msg);
                    iterator.remove();
                }
            }
        } catch (Exception e) {
            if (callbacks != null) {
                callbacks.clear();
            }
        } finally {
            activity.finish();
        }
    }


    @Override
    public void create(@Nullable Bundle savedInstanceState) {
        super.create(savedInstanceState);
        activity.setContentView(R.layout.netease_mpay_oversea__loading_layout);
        Logger.log("uri:" + activity.getIntent().getDataString());
        if (savedInstanceState == null) {
            Intent intent = activity.getIntent();
            if (intent == null) {
                finishWithError(null);
                return;
            }
            // Type 1 starts a new login and requires a game id. Any other value, including the -1
            // default, finishes at once with the code held, which is still null here.
            int type = intent.getIntExtra("type", -1);
            Logger.log("uri:" + intent.getDataString());

            switch (type) {
                case 1:
                    gameId = intent.getStringExtra("game_id");
                    if (TextUtils.isEmpty(gameId)) {
                        finishWithError(null);
                        return;
                    }
                    // Init waits for maybeProceed, which requests the login URL once the activity
                    // is resumed and focused.
                    state = LoginState.Init;
                    break;
                default:
                    finishWithCode();
                    break;
            }
        } else {
            restoreState2(savedInstanceState);
        }
    }

    /**
     * Maps the saved ordinal back to a state, and an unknown number leaves None. Any exception
     * resets everything to None, so maybeProceed then finishes.
     */
    private void restoreState2(@NonNull Bundle savedInstanceState) {
        try {
            gameId = savedInstanceState.getString("game_id");
            if (TextUtils.isEmpty(gameId)) {
                finishWithError(null);
                return;
            }
            loginCode = savedInstanceState.getString("code");

            state = LoginState.None;
            switch (savedInstanceState.getInt("status", 0)) {
                case 1:
                    state = LoginState.Init;
                    break;
                case 2:
                    state = LoginState.Start;
                    break;
                case 3:
                    state = LoginState.Login;
                    break;
                case 4:
                    state = LoginState.Finish;
                    break;
            }
        } catch (Exception e) {
            //ignore
            gameId = null;
            loginCode = null;
            state = LoginState.None;
        }
    }


    /**
     * Moves to Start before the async task so maybeProceed does not request again while it runs.
     * The task counts as a success only with both a login code and a URL.
     */
    private synchronized void requestLoginUrl() {
        state = LoginState.Start;
        SessionTask task = new SessionTask(activity, this.gameId, new LoginCallback<ProfileInfo>() {
            @Override
            public void onFailure(int loginType, LoginError error) {
                finishWithError(error != null ? error.message : null);
            }

            @Override
            public void onSuccess(ProfileInfo loginInfo) {
                if (loginInfo == null || TextUtils.isEmpty(loginInfo.loginCode) || TextUtils.isEmpty(loginInfo.url)) {
                    finishWithError(null);
                    return;
                }
                loginCode = loginInfo.loginCode;
                openBrowser(loginInfo.url);
            }
        });
        task.execute();
    }

    private synchronized void openBrowser(String url) {
        // Opens the browser only if still in Start; if the activity finished in the meantime, the
        // state is Finish and the URL is dropped.
        if (state != LoginState.Start) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri uri = Uri.parse(url);
        intent.setData(uri);
        try {
            activity.startActivity(intent);
            // Login is set only after the browser starts, so when the user comes back and focus
            // returns, maybeProceed finishes with the stored code.
            state = LoginState.Login;
        } catch (Exception e) {
            finishWithError(activity.getString(R.string.netease_mpay_oversea__login_error_no_browser));
        }
    }


    @Override
    public void handleBackPressed() {
        super.handleBackPressed();
        maybeProceed();
    }

    @Override
    public void handleWindowFocus(boolean hasFocus) {
        super.handleWindowFocus(hasFocus);
        Logger.log("onWindowFocusChanged:" + hasFocus);
        Logger.log("uri:" + activity.getIntent().getDataString());

        this.hasFocus = hasFocus;
        maybeProceed();
    }

    @Override
    public void pause() {
        super.pause();
        Logger.log("onPause");

        this.resumed = false;
    }

    @Override
    public void resume() {
        super.resume();
        Logger.log("onResume");

        this.resumed = true;
        maybeProceed();
    }

    /**
     * Example path: create with type 1 gives Init; the first resume with focus calls
     * requestLoginUrl and sets Start; opening the browser sets Login; focus returning then calls
     * finishWithCode. Start does nothing here, so a running request is not cut short.
     */
    private synchronized void maybeProceed() {
        if (!resumed || !hasFocus) {
            return;
        }
        if (state == LoginState.Init) {
            requestLoginUrl();
        } else if (state == LoginState.Login || state == LoginState.None || state == LoginState.Finish) {
            finishWithCode();
        }
    }

    @Override
    public void saveState(Bundle outState) {
        super.saveState(outState);
        if (outState != null) {
            outState.putString("game_id", gameId);
            outState.putString("code", loginCode);
            // Saved as the ordinal, matching the numbers restoreState2 reads.
            outState.putInt("status", state.ordinal());
        }
    }

    /**
     * loginCode is kept; only the game id and state are cleared.
     */
    private synchronized void resetState() {
        gameId = null;
        state = LoginState.None;
    }

    @Override
    public void release() {
        super.release();
        resetState();
    }


    static class Launcher {
        public void launch(Activity activity, String gameId, ResultCallback2 callback) {
            // One login at a time: while any callback is queued, the launch is ignored and the new
            // callback gets no result.
            if (callbacks.size() >= 1) {
                return;
            }
            addCallback(callback);
            startLoginActivity(activity, gameId);
        }


        private static void startLoginActivity(Activity activity, String gameId) {
            // The type 1 and game_id extras are what create reads to enter Init.
            Intent intent = new Intent();
            intent.setClass(activity, ThirdLoginActivity.class);
            intent.putExtra("game_id", gameId);
            intent.putExtra("type", 1);
            startStub(activity, ThirdLoginActivity.class, intent, 101);
        }

        private static void addCallback(ResultCallback2 callback) {
            // A null callback is not queued, so the launch still goes ahead but the result reaches
            // only the activity result intent.
            if (callback == null) {
                return;
            }
            callbacks.add(callback);
        }
    }

}
