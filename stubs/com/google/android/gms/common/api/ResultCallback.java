// Stand-in for Google Play services on the device (see README).
package com.google.android.gms.common.api;

import android.support.annotation.NonNull;

public interface ResultCallback<R>
{
    void onResult( @NonNull R result );
}
