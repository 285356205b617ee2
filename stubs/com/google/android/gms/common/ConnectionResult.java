// Stand-in for Google Play services' ConnectionResult, which can't be had here: the result codes
// that GooglePlayServicesUtil (also a stand-in) returns.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
}
