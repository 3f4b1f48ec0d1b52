// Stand-in for Google Play services on the device (see README).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient
{
    public interface ConnectionCallbacks
    {
        void onConnected( @Nullable Bundle bundle );

        void onConnectionSuspended( int cause );
    }

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed( @NonNull ConnectionResult result );
    }

    public static final class Builder
    {
        private final GoogleApiClient mClient;

        public Builder( Context context )
        {
            mClient = new GoogleApiClient(context);
        }

        public Builder addConnectionCallbacks( ConnectionCallbacks callbacks )
        {
            mClient.mCallbacks.add(callbacks);
            return this;
        }

        // the device's service is always there: no connection fails
        public Builder addOnConnectionFailedListener( OnConnectionFailedListener listener )
        {
            return this;
        }

        public Builder addApi( Api api )
        {
            return this;
        }

        public GoogleApiClient build()
        {
            return mClient;
        }
    }

    private final Context                   mContext;
    private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();

    private GoogleApiClient( Context context )
    {
        mContext = context;
    }

    public Context getContext()
    {
        return mContext;
    }

    /**
     * Calls every onConnected at once on the caller's thread with a null Bundle; Play services
     * connects in the background and calls back later.
     */
    public void connect()
    {
        for ( ConnectionCallbacks callbacks : mCallbacks )
            callbacks.onConnected(null);
    }
}
