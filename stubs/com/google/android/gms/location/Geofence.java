// Stand-in for Google Play services on the device (see README).
package com.google.android.gms.location;

import android.location.Location;

public final class Geofence
{
    public static final int  GEOFENCE_TRANSITION_ENTER = 1;
    public static final int  GEOFENCE_TRANSITION_EXIT  = 2;
    public static final long NEVER_EXPIRE              = -1;

    public static final class Builder
    {
        private String mRequestId;
        private double mLatitude;
        private double mLongitude;
        private float  mRadius;
        private int    mTransitionTypes;

        public Builder setRequestId( String requestId )
        {
            mRequestId = requestId;
            return this;
        }

        public Builder setCircularRegion( double latitude, double longitude, float radius )
        {
            mLatitude  = latitude;
            mLongitude = longitude;
            mRadius    = radius;
            return this;
        }

        // the app's geofences never expire
        public Builder setExpirationDuration( long duration )
        {
            return this;
        }

        public Builder setTransitionTypes( int transitionTypes )
        {
            mTransitionTypes = transitionTypes;
            return this;
        }

        /**
         * Builds without checks; Play services' build throws IllegalArgumentException when the
         * request id, region or transition types were not set.
         */
        public Geofence build()
        {
            return new Geofence(this);
        }
    }

    private final String mRequestId;
    private final double mLatitude;
    private final double mLongitude;
    private final float  mRadius;
    final int            mTransitionTypes;

    private Geofence( Builder builder )
    {
        mRequestId       = builder.mRequestId;
        mLatitude        = builder.mLatitude;
        mLongitude       = builder.mLongitude;
        mRadius          = builder.mRadius;
        mTransitionTypes = builder.mTransitionTypes;
    }

    public String getRequestId()
    {
        return mRequestId;
    }

    boolean contains( Location location )
    {
        float[] distance = new float[1];

        Location.distanceBetween(mLatitude, mLongitude, location.getLatitude(), location.getLongitude(), distance);

        return distance[0] <= mRadius;
    }
}
