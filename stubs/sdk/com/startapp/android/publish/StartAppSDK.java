/*
 * Stand-in for the StartApp ad SDK's StartAppSDK, which no registry serves. It reaches no ad
 * service and only logs the call.
 */
package com.startapp.android.publish;

import android.content.Context;
import android.util.Log;

public class StartAppSDK
{
	/**
	 * Only logs here, unlike StartApp's init, which initializes the ad SDK.
	 */
	public static void init(Context context, String appId, boolean returnAds)
	{
		Log.i(StartAppAd.TAG, "init " + appId + " returnAds=" + returnAds);
	}
}
