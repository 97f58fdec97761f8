/*
 * Edits the announcement settings in the package-named private preference file that the receivers
 * read. Each change of the two toggles writes "battery" or "unknown" at once. The Repeats and
 * Seconds buttons open single-choice dialogs that store the chosen list index under "repeats" and
 * "seconds", not the count or the number of seconds. Info icons explain each setting, the TTS
 * button opens the system speech settings, and Back returns to MainActivity. Pressing an info or
 * About dialog button, flipping the unknown toggle, or failing to open the store calls refreshAd.
 */
package us.ixrotor.caller.name.announcer.announce.sms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

public class AdvancedSettings extends Activity
{
	SharedPreferences prefs;
	ToggleButton batteryToggle;
	ToggleButton unknownToggle;
	ImageView batteryInfo;
	ImageView unknownInfo;
	ImageView repeatsInfo;
	ImageView secondsInfo;
	ImageView ttsInfo;
	Button repeatsButton;
	Button secondsButton;
	Button ttsButton;
	Button backButton;
	/**
	 * Holds the activity itself, because inside the anonymous listeners "this" is the listener and
	 * cannot be passed to AlertDialog.Builder.
	 */
	Context context;
	
	{
		// An instance initializer runs during construction, before onCreate, so context is already
		// set when any listener can fire.
		context = this;
	}
	
	/**
	 * Built in a field initializer with the activity as argument; every refreshAd call in this
	 * screen reuses this one object.
	 */
	private StartAppAd ad = new StartAppAd(this);
    
    /**
     * Shows an ad and then asks for another to be loaded. It is the shared reaction to info-dialog
     * presses, unknown-toggle changes and a store link that cannot be opened.
     */
    private void refreshAd()
    {
    	ad.showAd();
        ad.loadAd();
    }

