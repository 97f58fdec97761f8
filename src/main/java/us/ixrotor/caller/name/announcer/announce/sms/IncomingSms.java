/*
 * Speaks incoming SMS messages through the TTS service. Each PDU in the "pdus" extra is parsed,
 * and unless "sms" is stored as false, the sender's name plus the body is spoken, or the name
 * alone when "sms2" is false. The sender is resolved with this class's own lookupContactName.
 * Every broadcast ends with abortBroadcast, whether or not anything was spoken.
 */
package us.ixrotor.caller.name.announcer.announce.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

public class IncomingSms extends BroadcastReceiver 
{      
    final SmsManager smsManager = SmsManager.getDefault();
    SharedPreferences prefs;
    
    @Override public void onReceive(Context context, Intent intent) 
    {
    	// Read on every broadcast, because a new receiver instance handles each one.
    	prefs = context.getSharedPreferences(context.getPackageName(), Activity.MODE_PRIVATE);	
        
        Bundle bundle = intent.getExtras();
	        
        if (bundle != null)
        {
            try
            {        
                // One byte array per PDU. A message that arrives in several PDUs is spoken as
                // several separate announcements.
                Object[] pdusObj = (Object[]) bundle.get("pdus");
                                    
                for (int i = 0; i < pdusObj.length; i++)
                {
                	SmsMessage currentMessage = SmsMessage.createFromPdu((byte[])pdusObj[i]);
                	String phoneNumber = currentMessage.getDisplayOriginatingAddress();
                	String message = currentMessage.getDisplayMessageBody();
                    
                	if(prefs.getBoolean("sms", true))
                	{
	                	if(prefs.getBoolean("sms2", true))
	                	context.startService(new Intent(context, TTS.class).putExtra("say", lookupContactName(context, phoneNumber) + " " + message));
	                	else
	                	context.startService(new Intent(context, TTS.class).putExtra("say", lookupContactName(context, phoneNumber)));
                	}
                } 
            }
            catch(Exception e){Log.e("SmsReceiver", "Exception smsReceiver" +e);}
            
        }
        // For an ordered broadcast, this keeps lower-priority receivers from getting it. It also
        // runs when the bundle is null.
        this.abortBroadcast();
    }
    
    /**
     * Unlike IncomingCall's version, this falls back to the raw address when no contact matches
     * or the query gives no cursor.
     */
    public static String lookupContactName(Context context, String address)
	{
		// The query is not wrapped in a try, so any exception it throws reaches the catch in
		// onReceive.
		Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address)),
		        
		                new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
		
		String contactName = null;
		
		if (cursor != null)
		{
		    if(cursor.moveToFirst())
		    {
		        contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
		    }
		
		    if(cursor != null && !cursor.isClosed())
		        cursor.close();
		}
		    
		// contactName is still null when there is no cursor, no matching row, or a null display
		// name.
		if(contactName == null)
		contactName = address;
		    
	    return contactName;
	}
}
