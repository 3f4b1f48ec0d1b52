// Stand-in for Google Play services on the device (see README).
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads geofence results from its own gms.-prefixed intent extras and rebuilds each triggering
 * geofence from its request ID alone, unlike Play services, which decodes its own intent format.
 */
public final class GeofencingEvent
{
    static final String EXTRA_ERROR      = "gms.ERROR";
    static final String EXTRA_TRANSITION = "gms.TRANSITION";
    static final String EXTRA_GEOFENCES  = "gms.GEOFENCES";
    static final String EXTRA_LOCATION   = "gms.LOCATION";

    private final Intent mIntent;

    private GeofencingEvent( Intent intent )
    {
        mIntent = intent;
    }

    public static GeofencingEvent fromIntent( Intent intent )
    {
        return new GeofencingEvent(intent);
    }

    public boolean hasError()
    {
        return mIntent.hasExtra(EXTRA_ERROR);
    }

    public int getErrorCode()
    {
        return mIntent.getIntExtra(EXTRA_ERROR, -1);
    }

    public int getGeofenceTransition()
    {
        return mIntent.getIntExtra(EXTRA_TRANSITION, -1);
    }

    public List<Geofence> getTriggeringGeofences()
    {
        ArrayList<String>   requestIds = mIntent.getStringArrayListExtra(EXTRA_GEOFENCES);
        ArrayList<Geofence> geofences  = new ArrayList<>();

        if ( requestIds == null )
            return null;

        for ( String requestId : requestIds )
            geofences.add(new Geofence.Builder().setRequestId(requestId).build());

        return geofences;
    }

    public Location getTriggeringLocation()
    {
        return mIntent.getParcelableExtra(EXTRA_LOCATION);
    }
}
