// Stand-in for Google Play services (com.google.android.gms.common.ConnectionResult): result codes of
// Play services connections and availability checks.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
