/*
 * Stand-in for Android's contacts provider (authority com.android.contacts), which Robolectric
 * lacks: it answers the PhoneLookup filter query from the rows inserted into it. Runs and tests
 * register it with Robolectric.setupContentProvider.
 */
package us.ixrotor.caller.name.announcer.announce.sms;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class ContactsStandIn extends ContentProvider
{
	/** number to display name */
	final Map<String, String> rows = new LinkedHashMap<>();

	@Override public boolean onCreate()
	{
		return true;
	}

	/** Takes a row with PhoneLookup.NUMBER and PhoneLookup.DISPLAY_NAME. */
	@Override public Uri insert(Uri uri, ContentValues values)
	{
		rows.put(values.getAsString(PhoneLookup.NUMBER), values.getAsString(PhoneLookup.DISPLAY_NAME));
		return uri;
	}

	/** The names whose number matches the last path segment, the number looked up. */
	@Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// Projection, selection and sort order are ignored and only a DISPLAY_NAME column comes
		// back, unlike Android's contacts provider, which returns the columns asked for.
		MatrixCursor cursor = new MatrixCursor(new String[]{PhoneLookup.DISPLAY_NAME});
		for(Map.Entry<String, String> row : rows.entrySet())
			if(PhoneNumberUtils.compare(row.getKey(), uri.getLastPathSegment()))
				cursor.addRow(new Object[]{row.getValue()});
		return cursor;
	}

	@Override public String getType(Uri uri)
	{
		return null;
	}

	@Override public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
