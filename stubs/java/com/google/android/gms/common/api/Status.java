// Stand-in of Google Play services' call status (play-services is not served here): the status code of a sign-in.
package com.google.android.gms.common.api;

public class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