	@Override protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	    // Initialised before the layout is set, so the SDK is ready before any listener can call
	    // refreshAd.
	    StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
		setContentView(R.layout.activity_advanced);
		// Same file name and mode as BatteryLevelReceiver, IncomingCall and IncomingSms, so values
		// committed here are the ones they read.
		prefs = getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE);
		batteryToggle = (ToggleButton) findViewById(R.id.toggleButton1);
		unknownToggle = (ToggleButton) findViewById(R.id.toggleButton2);
		
		batteryInfo = (ImageView) findViewById(R.id.info1);
		unknownInfo = (ImageView) findViewById(R.id.info2);
		repeatsInfo = (ImageView) findViewById(R.id.info3);
		secondsInfo = (ImageView) findViewById(R.id.info4);
		ttsInfo = (ImageView) findViewById(R.id.info5);
		
		repeatsButton = (Button) findViewById(R.id.button1);
		secondsButton = (Button) findViewById(R.id.button2);
		ttsButton = (Button) findViewById(R.id.button3);
		backButton = (Button) findViewById(R.id.button4);
		
    	// Defaults of true match the receivers' defaults, so an unset key shows the state they act
    	// on. These calls come before the listeners are attached, so loading the saved state
    	// neither rewrites it nor triggers refreshAd.
    	batteryToggle.setChecked(prefs.getBoolean("battery", true));
    	unknownToggle.setChecked(prefs.getBoolean("unknown", true));
		
		batteryToggle.setOnCheckedChangeListener(new OnCheckedChangeListener(){

			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// commit writes synchronously, so the next battery broadcast already sees the new
				// value.
				prefs.edit().putBoolean("battery", isChecked).commit();		
			}
		});
		
		unknownToggle.setOnCheckedChangeListener(new OnCheckedChangeListener(){

			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				prefs.edit().putBoolean("unknown", isChecked).commit();
				refreshAd();
			}
		});
		
		batteryInfo.setOnClickListener(new OnClickListener(){

			@Override public void onClick(View v)
			{
				// Only the dialog's button runs refreshAd. Closing the dialog any other way shows
				// no ad.
				new AlertDialog.Builder(context)
			    .setTitle("Low battery")
			    .setMessage("Announcer will say you when battery level will be below 15%")
			    .setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) { 
			        	refreshAd();
			        }})
			     .setIcon(android.R.drawable.ic_dialog_alert)
			     .show();
			}
		});
		
		unknownInfo.setOnClickListener(new OnClickListener(){

			@Override public void onClick(View v)
			{
				new AlertDialog.Builder(context)
			    .setTitle("Unknown callers")
			    .setMessage("Announcer will say phone number for unknown callers")
			    .setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) { 
			        	refreshAd();
			        }})
			     .setIcon(android.R.drawable.ic_dialog_alert)
			     .show();
			}
		});
		
		repeatsInfo.setOnClickListener(new OnClickListener(){

			@Override public void onClick(View v)
			{
				new AlertDialog.Builder(context)
			    .setTitle("Announce repeats")
			    .setMessage("How many times caller name should be repeated?")
			    .setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) { 
			        	refreshAd();
			        }})
			     .setIcon(android.R.drawable.ic_dialog_alert)
			     .show();
			}
		});
		
		secondsInfo.setOnClickListener(new OnClickListener(){

			@Override public void onClick(View v)
			{
				new AlertDialog.Builder(context)
			    .setTitle("Seconds between")
			    .setMessage("How many seconds must pass between next announcement?")
			    .setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) { 
			        	refreshAd();
			        }})
			     .setIcon(android.R.drawable.ic_dialog_alert)
			     .show();
			}
		});
		
		ttsInfo.setOnClickListener(new OnClickListener(){

			@Override public void onClick(View v)
			{
				new AlertDialog.Builder(context)
			    .setTitle("TTS settings")
			    .setMessage("You can set speech speed and language")
			    .setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) { 
			        	refreshAd();
			        }})
			     .setIcon(android.R.drawable.ic_dialog_alert)
			     .show();
			}
		});
		
		repeatsButton.setOnClickListener(new OnClickListener(){

			@Override public void onClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				
		    	DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
		    	{
		    		@Override public void onClick(DialogInterface dialog, int which)
		    		{
		    			// which is the list position, not the count: 0 means 1 announcement and 4
		    			// means 5. IncomingCall turns the index back into a count, so reordering items
		    			// breaks that mapping.
		    			prefs.edit().putInt("repeats", which).commit();
		    		}
		    	};
		    	
		    	// Five entries, indexes 0 to 4. IncomingCall maps index n to n+1 announcements,
		    	// and any index of 4 or more to 5.
		    	CharSequence[] items = new CharSequence[5];
		    	items[0] = "1 time";
		    	items[1] = "2 times";
		    	items[2] = "3 times";
		    	items[3] = "4 times";
		    	items[4] = "5 times";
		    	
		    	// A default of 0 matches IncomingCall's default, so with nothing stored the dialog
		    	// preselects "1 time", which is what gets announced.
		    	int choice = prefs.getInt("repeats", 0);
		    	
				// Each tap on an item commits its index immediately. OK has a null listener and
				// only closes the dialog, so nothing is saved on OK.
				builder.setSingleChoiceItems(items, choice, dialogListener);
				builder.setNegativeButton("OK", null);	
				
				builder.setTitle("Repeats");
				builder.show();
			}
		});
		
		secondsButton.setOnClickListener(new OnClickListener(){

			@Override public void onClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				
		    	DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
		    	{
		    		@Override public void onClick(DialogInterface dialog, int which)
		    		{
		    			// IncomingCall turns index 0 into 5 seconds, 1 into 10 and any other value
		    			// into 15. Reordering these items changes the intervals used.
		    			prefs.edit().putInt("seconds", which).commit();
		    		}
		    	};
		    	
		    	CharSequence[] items = new CharSequence[3];
		    	items[0] = "5 seconds";
		    	items[1] = "10 seconds";
		    	items[2] = "15 seconds";
		    	
		    	// A default of 1 preselects "10 seconds", the same default IncomingCall reads.
		    	int choice = prefs.getInt("seconds", 1);
		    	
				builder.setSingleChoiceItems(items, choice, dialogListener);
				builder.setNegativeButton("OK", null);	
				
				builder.setTitle("Seconds between");
				builder.show();
			}
		});
		
		ttsButton.setOnClickListener(new OnClickListener(){

			@Override public void onClick(View v)
			{
				try
	        	{
			    	// First tries the settings app's TTS screen by explicit component. If that
			    	// activity does not exist, startActivity throws ActivityNotFoundException and
			    	// the catch tries the TTS settings action instead.
			    	ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.TextToSpeechSettings");
			    	Intent intent = new Intent();
			    	intent.addCategory(Intent.CATEGORY_LAUNCHER);
			    	intent.setComponent(cn);
			    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    	startActivity(intent);
	        	}
	        	catch(ActivityNotFoundException e)
	        	{
	        		// fall back to the generic TTS settings action
	        		Intent intent = new Intent();
					intent.setAction("com.android.settings.TTS_SETTINGS");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
	    			startActivity(intent);
	        	}
			}
		});
		
		backButton.setOnClickListener(new OnClickListener(){ 
	        public void onClick(View v) 
	        { 
	        	// Starts MainActivity and then finishes this activity, so this screen is not left
	        	// beneath it on the back stack.
	        	startActivity(new Intent(getApplicationContext(), MainActivity.class));	
	    		finish();
	        }
		});
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Returning true makes the inflated menu visible.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// Only two item ids are handled. Any other item goes straight to the superclass call
		// below.
		switch(id)
		{
			case R.id.action_settings2:
				// With setCancelable(false), the user can close the dialog only with OK, so every
				// closing runs refreshAd.
				new AlertDialog.Builder(context)
			    .setTitle("About")
			    .setCancelable(false)
			    .setMessage("This app can notify you who is calling or who sent you SMS. It clearly say contact name and it can also say message text!")
			    .setNegativeButton("OK", new DialogInterface.OnClickListener(){

			        @Override 
			        public void onClick(DialogInterface dialog, int which){
			        	refreshAd();
			        }
			    })
			    .show();
				break;
			case R.id.action_settings:
				// Opens a store search through a market: URI. Any exception, for example when no
				// app handles that scheme, shows an ad instead.
				try
				{
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("market://search?q=pub:ExampleDeveloper"));
					startActivity(i);
				}
				catch(Exception e)
				{
					refreshAd();
				}
				break;
		}
		
		// Even for handled items, this returns the superclass result rather than true.
		return super.onOptionsItemSelected(item);
	}
}
