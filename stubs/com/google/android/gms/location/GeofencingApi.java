// Stand-in for Google Play services on the device (see README).
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

// The geofences the device keeps for each app; moveTo (a new location fix) and switchLocationOff are the device's.
public class GeofencingApi
{
    private static final class Kept
    {
        final Geofence      mGeofence;
        final PendingIntent mPendingIntent;
        boolean             mInside;

        Kept( Geofence geofence, PendingIntent pendingIntent, boolean inside )
        {
            mGeofence      = geofence;
            mPendingIntent = pendingIntent;
            mInside        = inside;
        }
    }

    private static final class Device
    {
        Location                mLocation;
        final Map<String, Kept> mGeofences = new LinkedHashMap<>();
    }

    private final Map<Context, Device> mDevices = new WeakHashMap<>();

    private Device device( Context context )
    {
        return mDevices.computeIfAbsent(context.getApplicationContext(), c -> new Device());
    }

    public synchronized PendingResult<Status> addGeofences( GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent )
    {
        Context context = client.getContext();
        Device  device  = device(context);

        if ( context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED )
            throw new SecurityException("ACCESS_FINE_LOCATION is not granted");

        // with the initial trigger ENTER, a geofence the device is already in is entered at the next fix
        for ( Geofence geofence : request.mGeofences )
            device.mGeofences.put(geofence.getRequestId(), new Kept(geofence, pendingIntent,
                                  device.mLocation != null && geofence.contains(device.mLocation) &&
                                  (request.mInitialTrigger & Geofence.GEOFENCE_TRANSITION_ENTER) == 0));

        // Always succeeds here; Play services fails with GEOFENCE_TOO_MANY_GEOFENCES past 100
        // geofences per app.
        return new PendingResult<>(new Status(Status.SUCCESS));
    }

    public synchronized PendingResult<Status> removeGeofences( GoogleApiClient client, PendingIntent pendingIntent )
    {
        device(client.getContext()).mGeofences.values().removeIf(kept -> kept.mPendingIntent.equals(pendingIntent));

        return new PendingResult<>(new Status(Status.SUCCESS));
    }

    public synchronized void moveTo( Context context, Location location )
    {
        Device                                device  = device(context);
        Map<PendingIntent, ArrayList<String>> entered = new LinkedHashMap<>();
        Map<PendingIntent, ArrayList<String>> exited  = new LinkedHashMap<>();

        device.mLocation = location;

        for ( Kept kept : device.mGeofences.values() )
        {
            boolean inside     = kept.mGeofence.contains(location);
            int     transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;

            if ( inside == kept.mInside )
                continue;

            kept.mInside = inside;

            if ( (kept.mGeofence.mTransitionTypes & transition) != 0 )
                (inside ? entered : exited).computeIfAbsent(kept.mPendingIntent, p -> new ArrayList<>()).add(kept.mGeofence.getRequestId());
        }

        send(context, exited, Geofence.GEOFENCE_TRANSITION_EXIT, location);
        send(context, entered, Geofence.GEOFENCE_TRANSITION_ENTER, location);
    }

    public synchronized void switchLocationOff( Context context )
    {
        Device             device         = device(context);
        Set<PendingIntent> pendingIntents = new LinkedHashSet<>();

        for ( Kept kept : device.mGeofences.values() )
            pendingIntents.add(kept.mPendingIntent);

        device.mGeofences.clear();
        device.mLocation = null;

        for ( PendingIntent pendingIntent : pendingIntents )
            send(context, pendingIntent, new Intent().putExtra(GeofencingEvent.EXTRA_ERROR, GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));
    }

    private static void send( Context context, Map<PendingIntent, ArrayList<String>> events, int transition, Location location )
    {
        for ( Map.Entry<PendingIntent, ArrayList<String>> event : events.entrySet() )
            send(context, event.getKey(), new Intent()
                 .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                 .putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCES, event.getValue())
                 .putExtra(GeofencingEvent.EXTRA_LOCATION, location));
    }

    private static void send( Context context, PendingIntent pendingIntent, Intent event )
    {
        try
        {
            pendingIntent.send(context, 0, event);
        }
        catch ( PendingIntent.CanceledException e )
        { }     // the app cancelled its PendingIntent: the event has nowhere to go
    }
}
