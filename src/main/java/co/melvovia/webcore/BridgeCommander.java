/*
 * Keeps a list of registrations as one JSON array in a private app file. Page JavaScript reads and
 * changes that list through the @JavascriptInterface methods, each of which loads the whole array,
 * edits it in memory and writes it back. Location reports go the other way: reportLocation looks
 * up entries in the same file and sends HTTPS GET requests to the endpoints stored there from a
 * background AsyncTask. After unregister or update the geofence service is restarted so it
 * rebuilds its fences from the freshly saved file. Malformed JSON and I/O errors are swallowed, so
 * callers get empty or false results instead of exceptions.
 */
package co.melvovia.webcore;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BridgeCommander {

    /**
     * Replaces the whole file with the serialized array, because MODE_PRIVATE truncates earlier
     * content. Callers must therefore pass the complete list, not just a changed entry. Failures
     * are only logged and never reach the caller.
     */
    private void saveRegistrations(JSONArray json)
    {
        OutputStreamWriter outputStreamWriter;

        try
        {
            outputStreamWriter = new OutputStreamWriter(mContext.openFileOutput("registrations", Context.MODE_PRIVATE));
            outputStreamWriter.write(json.toString());
            outputStreamWriter.close();
        }
        catch (IOException e)
        {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Stops and then starts GeofenceService so that a fresh run rebuilds every fence from whatever
     * saveRegistrations last wrote.
     */
    public void setupLocationMonitoring(JSONArray json)
    {
        mContext.stopService(new Intent(mContext, GeofenceService.class));
        mContext.startService(new Intent(mContext, GeofenceService.class));
    }

    /**
     * Reads the registrations file line by line and parses the joined text as one JSON array. A
     * missing file, a read error or text that is not a valid array all end in a new empty array,
     * so callers can always iterate the result without null checks.
     */
    public JSONArray loadRegistrations()
    {
        String        ret         = "";
        InputStream       inputStream;
        InputStreamReader inputStreamReader;
        BufferedReader    bufferedReader;
        StringBuilder     stringBuilder;
        String            receiveString;

        try
        {
            inputStream = mContext.openFileInput("registrations");

            if ( inputStream != null )
            {
                inputStreamReader = new InputStreamReader(inputStream);
                bufferedReader    = new BufferedReader(inputStreamReader);

                stringBuilder = new StringBuilder();

                // readLine drops line breaks, but saveRegistrations writes a single toString()
                // line, so joining without separators reproduces the file.
                while ( (receiveString = bufferedReader.readLine()) != null )
                    stringBuilder.append(receiveString);

                inputStream.close();

                ret = stringBuilder.toString();
            }
        }
        catch (FileNotFoundException e) { } catch (IOException e) { }

        JSONArray registrations;

        try
        {
            registrations = new JSONArray(ret);
        }
        catch (JSONException e)
        {
            registrations = new JSONArray();
        }

        return registrations;
    }

    /**
     * Sends one request on a background thread and ignores the response body; getInputStream is
     * what actually sends the request and waits for the reply. Any exception is swallowed,
     * including a non-HTTPS URL failing the cast or an error status, and the task always yields
     * null.
     */
    class RequestTask extends AsyncTask<String, String, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			URL              url;
            HttpsURLConnection conn;

			try
			{
				url = new URL(params[0]);

				conn = (HttpsURLConnection) url.openConnection();

                conn.getInputStream();

				conn.disconnect();
			}
			catch (Exception e)
			{ }

			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
		}
	}

    /**
     * Sends geofence or plain location reports. With a key, it finds the one registration whose
     * "i" equals the key's first 34 characters and sends a single request with the key as place.
     * Without a key but with a location, it sends to every registration. Each URL is the entry's
     * "e" value plus "intf/location/", the action and a query string, so "e" is expected to end
     * with a slash.
     */
    public void reportLocation(String key, String action, Location location)
    {
        JSONArray     registrations = loadRegistrations();
        String        dni           = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        String        endpoint;
        String        device;
        JSONObject    info;

        if ( key != null )
        {
            // Example: a request id built by GeofenceService from the registration id, "|", the
            // place id and "|i" yields the bare registration id here. A key shorter than 34
            // characters, or a null location, throws, and the catch below drops the report.
            try
            {
                // The geofence request id starts with the 34-character registration id
                String iid = key.substring(0, 34);

                for ( int i = 0 ; i < registrations.length() ; i++ )
                {
                    info     = registrations.getJSONObject(i);

                    // Only the first matching registration is reported, because of the break
                    // below.
                    if ( info.getString("i").equals(iid) )
                    {
                        endpoint = info.getString("e");
                        device   = info.getString("d");

                        // Fields the fix lacks (altitude, accuracy, speed, bearing) are sent as 0
                        // rather than left out, so the JSON always has the same keys. The object
                        // is URL-encoded as one parameter. An access_token is appended only when
                        // the registration has an "a" value.
                        String params = "?place=" + Uri.encode(key) +
                                        "&location=" +
                                        Uri.encode( "{\"latitude\":" + String.valueOf(location.getLatitude()) + "," +
                                                    "\"longitude\":" + String.valueOf(location.getLongitude()) + "," +
                                                    "\"timestamp\":" + String.valueOf(location.getTime()) + "," +
                                                    "\"altitude\":" + (location.hasAltitude() ? String.valueOf(location.getAltitude()) : "0") + "," +
                                                    "\"floor\":" + "\"" + "\"" + "," +
                                                    "\"horizontalAccuracy\":" + (location.hasAccuracy() ? String.valueOf(location.getAccuracy()) : "0" ) + "," +
                                                    "\"verticalAccuracy\":" + "0" + "," +
                                                    "\"speed\":" + (location.hasSpeed() ? String.valueOf(location.getSpeed()) : "0") + "," +
                                                    "\"course\":" + (location.hasBearing() ? String.valueOf(location.getBearing()) : "0") + "}") +
                                        "&device=" + Uri.encode(device) +
                                        "&dni=" + Uri.encode(dni) +
                                        "&platform=" + "Android" +
                                        "&timestamp=" + String.valueOf(System.currentTimeMillis()) +
                                        (info.has("a") ? "&access_token=" + Uri.encode(info.getString("a")) : "");

                        new RequestTask().execute(endpoint + "intf/location/" + action + params);
                        break;
                    }
                }
            }
            catch (Exception e)
            { }
        }
        else if ( location != null )
        {
            try
            {
                // With a null key and a non-null location, every registration is reported. A
                // missing "e" or "d" on any entry throws and ends the loop, so the entries after
                // it get no report.
                for ( int i = 0 ; i < registrations.length() ; i++ )
                {
                    info = registrations.getJSONObject(i);
                    endpoint = info.getString("e");
                    device   = info.getString("d");

                    String params = "?location=" +
                                    Uri.encode( "{\"latitude\":" + String.valueOf(location.getLatitude()) + "," +
                                                "\"longitude\":" + String.valueOf(location.getLongitude()) + "," +
                                                "\"timestamp\":" + String.valueOf(location.getTime()) + "," +
                                                "\"altitude\":" + (location.hasAltitude() ? String.valueOf(location.getAltitude()) : "0") + "," +
                                                "\"floor\":" + "\"" + "\"" + "," +
                                                "\"horizontalAccuracy\":" + (location.hasAccuracy() ? String.valueOf(location.getAccuracy()) : "0" ) + "," +
                                                "\"verticalAccuracy\":" + "0" + "," +
                                                "\"speed\":" + (location.hasSpeed() ? String.valueOf(location.getSpeed()) : "0") + "," +
                                                "\"course\":" + (location.hasBearing() ? String.valueOf(location.getBearing()) : "0") + "}") +
                                    "&device=" + Uri.encode(device) +
                                    "&dni=" + Uri.encode(dni) +
                                    "&platform=" + "Android" +
                                    "&timestamp=" + String.valueOf(System.currentTimeMillis()) +
                                    (info.has("a") ? "&access_token=" + Uri.encode(info.getString("a")) : "");

                    // Each registration gets its own task and the loop does not break, unlike the
                    // keyed branch.
                    new RequestTask().execute(endpoint + "intf/location/" + action + params);
                }
            }
            catch (Exception e)
            { }
        }
    }

    /**
     * Every method needs this for the private file, the ANDROID_ID lookup and service control;
     * both services in this package pass their application context.
     */
    private Context mContext;

    public BridgeCommander(Context context)
    {
        mContext = context;
    }

    /**
     * Called from page JavaScript with a JSON object string, and reports whether a registration
     * with the same "i" is stored. Returns a hand-built JSON string holding the device's
     * ANDROID_ID as "dni" and "s" as true or false. Unparsable input or a missing "i" simply gives
     * false.
     */
    @JavascriptInterface
    public String getStatus(String arguments)
    {
        Boolean     found = false;
        JSONObject  json;
        JSONArray   registrations;
        JSONObject  info;

        try
        {
            json = new JSONObject(arguments);

            registrations = loadRegistrations();

            for ( int i = 0 ; i < registrations.length() ; i++ )
            {
                info = registrations.getJSONObject(i);

                if ( info.getString("i").equals(json.getString("i")) )
                {
                    found = true;
                    break;
                }
            }
        }
        catch(JSONException e)
        {
        }

        return "{" +
                "\"dni\":" +
                "\"" +
                Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID) +
                "\"" +
                "," +
                "\"s\":" +
                (found ? "true" : "false") +
                "}";
    }

    /**
     * Adds the argument object as a new entry. If an entry with the same "i" already exists, it
     * overwrites only that entry's "d" and "e", so other stored fields such as "p" survive. This
     * keeps at most one entry per "i" as long as entries are only added here. Always returns null,
     * and a JSON error anywhere skips the save.
     */
    @JavascriptInterface
    public String register(String arguments)
    {
        Boolean     found = false;
        JSONObject  json;
        JSONArray   registrations;
        JSONObject  info;

        try
        {
            json = new JSONObject(arguments);

            registrations = loadRegistrations();

            for ( int i = 0 ; i < registrations.length() ; i++ )
            {
                info = registrations.getJSONObject(i);

                if ( info.getString("i").equals(json.getString("i")) )
                {
                    info.put("d", json.getString("d"));
                    info.put("e", json.getString("e"));

                    found = true;

                    break;
                }
            }

            // A new entry stores the whole argument object, including any extra fields it carries.
            if ( found == false )
                registrations.put(json);

           // info is the object held inside registrations, so the put calls above have already
           // changed the array saved here.
           saveRegistrations(registrations);
        }
        catch(JSONException e)
        {
        }

        return null;
    }

    /**
     * Removes the first entry whose "i" matches, saves the list, then restarts the geofence
     * service so fences for the removed places are dropped. If nothing matches, the unchanged list
     * is still saved and the service still restarted.
     */
    @JavascriptInterface
    public String unregister(String arguments)
    {
        JSONObject  json;
        JSONArray   registrations;
        JSONObject  info;

        try
        {
            json = new JSONObject(arguments);

            registrations = loadRegistrations();

            for ( int i = 0 ; i < registrations.length() ; i++ )
            {
                info = registrations.getJSONObject(i);

                if ( info.getString("i").equals(json.getString("i")) )
                {
                    // Removing while iterating works only because the loop breaks right after.
                    registrations.remove(i);

                    break;
                }
            }

            saveRegistrations(registrations);

            // This must follow saveRegistrations, because the restarted service reads the file,
            // not this array.
            setupLocationMonitoring(registrations);
        }
        catch(JSONException e)
        {
        }

        return null;
    }

    /**
     * Replaces the "p" value of the matching entry with the argument's "p". GeofenceService reads
     * it as an array of places, each with "id", a "p" position pair and "i"/"o" radii. Any JSON
     * type is accepted here, but a non-array "p" makes that service skip the entry.
     */
    @JavascriptInterface
    public String update(String arguments)
    {
        JSONObject  json;
        JSONArray   registrations;
        JSONObject  info;

        try
        {
            json = new JSONObject(arguments);

            registrations = loadRegistrations();

            for ( int i = 0 ; i < registrations.length() ; i++ )
            {
                info = registrations.getJSONObject(i);

                if ( info.getString("i").equals(json.getString("i")) )
                {
                    // json.get throws if the argument has no "p", which skips both the save and
                    // the restart.
                    info.put("p", json.get("p"));

                    break;
                }
            }

            saveRegistrations(registrations);

            setupLocationMonitoring(registrations);
        }
        catch(JSONException e)
        {
        }

        return null;
    }

    /**
     * Gives the same result as getStatus; both names are callable from JavaScript.
     */
    @JavascriptInterface
    public String check(String arguments)
    {
        return getStatus(arguments);
    }

    /**
     * Constant "Android", the same value reportLocation sends as the platform parameter.
     */
    @JavascriptInterface
    public String getPlatformName()
    {
        return "Android";
    }
}
