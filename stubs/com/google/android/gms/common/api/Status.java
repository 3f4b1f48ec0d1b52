// Stand-in for Google Play services on the device (see README).
package com.google.android.gms.common.api;

public final class Status
{
    public static final int SUCCESS = 0;

    private final int mStatusCode;

    public Status( int statusCode )
    {
        mStatusCode = statusCode;
    }

    public boolean isSuccess()
    {
        return mStatusCode == SUCCESS;
    }
}
