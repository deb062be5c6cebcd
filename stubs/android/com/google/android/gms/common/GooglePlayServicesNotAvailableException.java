// Stand-in for Google Play services (com.google.android.gms.common.GooglePlayServicesNotAvailableException):
// Play services are missing and cannot be repaired.
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {

    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services not available, error " + errorCode);
    }
}
