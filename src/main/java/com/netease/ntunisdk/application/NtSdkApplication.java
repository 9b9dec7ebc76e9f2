/*
 * Application class that forwards attachBaseContext and onCreate to ApplicationHandler, each time
 * after the superclass call, so the handler receives an already attached context.
 */
package com.netease.ntunisdk.application;

import android.content.Context;

import com.linecorp.lgcorelite.LGCoreLiteApplication;
import com.netease.ntunisdk.base.ApplicationHandler;

public class NtSdkApplication extends LGCoreLiteApplication
{
	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
		ApplicationHandler.handleOnApplicationAttachBaseContext(base, this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		ApplicationHandler.handleOnApplicationOnCreate(getApplicationContext(), this);
	}
}
