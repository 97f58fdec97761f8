/*
 * Fetches a URL and parses the whole response body as one JSON object, giving null on any failure,
 * including an empty body, for which next() throws.
 */
package us.ixrotor.caller.name.announcer.announce.sms;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * GETs a JSON document. Returns null when the request or the parse fails.
 */
public class JsonConfigFetcher
{
	public JSONObject fetchJson(String url)
	{
		try
		{
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// The \\A delimiter matches only at the start of input, so next() returns the entire
			// body as a single token.
			Scanner body = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
			try
			{
				return new JSONObject(body.next());
			}
			finally
			{
				body.close();
			}
		}
		catch(Exception e)
		{
			return null;
		}
	}
}
