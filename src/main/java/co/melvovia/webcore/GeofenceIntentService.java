/*
 * Receives geofence transitions through the PendingIntent that GeofenceService registers and turns
 * enter and exit into the actions "entered" and "exited". For every triggering geofence it passes
 * the request id and the triggering location to BridgeCommander.reportLocation, which sends the
 * network report. Event errors are only logged, and other transition types such as dwell are
 * ignored.
 */
package co.melvovia.webcore;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

public class GeofenceIntentService extends IntentService {
    protected static final String TAG = "GeofenceIntentService";
    BridgeCommander mBridgeCommander = null;

	public GeofenceIntentService()
	{
		super("GeofenceIntentService");
	}

    @Override
    protected void onHandleIntent(Intent intent)
    {
	     GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        if (geofencingEvent.hasError()) {
                Log.e(TAG, getErrorString(geofencingEvent.getErrorCode()));
        }
        else
        {
			int geofenceTransition = geofencingEvent.getGeofenceTransition();

			if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
				geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT)
			{
				String event = (geofenceTransition==Geofence.GEOFENCE_TRANSITION_ENTER ) ?
								"entered" :
								"exited";

				// Created lazily with the application context and reused for later intents handled
				// by this instance.
				if (mBridgeCommander == null)
					mBridgeCommander = new BridgeCommander(getApplicationContext());

				for ( Geofence geofence : geofencingEvent.getTriggeringGeofences() )
                    mBridgeCommander.reportLocation(geofence.getRequestId(), event, geofencingEvent.getTriggeringLocation());
			}
        }
    }


    /**
     * Maps the three known geofence status codes to log text; any other code gets a generic
     * message.
     */
    public static String getErrorString(int errorCode) {
        switch(errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return "not Available";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return "Too many Geofences";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return "Too many Pending Intents";
            default:
                return "unknown geofence error";
        }
    }
}
