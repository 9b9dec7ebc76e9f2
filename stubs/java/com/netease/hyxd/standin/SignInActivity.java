// Stand-in for the sign-in screens of the sign-in SDKs: the user signs in to the local account, or backs out.
package com.netease.hyxd.standin;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.Button;

/**
 * Started with the app it signs in to (EXTRA_APP). Its button (android.R.id.button1) signs in and
 * answers RESULT_OK with EXTRA_ID and EXTRA_TOKEN; the back key answers RESULT_CANCELED. The answer
 * carries the request's extras, goes back as the activity result, and also to the ResultReceiver
 * given as EXTRA_RECEIVER.
 */
public class SignInActivity extends Activity {
    public static final String EXTRA_APP = "standin.app";
    public static final String EXTRA_RECEIVER = "standin.receiver";
    public static final String EXTRA_ID = "standin.id";
    public static final String EXTRA_TOKEN = "standin.token";

    public static Intent intent(String app) {
        return new Intent(ActivityThread.currentApplication(), SignInActivity.class).putExtra(EXTRA_APP, app);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String app = getIntent().getStringExtra(EXTRA_APP);
        final String id = LocalAccounts.accountId(app);
        Button button = new Button(this);
        button.setId(android.R.id.button1);
        button.setText("Sign in as " + id);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(RESULT_OK, answer().putExtra(EXTRA_ID, id).putExtra(EXTRA_TOKEN, LocalAccounts.signIn(app)));
            }
        });
        setContentView(button);
    }

    @Override
    public void onBackPressed() {
        finishWith(RESULT_CANCELED, answer());
    }

    private Intent answer() {
        Intent data = new Intent().putExtras(getIntent());
        data.removeExtra(EXTRA_RECEIVER);
        return data;
    }

    private void finishWith(int resultCode, Intent data) {
        setResult(resultCode, data);
        ResultReceiver receiver = getIntent().getParcelableExtra(EXTRA_RECEIVER);
        if (receiver != null) {
            receiver.send(resultCode, data.getExtras());
        }
        finish();
    }
}
