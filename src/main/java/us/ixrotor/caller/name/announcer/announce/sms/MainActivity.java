/*
 * Runs the settings screen for four announcer switches, stored as booleans "call", "sms", "sms2"
 * and "silent" (all default true) in the package-named preferences that LauncherActivity also
 * uses. Turning SMS off also turns content off, and turning content on also turns SMS on. Each
 * change to the content toggle and most info-dialog buttons advance showNextPrompt. That method
 * rotates through the rate or more-apps dialog, the offer wall, the full-screen offer and an
 * interstitial. The offer screens depend on the "download" flag written by LauncherActivity's
 * fetch.
 */
package us.ixrotor.caller.name.announcer.announce.sms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

public class MainActivity extends Activity {

	SharedPreferences prefs;
	ToggleButton callToggle, smsToggle, smsContentToggle, silentToggle;
	ImageView callInfoIcon, smsSenderInfoIcon, smsContentInfoIcon, silentInfoIcon;
	Button advancedButton;
	Context context = this;
	/**
	 * Starting at 2 makes the first prompt the full-screen offer, then an ad, then the rate or
	 * more-apps dialog, then the offer wall, and so on. The count restarts with each new instance.
	 */
	int cycleIndex = 2;
	private StartAppAd startAppAd = new StartAppAd(this);

	/**
	 * Shows the loaded interstitial, then loads the next one.
	 */
	private void refreshAd(){
		startAppAd.showAd();
		startAppAd.loadAd(); 		    
	}	
	
