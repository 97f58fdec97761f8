/*
 * Announces incoming callers by name or number through the TTS service. The listener created by
 * the first broadcast converts the stored "repeats" and "seconds" indexes into a count and an
 * interval each time the phone rings. It then looks up the caller and starts a thread that repeats
 * the announcement while the shared active flag stays set. Idle and off-hook states clear the flag
 * and stop further announcements. The listener reads context and prefs from the receiver instance
 * that registered it.
 */
package us.ixrotor.caller.name.announcer.announce.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * The first broadcast registers a call-state listener, which then hears every later call.
 * Announcements come from that listener, not from onReceive.
 */
public class IncomingCall extends BroadcastReceiver
{
	/**
	 * Static so it outlives the receiver instance, because each broadcast gets a new IncomingCall.
	 * The null check in onReceive is what limits registration to once per process.
	 */
	static CallStateListener phoneListener;
	/**
	 * Set only in the instance that registered the listener. The inner CallStateListener reads
	 * them from that instance on every later call.
	 */
	Context context;
	SharedPreferences prefs;
	
	public void onReceive(Context con, Intent intent)
    {
        if(phoneListener != null)
        	return;
        phoneListener = new CallStateListener();
        TelephonyManager tele = (TelephonyManager) con.getSystemService(Context.TELEPHONY_SERVICE);

        context = con;
    	prefs = context.getSharedPreferences(context.getPackageName(), Activity.MODE_PRIVATE);
        tele.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }
	
	/**
	 * An empty name means no contact matched. The number is spoken only when "unknown" is not
	 * stored as false, but a matched name is always spoken.
	 */
	private void announce(String name, String number)
	{
		if(name.equals(""))
		{
			if(prefs.getBoolean("unknown", true))
			context.startService(new Intent(context, TTS.class).putExtra("say", number));
		}
		else context.startService(new Intent(context, TTS.class).putExtra("say", name));
	}
	
	class CallStateListener extends PhoneStateListener
	{
		/**
		 * Written on the listener callback and read by the announcing thread, hence volatile, so
		 * an IDLE or OFFHOOK change is seen on the thread's next loop check.
		 */
		volatile boolean active = true;
		
		@Override public void onCallStateChanged(int state, String incomingNumber)
        {
			int times;
			
			switch(state)
            {
                case TelephonyManager.CALL_STATE_IDLE:
                	active = false;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                	active = false;
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                	// Example: repeats index 2 and seconds index 0 give times 3 and seconds 5. The
                	// thread announces at about 0, 5 and 10 seconds, then clears active after the
                	// third sleep and ends.
                	active = true;
                	int repeatsChoice = prefs.getInt("repeats", 0);
                	int seconds = prefs.getInt("seconds", 1);
                	
                	// stored choice indexes map to repeat counts and intervals in seconds
                	if(repeatsChoice == 0)
                	times = 1;
                	else if(repeatsChoice == 1)
                	times = 2;
                	else if(repeatsChoice == 2)
                	times = 3;
                	else if(repeatsChoice == 3)
                	times = 4;
                	else
                	times = 5;
                	
                	if(seconds == 0)
                	seconds = 5;
                	else if(seconds == 1)
                	seconds = 10;
                	else seconds = 15;
                	
                	Log.v("IncomingCall", "" + prefs.getBoolean("call", true));
                	
                	// A "call" value of false skips the contact lookup and the thread, so nothing
                	// is spoken.
                	if(prefs.getBoolean("call", true))
                	{
                		final String name = lookupContactName(context, incomingNumber);
                		final int repeats = times;
                		final int interval = seconds;
                		
                		// keep announcing until the repeats run out or the call stops ringing
                		new Thread()
                		{
                			int count = 0;
                			
                			@Override public void run()
                			{
                				try
                				{
                					// active is checked before each announcement. A call answered
                					// or ended during a sleep stops the loop after that sleep,
                					// with no further announcement.
                					while(active)
                					{
                						if(count < repeats)
                						{
                							announce(name, incomingNumber);	
                							// Converts the interval to milliseconds. The sleep
                							// blocks only this worker thread, not the telephony
                							// callback.
                							Thread.sleep(interval * 1000);
                							count ++;
                						}
                						else
                							active = false;
                					}
                				}
                				catch(InterruptedException e){}
                			}
                		}.start();
                	}
                	break;
            }
        }
	}
	
	/**
	 * Queries the PhoneLookup filter URI with the encoded number and takes the display name of the
	 * first row. It returns an empty string, never null, when there is no cursor, no match, a null
	 * name or any exception, because announce calls equals on the result.
	 */
	public static String lookupContactName(Context context, String address)
	{
		String name = "";
	    try
	    {
	        Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address)),
	                new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
	        
	        if (cursor == null)
	        {
	            return "";
	        }
	        if(cursor.moveToFirst())
	        {
	            name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
	        }
	        else
	        {
	            name = null;
	        }
	
	        if(cursor != null && !cursor.isClosed())
	            cursor.close();
	        
	        if(name == null)
	        name = "";
	    }
	    catch(Exception e)
	    {
	    	
	    }
	    
	    return name;
	}
}
