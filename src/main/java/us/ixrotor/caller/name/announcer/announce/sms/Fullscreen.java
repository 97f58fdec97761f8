/*
 * Shows one offer full screen, with its name, description text, store package and icon URL read
 * from preferences under the first key of each OfferWall key array. onCreate sets the text at once
 * and starts ImageLoadTask to fetch the icon off the main thread. Install opens the store page for
 * the stored package and closes the screen. The close icon simply finishes. Fade animations are
 * applied when the screen opens and when it pauses.
 */
package us.ixrotor.caller.name.announcer.announce.sms;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Fullscreen extends Activity
{
	ImageView icon;
	ImageView closeImage;
	TextView titleView;
	TextView descriptionView;
	Button installButton;
	SharedPreferences prefs;
	
	private StartAppAd ad = new StartAppAd(this);
	
	@Override protected void onPause()
	{
		// Setting the transition in onPause gives the exit the same fade used on entry.
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		super.onPause();	
	}
    
    /**
     * Same show-then-load sequence as in AdvancedSettings, with this activity's own ad object.
     */
    private void refreshAd()
    {
    	ad.showAd();
        ad.loadAd();
    }

	@Override protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	    StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
		setContentView(R.layout.fullscreen);
		prefs = getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE);
		
		icon = (ImageView) findViewById(R.id.icon);
		titleView = (TextView) findViewById(R.id.title);
		descriptionView = (TextView) findViewById(R.id.description);
		installButton = (Button) findViewById(R.id.button1);
		
		ImageLoadTask imageLoadTask = new ImageLoadTask();
		// The array passed here is ignored. The icon URL comes from preferences under
		// OfferWall.offerKeys[0].
		imageLoadTask.execute(new String[]{""});
		 
		String name = prefs.getString(OfferWall.nameKeys[0], "");
		titleView.setText(name);
		
		String description = prefs.getString(OfferWall.timeKeys[0], "");
		descriptionView.setText(description);
		
		installButton.setOnClickListener(new OnClickListener(){

			@Override public void onClick(View v)
			{
				String packageName = prefs.getString(OfferWall.packageKeys[0], "");
				// A missing or empty package name shows an ad instead of opening the store.
				if(!packageName.equals(""))
				{
					try
					{
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse("market://details?id=" + packageName));
						startActivity(i);
						// finish runs only after startActivity returns. If it throws, for example
						// when no app handles market: URIs, the screen stays open and an ad is
						// shown.
						finish();
					}
					catch(Exception e)
					{
						refreshAd();
					}
				}
				else refreshAd();
			}
		});
		
		closeImage = (ImageView) findViewById(R.id.close);
		closeImage.setOnClickListener(new OnClickListener(){

			@Override public void onClick(View v)
			{
				finish();
			}
		});
	}
	
	/**
	 * Opens the connection, reads the stream and decodes it into a Bitmap. It returns null on an
	 * IOException or when BitmapFactory cannot decode the data. The connection is disconnected in
	 * finally on both paths. This is blocking network I/O, so it runs from ImageLoadTask's
	 * background step.
	 */
	public Bitmap downloadBitmap(String url)
    {
		Bitmap bitmap = null;
		HttpURLConnection myFileUrlConn = null;
	 	try
	 	{
				URL myFileUrl = new URL(url);
				myFileUrlConn = (HttpURLConnection) myFileUrl.openConnection();
				myFileUrlConn.setDoInput(true);
				myFileUrlConn.connect();
				InputStream is = myFileUrlConn.getInputStream();
				bitmap = BitmapFactory.decodeStream(is);
        }
        catch (IOException e) {}
        finally { if(myFileUrlConn != null) myFileUrlConn.disconnect(); }
        
		return bitmap; 
    }
	
	/**
	 * The background step stores the bitmap in a field, and the returned empty string carries
	 * nothing. onPostExecute runs on the UI thread and reads that field to set the icon.
	 */
	class ImageLoadTask extends AsyncTask
	{
		Bitmap bitmap;
		
		@Override protected Object doInBackground(Object... params)
		{
			return downloadImage((String[]) params);
		}

		@Override protected void onPostExecute(Object result)
		{
			showImage((String) result);
		}
		
		protected String downloadImage(String ... urls)
		{
			// With no URL stored, bitmap stays null, and showImage then sets a null bitmap,
			// leaving the icon empty.
			String url = prefs.getString(OfferWall.offerKeys[0], "");
			if(!url.equals(""))
			bitmap = downloadBitmap(url);
			return("");
		}
		
		protected void showImage(String result)
		{
			// AsyncTask runs this after doInBackground on the UI thread, so the bitmap written in
			// the background is visible here.
			icon.setImageBitmap(bitmap);
			super.onPostExecute(result);
		}
	}
}