	/**
	 * Picks a prompt from cycleIndex mod 4 and always advances it. Once both the rate and
	 * more-apps flags are set, slot 0 shows nothing. For example, calls with index 2, 3, 4 and 5
	 * give the full screen, an ad, the rate dialog and the offer wall.
	 */
	private void showNextPrompt(){
		// cycles through: rate / more apps, offer wall, full screen, interstitial ad
		if(cycleIndex % 4 == 0){
			if(prefs.getBoolean(LauncherActivity.rateDoneKey, false) == false){
				showRateDialog();
			}else{
				if(prefs.getBoolean(LauncherActivity.moreAppsDoneKey, false) == false){
					showMoreAppsDialog();
				}
			}
		}else{
			if(cycleIndex % 4 == 1){	
				showOfferWall();
			}else{				
				if(cycleIndex % 4 == 2){
					showFullScreen();
				}else{
					refreshAd();
				}
			}
		}
		cycleIndex++;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
		setContentView(R.layout.activity_main);
		
		prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		
		// Uses its own key "first", separate from the launcher's "first2", so the first visit to
		// this screen shows no prompt.
		if(prefs.getBoolean("first", true)){
			prefs.edit().putBoolean("first", false).commit();
		}else{			
			showNextPrompt();
		}
		
		callToggle = (ToggleButton) findViewById(R.id.toggleButton1);
		smsToggle = (ToggleButton) findViewById(R.id.toggleButton2);
		smsContentToggle = (ToggleButton) findViewById(R.id.toggleButton3);
		silentToggle = (ToggleButton) findViewById(R.id.toggleButton4);
		
		callInfoIcon = (ImageView) findViewById(R.id.info1);	
		smsSenderInfoIcon = (ImageView) findViewById(R.id.info2);	
		smsContentInfoIcon = (ImageView) findViewById(R.id.info3);	
		silentInfoIcon = (ImageView) findViewById(R.id.info4);	
		
		// Missing keys read as true, so every feature starts enabled.
		callToggle.setChecked(prefs.getBoolean("call", true));
		smsToggle.setChecked(prefs.getBoolean("sms", true));
		smsContentToggle.setChecked(prefs.getBoolean("sms2", true));
		silentToggle.setChecked(prefs.getBoolean("silent", true));
		
		// Only stores the new state and does not advance the prompt cycle.
		callToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.edit().putBoolean("call", isChecked).commit();
			}
		});
		
		smsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.edit().putBoolean("sms", isChecked).commit();	
				// Turning off SMS also turns off the content toggle. setChecked fires the
				// content listener only when the state actually changes, and that listener then
				// stores "sms2" as false and shows the next prompt.
				if(isChecked == false){
					smsContentToggle.setChecked(false);
				}
			}
		});
		
		smsContentToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Enabling the content forces SMS on. The SMS listener then stores
				// "sms" as true, so the two toggles never end up with the content on and SMS
				// off.
				if(isChecked == true){ //enable smsToggle
					smsToggle.setChecked(true);
				}
				prefs.edit().putBoolean("sms2", isChecked).commit();
				// Every change of the content toggle advances the prompt cycle, including changes
				// made indirectly by the SMS toggle.
				showNextPrompt();
			}
		});
		
		// Only stores the new state and does not advance the prompt cycle.
		silentToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.edit().putBoolean("silent", isChecked).commit();				
			}
		});
		
		//dialogs
		callInfoIcon.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// This dialog's button shows an ad directly, while the other three info dialogs
				// advance showNextPrompt.
				new AlertDialog.Builder(context)			    
			    .setTitle("Caller name")
			    .setMessage("Announcer will say caller name (or phone number) when there will be incoming phone call")
			    .setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			        	refreshAd();
			        }
			     })
			    .setIcon(android.R.drawable.ic_dialog_alert)
			     .show();
			}
		});
		
		smsSenderInfoIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					new AlertDialog.Builder(context)			    
				    .setTitle("SMS sender")
				    .setMessage("Announcer will say contact name (or phone number) when there will be incoming SMS message")
				    .setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				        	// Advances the shared prompt cycle rather than always showing an ad.
				        	showNextPrompt();
					    	
				        }
				     })
				    .setIcon(android.R.drawable.ic_dialog_alert)
				     .show();
			}
		});
		
		smsContentInfoIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					new AlertDialog.Builder(context)			    
				    .setTitle("SMS content")
				    .setMessage("Announcer will say text of incoming SMS message")
				    .setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {	
				        	showNextPrompt();
						    	
				        }
				     })
				    .setIcon(android.R.drawable.ic_dialog_alert)
				     .show();
			}
		});
		
		silentInfoIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					new AlertDialog.Builder(context)			    
				    .setTitle("Silent mode")
				    .setMessage("Announcer will work normally even in the silent mode")
				    .setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				        	showNextPrompt();
					    	
				        }	    	  
				     })
				    .setIcon(android.R.drawable.ic_dialog_alert)
				     .show();
			}
		});
		
		// button1 here is found in activity_main, not the launcher layout.
		advancedButton = (Button) findViewById(R.id.button1);
		advancedButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				startActivity (new Intent(getApplicationContext(), AdvancedSettings.class));
				// Finishing removes this screen from the back stack, so leaving AdvancedSettings
				// does not return here.
				finish();
			}
		});
		
	}		
	
	/**
	 * Writes LauncherActivity.rateDoneKey, so a rating given here also stops the launcher's
	 * prompt. Slot 0 of showNextPrompt then moves on to the more-apps dialog.
	 */
	public void showRateDialog(){
		new AlertDialog.Builder(context)					
	    .setTitle("Question")
	    .setCancelable(false)
	    .setMessage("Can you help us and rate this app?")
	    .setNegativeButton("no", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	refreshAd();
	        }
	     })
	    .setPositiveButton("RATE!", new DialogInterface.OnClickListener() {	    	
	        @Override
	        public void onClick(DialogInterface dialog, int which) {

	        	try{
		        	Intent i = new Intent(Intent.ACTION_VIEW);
		        	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            i.setData(Uri.parse("market://details?id=" + context.getPackageName()));
		            context.startActivity(i);
	        	}catch(Exception e){
	        		refreshAd();
	        	}
	        	SharedPreferences.Editor editor = prefs.edit();
	        	editor.putBoolean(LauncherActivity.rateDoneKey, true);
	        	editor.commit();
	        }
	     })	    
	     .show();                    
	}
	
	/**
	 * Only "OK" sets moreAppsDoneKey; after that, slot 0 of the cycle shows nothing.
	 */
	public void showMoreAppsDialog(){
		new AlertDialog.Builder(context)					
	    .setTitle("More apps")
	    .setCancelable(false)
	    .setMessage("Install other cool apps!")
	    .setNegativeButton("no", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	refreshAd();
	        }
	     })
	    .setPositiveButton("OK", new DialogInterface.OnClickListener() {	    	
	        @Override
	        public void onClick(DialogInterface dialog, int which) {

	        	try{	        	
		        	Intent i = new Intent(Intent.ACTION_VIEW);
		        	i.setData(Uri.parse("market://search?q=pub:ExamplePublisher"));	        	
		        	startActivity(i);
	        	}catch(Exception e){
	        		refreshAd();
	        	}
	        	
	        	SharedPreferences.Editor editor = prefs.edit();
	        	editor.putBoolean(LauncherActivity.moreAppsDoneKey, true);
	        	editor.commit();
	        }
	     })	    
	     .show();                    
	}
	

	
	/******************************** AD ENGINE ***************************************/	

	
	public void showOfferWall(){
		// The "download" flag read here is written only by LauncherActivity's fetch, so a failed
		// or unfinished fetch leads to an ad instead.
		Log.v(getPackageName(), "GiveOfferWall");
		if(prefs.getBoolean("download", false) == true){
			Log.v(getPackageName(), "OfferWall start");
			startActivity (new Intent(getApplicationContext(), OfferWall.class));	
		}else{
			refreshAd();
		}
	}
	
	/**
	 * Same rule as the launcher: needs a successful fetch and a stored first package that is
	 * non-empty and not installed; otherwise an ad is shown.
	 */
	public void showFullScreen(){
		Log.v(getPackageName(), "GiveFullScreen");
		if(prefs.getBoolean("download", false) == true){ // downloaded
			String mainPackage = prefs.getString(OfferWall.packageKeys[0], "");
			if(OfferWall.isPackageInstalled(mainPackage, this.getApplicationContext()) == false && mainPackage.equals("") == false){
				Log.v(getPackageName(), "FullScreen start");
				startActivity (new Intent(getApplicationContext(), Fullscreen.class));
			}else{
				refreshAd();
			}			
		}else{
			refreshAd();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	/**
	 * Same menu handling as LauncherActivity; unknown items fall through, and super's result is
	 * always returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		if (id == R.id.action_settings2) {
			new AlertDialog.Builder(context)					
		    .setTitle("About")
		    .setCancelable(false)
		    .setMessage("This app can notify you who is calling or who sent you SMS. It clearly say contact name and it can also say message text!")
		    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	refreshAd();
		        }
		     })
		     .show();              
		}else{
			if(id == R.id.action_settings){
				try{					
				    Intent i = new Intent(Intent.ACTION_VIEW);
				    i.setData(Uri.parse("market://search?q=pub:ExamplePublisher"));	        	
				    startActivity(i);
				}catch(Exception e){
					refreshAd();
				}
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/******************************** AD ENGINE END ***************************************/		
	
}
