/*
 * Rebuilds the full set of geofences from the stored registrations each time it is started.
 * onHandleIntent only starts an asynchronous GoogleApiClient connection, and the real work runs in
 * onConnected. That method first removes every geofence tied to the shared PendingIntent and then
 * adds the freshly built list, so removed or edited places disappear. Each place yields two
 * circles with the same centre, and their transitions are delivered to GeofenceIntentService.
 */
package co.melvovia.webcore;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeofenceService
extends IntentService
implements GoogleApiClient.ConnectionCallbacks,
           GoogleApiClient.OnConnectionFailedListener,
           ResultCallback<Status> {
			   
	GoogleApiClient mGoogleApiClient;
	PendingIntent mGeofencePendingIntent;
    BridgeCommander mBridgeCommander = null;

	public GeofenceService() {
		super( "GeofenceService" );
	}

	@Override
	protected void onHandleIntent( @Nullable Intent intent ) {
		// Each intent builds a new client, and this service receives its connection callbacks.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
			.addOnConnectionFailedListener(this)
			.addConnectionCallbacks(this)
			.addApi(LocationServices.API)
			.build();

	    mGoogleApiClient.connect();
	}

	@Override
	public void onConnected( @Nullable Bundle bundle ) {
		GeofencingRequest request;

		try
		{
			// Removal comes first and runs even when no fences remain, so an empty registration
			// list clears everything added before. Without location permission these calls throw
			// SecurityException, which the catch below swallows, so nothing is registered.
			LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, getGeofencePendingIntent());

			if ( (request = getGeofencingRequest()) != null )
			{
				LocationServices.GeofencingApi
					.addGeofences(
					mGoogleApiClient,
					request,
					getGeofencePendingIntent()
				).setResultCallback(this);
			}
		}
		catch( java.lang.SecurityException securityException )
		{ }
	}

	@Override
	public void onConnectionSuspended(int cause) {

	}

	@Override
	public void onConnectionFailed( @NonNull ConnectionResult connectionResult ) {

	}

	@Override
	public IBinder onBind( Intent intent )
	{
		return null;
	}

	@Override
	public void onResult( @NonNull Status status ) {
		if ( status.isSuccess() )
		{ }
	}

	/**
	 * Returns null for an empty list, so onConnected skips addGeofences when there is nothing to
	 * add.
	 */
	private GeofencingRequest getGeofencingRequest() {
		List<Geofence>      geofenceList = getGeofences();
		GeofencingRequest   request;

		if ( geofenceList.isEmpty() )
			request = null;
		else
		{
			GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

			// No initial trigger for geofences the device is already in
			builder.setInitialTrigger(0);
			builder.addGeofences(geofenceList);

			request = builder.build();
		}

		return request;
	}

	/**
	 * For each registration, reads its "p" array of places. Each place needs "id", a two-element
	 * "p" of latitude and longitude, and radii "i" and "o" in metres. Request ids are the
	 * registration's "i", "|", the place id and "|i" or "|o". For example, place "home" gives
	 * "<i>|home|i" and "<i>|home|o", which reportLocation later sends as the place.
	 */
	private List<Geofence> getGeofences()
	{
		ArrayList<Geofence>   geofenceList = new ArrayList<>();

		if (mBridgeCommander == null)
			mBridgeCommander = new BridgeCommander(getApplicationContext());

        JSONArray  registrations = mBridgeCommander.loadRegistrations();

		JSONObject  registration;
		JSONArray   places;
		JSONObject  place;
		String      key;
		JSONArray   position;

		for ( int i = 0 ; i < registrations.length() ; i++ )
		{
			// The try wraps the whole inner loop. One bad place, or a registration without "p",
			// skips that registration's remaining places, while fences already added for it stay
			// in the list.
			try
			{
                registration = registrations.getJSONObject(i);

                places = registration.getJSONArray("p");

                for ( int u = 0 ; u < places.length() ; u++ )
				{
					place    = places.getJSONObject(u);
					key      = registration.getString("i") + "|" + place.getString("id");
					position = place.getJSONArray("p");

                    geofenceList.add(
                        new Geofence.Builder()
                        .setRequestId(key + "|i")
                        .setCircularRegion(position.getDouble(0),
                                           position.getDouble(1),
                                           (float) place.getDouble("i") )
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
                                            Geofence.GEOFENCE_TRANSITION_EXIT )
                        .build()
                    );

                    geofenceList.add(
                        new Geofence.Builder()
                        .setRequestId(key + "|o")
                        .setCircularRegion(position.getDouble(0),
                                           position.getDouble(1),
                                (float) place.getDouble("o"))
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
                                            Geofence.GEOFENCE_TRANSITION_EXIT )
                        .build()
                    );
				}
			}
			catch (Exception e)
			{ }
		}

		return geofenceList;
	}

	/**
	 * Returns the cached intent if one is set. Otherwise it builds one with request code 0 and the
	 * same explicit intent, so every call resolves to the same PendingIntent and removeGeofences
	 * matches the fences added earlier.
	 */
	private PendingIntent getGeofencePendingIntent()
	{
		PendingIntent   pIntent;

		if (mGeofencePendingIntent != null)
			pIntent = mGeofencePendingIntent;
		else
		{
			Intent intent = new Intent(this, GeofenceIntentService.class);

			pIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		return pIntent;
	}

	/**
	 * START_STICKY asks the system to recreate the service if its process is killed.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		super.onStartCommand( intent, flags, startId );

		return START_STICKY;
	}
}
