/*
 * Stand-in for the StartApp ad SDK's StartAppAd, which no registry serves. No ad service is
 * reached: each call only logs what was asked, so a run shows where an ad was asked for.
 */
package com.startapp.android.publish;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.startapp.android.publish.splash.SplashConfig;

public class StartAppAd
{
	public static final String TAG = "StartApp";
	private final Context context;

	public StartAppAd(Context context)
	{
		this.context = context;
	}

	public void showAd()
	{
		Log.i(TAG, "showAd " + context.getClass().getSimpleName());
	}

	public void loadAd()
	{
		Log.i(TAG, "loadAd " + context.getClass().getSimpleName());
	}

	public static void showSplash(Activity activity, Bundle savedInstanceState, SplashConfig config)
	{
		Log.i(TAG, "showSplash " + activity.getClass().getSimpleName() + " " + config);
	}
}
