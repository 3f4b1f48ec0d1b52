// Stand-in for Google Play services on the device (see README).
package com.google.android.gms.common.api;

public class PendingResult<R>
{
    private final R mResult;

    public PendingResult( R result )
    {
        mResult = result;
    }

    /**
     * Calls back at once on the caller's thread, while Play services delivers the result later.
     */
    public void setResultCallback( ResultCallback<? super R> callback )
    {
        callback.onResult(mResult);
    }
}
