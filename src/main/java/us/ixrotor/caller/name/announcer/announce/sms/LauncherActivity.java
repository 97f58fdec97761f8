/*
 * Runs the entry screen: it starts the StartApp SDK and its splash, opens the preferences file
 * named after the package, and starts a background fetch of an offer config. That fetch stores the
 * offer strings and records success in the "download" flag. On launches after the first, it shows
 * one prompt: the rate dialog, then the more-apps dialog once rating is done, and after that an
 * interstitial ad. The buttons open MainActivity, an about dialog or a share chooser, and a
 * three-row grid of icons opens store pages. showOfferWall and showFullScreen read the "download"
 * flag, so they only open their screens after a fetch in this run has succeeded.
 */
package us.ixrotor.caller.name.announcer.announce.sms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.splash.SplashConfig;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class LauncherActivity extends Activity {

	/**
	 * Public so MainActivity reads and writes the same two flags in the same preferences file, so
	 * an answer given on either screen stops the prompt on both.
	 */
	public static String rateDoneKey = "Ahvd";
	public static String moreAppsDoneKey = "Bsedf";
	
	SharedPreferences prefs;
	Button startButton, aboutButton, shareButton;
	LinearLayout adsLayout, adsInfoLayout, ads2Layout, ads3Layout;
	
	/**
	 * Parallel to appPackages: the icon at index l opens the store page of appPackages[l], so both
	 * arrays must keep the same length and order.
	 */
	int iconIds[] = new int[]{R.drawable.tattoos, R.drawable.thermo, R.drawable.nightivison, R.drawable.zoom,
							 R.drawable.bugs, R.drawable.flashcall, R.drawable.flashlight, R.drawable.ufo, 
							 R.drawable.ghosts, R.drawable.breathalyzer, R.drawable.fakecall, R.drawable.booster};

	String[] appPackages = new String[] {"us.examplepublisher.tattoo.simulator.free.tattoos", 
			 "us.ixrotor.digital.thermometer.measure.temperature.electronic",
			 "us.nightvision.free.night.examplepublisher",
			 "us.bigzoom.camera.megazoom.examplepublisher.free",
			 "us.examplepublisher.addbugs.photo.editor.free",
			 "us.flash.alert.flashalerts.calls.sms",
			 "us.handy.flashlight.free.led.flash",
			 "us.examplepublisher.ufo.photo.editor.free",
			 "us.examplepublisher.ghost.photo.editor.free",
			 "us.breathalyzer.alcohol.tester.joke.breathalyser",
			 "us.examplepublisher.fake.phone.call.incoming.caller",
			 "us.phone.speed.booster.clearram.examplepublisher"};	
	
	/**
	 * Reassigned to this in initAndFetchConfig; the dialogs use it as their owner.
	 */
	Context context = this;
	private StartAppAd startAppAd = new StartAppAd(this);

	/**
	 * Shows the ad that is already loaded, then starts loading the next one so that a later call
	 * has an ad ready.
	 */
	private void refreshAd(){
		startAppAd.showAd();
		startAppAd.loadAd(); 		    
	}
	
	/**
	 * Picks the offer wall or the full-screen offer with equal chance; each of them falls back to
	 * refreshAd when its conditions fail.
	 */
	private void showRandomScreen(){
		Random r = new Random();
		if(r.nextBoolean()){// random true or false
			showOfferWall();
		}else{
			showFullScreen();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The SDK is initialised before the splash and before any StartAppAd call.
		StartAppSDK.init(LauncherActivity.this, "YOUR_STARTAPP_APP_ID", true);
	    StartAppAd.showSplash(LauncherActivity.this, savedInstanceState,
                new SplashConfig()
                        .setTheme(SplashConfig.Theme.GLOOMY)
        );
		
		setContentView(R.layout.activity_launcher);
		
		//init ad engine
		initAndFetchConfig();
		
		// prefs is only non-null because initAndFetchConfig ran just above. The first launch only
		// clears "first2" and shows nothing; later launches show one prompt in priority order. For
		// example, with rating done but more-apps not done, only the more-apps dialog appears.
		if(prefs.getBoolean("first2", true)){
			prefs.edit().putBoolean("first2", false).commit();
		}else{
			if(prefs.getBoolean(rateDoneKey, false) == false){
				showRateDialog();
			}else if(prefs.getBoolean(moreAppsDoneKey, false) == false){
				showMoreAppsDialog();
			}else{
				refreshAd();
			}
		}
		
		//assign startbutton
		startButton = (Button) findViewById(R.id.button1);
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				//start main activity
				startActivity (new Intent(getApplicationContext(), MainActivity.class));
			}
		});
		
		aboutButton = (Button) findViewById(R.id.button2);
		shareButton = (Button) findViewById(R.id.button3);
		
		//about dialog
		aboutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				new AlertDialog.Builder(context)			    
			    .setTitle("ABOUT")
			    .setMessage("This is caller name announcer. When someone is calling to you - you can hear the caller name. It can also be used to hear SMS content, SMS sender and low battery level warning.")
			    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {			            
			        	showRandomScreen();
			        }
			     })
			    .setIcon(android.R.drawable.ic_dialog_alert)
			     .show();			
			}
		});	

		
		//share dialog
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					// The share text is this app's store link, built from its own package name.
					String shareBody = "market://details?id=" + context.getPackageName();
					sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
					sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
					startActivity(Intent.createChooser(sharingIntent, "Share via"));
				}catch(Exception e){
					// When no chooser can be started, a random offer screen or ad is shown
					// instead.
					showRandomScreen();
				}	
				
			}
		});		
		
		adsLayout = (LinearLayout) findViewById(R.id.ads); 
		ads2Layout = (LinearLayout) findViewById(R.id.ads2); 
		ads3Layout = (LinearLayout) findViewById(R.id.ads3); 
		adsInfoLayout = (LinearLayout) findViewById(R.id.adsInfo); 
		for(int l=0; l<iconIds.length; l++){
			ImageView image = new ImageView(this);
			image.setImageResource(iconIds[l]);
			// Width 0 with weight 1 makes the icons in a row split its width equally; the height
			// is fixed at 170 pixels.
			image.setLayoutParams(new LinearLayout.LayoutParams(0, 170, 1.0f));
			// A final copy of the loop index, so that each click listener opens its own package.
			final int index = l;
			image.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					try{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// Without a store app, startActivity throws and the catch shows an ad
						// instead.
						intent.setData(Uri.parse("market://details?id=" + appPackages[index]));
						startActivity(intent);
					}catch(Exception e){
						refreshAd();
					}
					
					
				}
			});
			// split the icons into three rows
			if(l < appPackages.length/3){
				// With 12 packages, length/3 is 4 and 2*length/3 is 8, so indices 0–3 go to the
				// first row, 4–7 to the second and 8–11 to the third.
				adsLayout.addView(image);
			}else{
				if(l >= appPackages.length/3 && l < 2 * appPackages.length/3){
					ads2Layout.addView(image);
				}else{
					ads3Layout.addView(image);
				}
			}
		}		
	}
	
	/**
	 * The dialog is not cancelable, so the user must pick a button. Only "RATE!" sets rateDoneKey,
	 * so "no" leaves the dialog to return on the next launch. The flag is set even when the store
	 * fails to open.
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
		        	// NEW_TASK puts the store in its own task, apart from this activity.
		        	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            i.setData(Uri.parse("market://details?id=" + context.getPackageName()));
		            context.startActivity(i);
	        	}catch(Exception e){
	        		refreshAd();
	        	}
	        	SharedPreferences.Editor editor = prefs.edit();
	        	editor.putBoolean(rateDoneKey, true);
	        	editor.commit();
	        }
	     })	    
	     .show();                    
	}
	
	/**
	 * Same pattern as showRateDialog: only "OK" sets moreAppsDoneKey, and "no" only shows an ad.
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
	        	editor.putBoolean(moreAppsDoneKey, true);
	        	editor.commit();
	        }
	     })	    
	     .show();                    
	}
	
	/******************************** AD ENGINE ***************************************/
	private void initAndFetchConfig(){
		// Must run before onCreate reads prefs. The file is named after the package, so
		// MainActivity sees the same values.
		context = this;
		prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);	
		
		//reset flag for offerwall
		prefs.edit().putBoolean("download", false).commit();
		
		ConfigFetchTask task = new ConfigFetchTask();
		// The argument is ignored by fetchAndStoreConfig; it only satisfies the varargs call.
		task.execute(new String[]{""}); 
		
	}

	/**
	 * Raw AsyncTask: doInBackground returns a Boolean off the UI thread, and onPostExecute casts
	 * it back and stores it as the "download" flag.
	 */
	private class ConfigFetchTask extends AsyncTask{

		@Override
		protected Object doInBackground(Object... params) {
			return fetchAndStoreConfig((String[])params);
		}
		
		@Override
		protected void onPostExecute(Object r){
			saveDownloadFlag((Boolean) r);
		}		
		
		/**
		 * For each index t, reads the offer, name, package and time strings under the matching
		 * OfferWall key arrays and stages them in one editor. Any empty value returns false before
		 * commit, so nothing from that fetch is stored. Assumes the other key arrays are at least
		 * as long as offerKeys.
		 */
		protected Boolean fetchAndStoreConfig(String... unused){
			Boolean retVal = true;
			JSONObject data = null;
			
			JsonConfigFetcher fetcher = new JsonConfigFetcher();
			data = fetcher.fetchJson(OfferWall.configUrl);
			// A null result from the fetcher counts as a failed download.
			if(data != null){
				try{
					SharedPreferences.Editor editor = prefs.edit();
					
					for(int t=0; t < OfferWall.offerKeys.length; t++){
						String offer = data.getString(OfferWall.offerKeys[t]);
						if(offer == null || offer.equals("")){
							return false;
						}else{
							editor.putString(OfferWall.offerKeys[t], offer);
						}
						
						String name = data.getString(OfferWall.nameKeys[t]);
						if(name == null || name.equals("")){
							return false;
						}else{
							editor.putString(OfferWall.nameKeys[t], name);
						}
						
						String packg = data.getString(OfferWall.packageKeys[t]);
						if(packg == null || packg.equals("")){
							return false;
						}else{
							editor.putString(OfferWall.packageKeys[t], packg);
						}
						
						String time = data.getString(OfferWall.timeKeys[t]);
						if(time == null || time.equals("")){
							return false;
						}else{
							editor.putString(OfferWall.timeKeys[t], time);
						}
											
					}
					editor.commit();
					
				}catch(JSONException e){
					retVal = false;
				}
			}else{
				retVal = false;
			}
			
			return retVal;
		}
		
		/**
		 * Runs on the UI thread. True enables the offer wall and the full-screen offer for the
		 * rest of this run.
		 */
		protected void saveDownloadFlag(Boolean retVal){
			prefs.edit().putBoolean("download", retVal).commit();	
			super.onPostExecute(retVal);
		}
		
	}
	
	/**
	 * Opens OfferWall only after a successful fetch in this run; otherwise an interstitial ad is
	 * shown.
	 */
	public void showOfferWall(){
		Log.v(getPackageName(), "GiveOfferWall");
		if(prefs.getBoolean("download", false) == true){
			Log.v(getPackageName(), "OfferWall start");
			startActivity (new Intent(getApplicationContext(), OfferWall.class));	
		}else{
			refreshAd();
		}
	}
	
	/**
	 * Needs a successful fetch and a stored first package that is non-empty and not installed. If
	 * the user already has that package, an ad is shown instead.
	 */
	public void showFullScreen(){
		Log.v(getPackageName(), "GiveFullScreen");
		if(prefs.getBoolean("download", false) == 	true){ // downloaded
			Log.v(getPackageName(), "GiveFullScreen2");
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
	 * Item action_settings2 shows the about dialog, and action_settings opens the publisher's
	 * store search. Any other item falls through, and the result is always super's.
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
