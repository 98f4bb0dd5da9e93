// Stand-in for Play services' GooglePlayServicesNotAvailableException: Play services are missing.
// The stand-ins never throw it, since they take Play services to be present.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {

    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        this.errorCode = errorCode;
    }
}
