/*
 * Stand-in for the Fast Android Networking library (com.androidnetworking), which is not served:
 * the error a failed download reports, carrying its cause.
 */
package com.androidnetworking.error;

public class ANError extends Exception {

    public ANError(Throwable cause) {
        super(cause);
    }
}
