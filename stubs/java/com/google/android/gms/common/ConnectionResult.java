// Stand-in of Google Play services' connection result (play-services is not served here).
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
