// Stand-in for Google Play services on the device (see README).
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingRequest
{
    public static final class Builder
    {
        private final GeofencingRequest mRequest = new GeofencingRequest();

        public Builder setInitialTrigger( int initialTrigger )
        {
            mRequest.mInitialTrigger = initialTrigger;
            return this;
        }

        public Builder addGeofences( List<Geofence> geofences )
        {
            mRequest.mGeofences.addAll(geofences);
            return this;
        }

        public GeofencingRequest build()
        {
            // Builds even with no geofence; Play services throws IllegalArgumentException then.
            return mRequest;
        }
    }

    final List<Geofence> mGeofences     = new ArrayList<>();
    int                  mInitialTrigger = Geofence.GEOFENCE_TRANSITION_ENTER;
}
