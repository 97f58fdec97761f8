/*
 * Shows the offers saved in the app's private preferences as a two-line list and sends a tapped
 * row to the store. onCreate builds one row map per index of offerKeys from the name and time
 * values stored under that index. The row's click position then picks the same index of
 * packageKeys for the market link. The key arrays must therefore keep the same length:
 * offerKeys.length bounds the loop, and the click indexes packageKeys directly.
 */
package us.ixrotor.caller.name.announcer.announce.sms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the offers that LauncherActivity's config fetch stored. Tapping one opens its store page.
 */
public class OfferWall extends Activity
{
	/** The offer config server; the stand-in in stubs/host serves it on this machine. */
	public static String configUrl = "http://127.0.0.1:8089/config.json";
	
	/**
	 * Preference and JSON keys of each offer, parallel arrays of one length: the picture
	 * address, the name, the package and the description.
	 */
	public static String[] offerKeys = new String[]{"offer0", "offer1", "offer2"};
	public static String[] nameKeys = new String[]{"name0", "name1", "name2"};
	public static String[] packageKeys = new String[]{"package0", "package1", "package2"};
	public static String[] timeKeys = new String[]{"time0", "time1", "time2"};
	
	SharedPreferences prefs;
	
	/**
	 * Returns true only when the package manager knows the package; NameNotFoundException from the
	 * lookup gives false.
	 */
	public static boolean isPackageInstalled(String packageName, Context context)
	{
		try
		{
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}
	
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offerwall);
		prefs = getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE);
		
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		for(int t=0; t < offerKeys.length; t++)
		{
			HashMap<String, String> row = new HashMap<String, String>();
			// A key that was never stored shows as an empty string, so the list always has
			// offerKeys.length rows, three here, even before any fetch.
			row.put("name", prefs.getString(nameKeys[t], ""));
			row.put("time", prefs.getString(timeKeys[t], ""));
			rows.add(row);
		}
		
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[]{"name", "time"}, new int[]{android.R.id.text1, android.R.id.text2}));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				// With no package stored for the tapped row, the link ends in an empty id.
				i.setData(Uri.parse("market://details?id=" + prefs.getString(packageKeys[position], "")));
				startActivity(i);
			}
		});
	}
}
