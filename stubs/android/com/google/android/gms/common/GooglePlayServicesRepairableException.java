// Stand-in for Google Play services (com.google.android.gms.common.GooglePlayServicesRepairableException):
// Play services are missing or out of date, and the user can repair them.
package com.google.android.gms.common;

import android.content.Intent;

public class GooglePlayServicesRepairableException extends Exception {

    public GooglePlayServicesRepairableException(int connectionStatusCode, String msg, Intent intent) {
        // Discards code and intent.
        super(msg);
    }
}
