/*
 * Speaks "Low battery level" through the TTS service for each broadcast it gets, unless the
 * "battery" preference is stored as false; when the key is unset, it is treated as on.
 */
package us.ixrotor.caller.name.announcer.announce.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BatteryLevelReceiver extends BroadcastReceiver
{
	@Override public void onReceive(Context context, Intent intent)
	{
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Activity.MODE_PRIVATE);
		
		if(prefs.getBoolean("battery", true))
		context.startService(new Intent(context, TTS.class).putExtra("say", "Low battery level"));
	}
}
