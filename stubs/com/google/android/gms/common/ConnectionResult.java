// Stand-in for Google Play services on the device (see README).
package com.google.android.gms.common;

/**
 * Empty here, while the Play services class carries an error code and a possible resolution.
 */
public class ConnectionResult
{
}
