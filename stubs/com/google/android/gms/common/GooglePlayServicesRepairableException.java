// Stand-in for Play services' GooglePlayServicesRepairableException: Play services need an update
// or fix by the user. The stand-ins never throw it, since they take Play services to be working.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {

    /**
     * Drops the status code, which the library's exception returns from getConnectionStatusCode.
     */
    public GooglePlayServicesRepairableException(int connectionStatusCode, String message) {
        super(message);
    }
}
