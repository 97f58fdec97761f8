/*
 * Runs as a started service that speaks the texts handed to it by intent. onCreate builds the
 * TextToSpeech engine with this service as its init listener. Each onStartCommand either queues
 * the text to the engine or, until onInit has reported success, keeps it in pending. onInit then
 * speaks everything in pending in arrival order and empties it.
 */
package us.ixrotor.caller.name.announcer.announce.sms;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;

/**
 * Speaks the "say" extra of every start. Texts that arrive before the engine is ready wait in
 * pending and are spoken, in order, once onInit succeeds.
 */
public class TTS extends Service implements TextToSpeech.OnInitListener
{
	TextToSpeech tts;
	boolean ready = false;
	ArrayList<String> pending = new ArrayList<String>();
	
	@Override public void onCreate()
	{
		super.onCreate();
		tts = new TextToSpeech(this, this);
	}
	
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		SharedPreferences prefs = getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE);
		AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
		
		// With "silent" off, nothing is said while the ringer is silent or vibrate.
		if(prefs.getBoolean("silent", true) || audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
		{
			String say = intent.getStringExtra("say");
			if(ready)
			tts.speak(say, TextToSpeech.QUEUE_ADD, null);
			else pending.add(say);
		}
		// A killed service is not restarted to redeliver a text.
		return START_NOT_STICKY;
	}
	
	@Override public void onInit(int status)
	{
		// On a failed init, ready stays false and later texts keep collecting in pending.
		if(status == TextToSpeech.SUCCESS)
		{
			ready = true;
			for(String say : pending)
			tts.speak(say, TextToSpeech.QUEUE_ADD, null);
			pending.clear();
		}
	}
	
	@Override public void onDestroy()
	{
		tts.shutdown();
		super.onDestroy();
	}
	
	@Override public IBinder onBind(Intent intent)
	{
		return null;
	}
}
