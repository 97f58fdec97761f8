/*
 * Drives the announcer end to end under Robolectric: it changes the call state and sends SMS and
 * battery broadcasts, then checks which texts reach the TextToSpeech shadow. The receivers only
 * ask for TTS starts. spoken() builds one TTS service, reports a successful init and replays every
 * recorded start into it, so each test sees the exact list spoken. Preferences keep their defaults
 * unless a test writes them, and the @Before step registers one contact so that a matching number
 * resolves to a name.
 */
package us.ixrotor.caller.name.announcer.announce.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.ContactsContract.PhoneLookup;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The announcer: a broadcast reaches the manifest's receiver, which has TTS say the text. */
@RunWith(RobolectricTestRunner.class)
public class AnnouncerTest
{
	/** SMS-DELIVER from +15551234567, body "Hi there". */
	static final byte[] PDU = HexFormat.of().parseHex("00040B915155214365F700004210512143650008C834888E2ECBCB");

	Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same preference file the app reads, so writes here change what the receivers and TTS
	 * decide.
	 */
	SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
	TelephonyManager phone = app.getSystemService(TelephonyManager.class);

	@Before public void contacts()
	{
		IncomingCall.phoneListener = null; // each test has a new phone, as after a restart
		ContentValues alice = new ContentValues();
		alice.put(PhoneLookup.NUMBER, "+15551234567");
		alice.put(PhoneLookup.DISPLAY_NAME, "Alice");
		// Registered afresh for each test; a lookup of any number that compares equal to this one
		// returns Alice.
		Robolectric.setupContentProvider(ContactsStandIn.class, "com.android.contacts").insert(PhoneLookup.CONTENT_FILTER_URI, alice);
	}

	/**
	 * Waits until the receivers asked for count TTS starts, or for ms, then runs every start as
	 * Android would and returns what TextToSpeech was given.
	 */
	List<String> spoken(int count, long ms) throws InterruptedException
	{
		// Polls every 50 ms until count starts are recorded or ms passes; with count or ms 0 it
		// goes on at once, while a test expecting silence waits the full ms so that a late start
		// can still show up.
		for(long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end
				&& shadowOf(app).getAllStartedServices().size() < count; )
			Thread.sleep(50);
		ServiceController<TTS> tts = Robolectric.buildService(TTS.class).create();
		// Init is reported before any start is replayed, so every text goes straight to speak
		// rather than to pending.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// Each call takes the intent off the recorded list, which is why later waits and size
		// checks count only new starts.
		for(Intent start; (start = shadowOf(app).getNextStartedService()) != null; )
			tts.withIntent(start).startCommand(0, 0);
		// The last instance is the engine of the service built above, so texts from earlier
		// spoken() calls are not included.
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
	}

	/** Changes the call state and sends its broadcast, as Android does. */
	void phoneState(int state, String number)
	{
		// Setting the state alone reaches no receiver; the broadcast does, and idling the main
		// looper delivers it before this method returns.
		shadowOf(phone).setCallState(state, number);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
	}

	void ring(String number)
	{
		phoneState(TelephonyManager.CALL_STATE_RINGING, number);
	}

	@Test public void ringingCallSaysTheContactsName() throws Exception
	{
		ring("+15551234567");
		assertEquals(Arrays.asList("Alice"), spoken(1, 2000));
	}

	@Test public void unknownCallerIsSaidByNumberOnlyWithUnknownOn() throws Exception
	{
		ring("5550100");
		// The number matches no contact, and with the "unknown" preference at its default the
		// number itself is spoken.
		assertEquals(Arrays.asList("5550100"), spoken(1, 2000));
	}

	@Test public void unknownCallerWithUnknownOffSaysNothing() throws Exception
	{
		prefs.edit().putBoolean("unknown", false).commit();
		ring("5550100");
		assertEquals(Collections.emptyList(), spoken(1, 1000));
	}

	@Test public void callOffSaysNothing() throws Exception
	{
		prefs.edit().putBoolean("call", false).commit();
		ring("+15551234567");
		assertEquals(Collections.emptyList(), spoken(1, 1000));
	}

	@Test public void repeatsIndexOneAtFiveSecondsSaysTheNameTwice() throws Exception
	{
		// Expects the first announcement plus one repeat; the 10.5 s sleep leaves room for a
		// repeat about five seconds after the first.
		prefs.edit().putInt("repeats", 1).putInt("seconds", 0).commit();
		ring("+15551234567");
		Thread.sleep(10500);
		assertEquals(Arrays.asList("Alice", "Alice"), spoken(0, 0));
	}

