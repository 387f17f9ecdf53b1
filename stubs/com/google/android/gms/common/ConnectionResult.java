// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult: only the
// SUCCESS code and the type that connection-failure callbacks receive.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