	@Test public void answeringTheCallStopsTheRepeats() throws Exception
	{
		prefs.edit().putInt("repeats", 4).putInt("seconds", 0).commit();
		ring("+15551234567");
		spoken(1, 2000);
		// Only the call state changes here, with no broadcast; after 5.5 s no further TTS start
		// may have been asked for.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		Thread.sleep(5500);
		assertEquals(0, shadowOf(app).getAllStartedServices().size());
	}

	@Test public void aLaterCallIsSaidOnce() throws Exception
	{
		ring("+15551234567");
		spoken(1, 2000);
		phoneState(TelephonyManager.CALL_STATE_OFFHOOK, null);
		phoneState(TelephonyManager.CALL_STATE_IDLE, null);
		ring("+15551234567");
		// Waits the full second for a second start that must never come, since the first ring's
		// start was already taken off the list.
		assertEquals(Arrays.asList("Alice"), spoken(2, 1000));
	}

	/** Sends the SMS as Android does, an ordered broadcast; lower says whether it went past IncomingSms. */
	List<String> sms(boolean[] lower) throws InterruptedException
	{
		app.registerReceiver(new BroadcastReceiver()
		{
			@Override public void onReceive(Context context, Intent intent)
			{
				lower[0] = true;
			}
		}, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
		// The pdus extra carries the raw PDU and the null permission lets any receiver get it;
		// idling runs the whole ordered chain before spoken() is read.
		app.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{PDU}), null);
		shadowOf(Looper.getMainLooper()).idle();
		return spoken(0, 0);
	}

	@Test public void smsSaysSenderAndTextAndAbortsTheBroadcast() throws Exception
	{
		boolean[] lower = {false};
		assertEquals(Arrays.asList("Alice Hi there"), sms(lower));
		assertFalse(lower[0]);
	}

	@Test public void smsRules() throws Exception
	{
		boolean[] lower = {false};
		prefs.edit().putBoolean("sms2", false).commit();
		// With sms2 off, only the sender's name is spoken, without the body.
		assertEquals(Arrays.asList("Alice"), sms(lower));
		prefs.edit().putBoolean("sms", false).commit();
		assertEquals(Collections.emptyList(), sms(lower));
		// Setting the provider up again gives an empty contacts table, so the sender is spoken as
		// its number.
		Robolectric.setupContentProvider(ContactsStandIn.class, "com.android.contacts");
		prefs.edit().putBoolean("sms", true).putBoolean("sms2", true).commit();
		assertEquals(Arrays.asList("+15551234567 Hi there"), sms(lower));
	}

	@Test public void lowBatterySaysSoOnlyWithBatteryOn() throws Exception
	{
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		shadowOf(Looper.getMainLooper()).idle();
		// Spoken with the "battery" preference at its default.
		assertEquals(Arrays.asList("Low battery level"), spoken(0, 0));
		prefs.edit().putBoolean("battery", false).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Collections.emptyList(), spoken(0, 0));
	}

	@Test public void speechSaysEachTextInOrderWithThoseBeforeInit()
	{
		ServiceController<TTS> tts = Robolectric.buildService(TTS.class).create();
		// A start before init: "one" waits in pending until onInit runs two lines below.
		tts.withIntent(new Intent().putExtra("say", "one")).startCommand(0, 1);
		ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		tts.withIntent(new Intent().putExtra("say", "two")).startCommand(0, 2);
		assertEquals(Arrays.asList("one", "two"), engine.getSpokenTextList());
		// QUEUE_ADD appends each text, so no text cuts off the one before it.
		assertEquals(TextToSpeech.QUEUE_ADD, engine.getQueueMode());
		tts.destroy();
		assertTrue(engine.isShutdown());
	}

	@Test public void silentRingerStopsSpeechOnlyWithSilentOff() throws Exception
	{
		app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
		// A silent ringer is ignored while "silent" is at its default of true.
		app.startService(new Intent(app, TTS.class).putExtra("say", "heard"));
		assertEquals(Arrays.asList("heard"), spoken(0, 0));
		prefs.edit().putBoolean("silent", false).commit();
		app.startService(new Intent(app, TTS.class).putExtra("say", "quiet"));
		assertEquals(Collections.emptyList(), spoken(0, 0));
	}
}
