/*
 * Stand-in for the Fast Android Networking library (com.androidnetworking), which is not served.
 */
package com.androidnetworking.interfaces;

public interface AnalyticsListener {
    void onReceived(long timeTakenInMillis, long bytesSent, long bytesReceived, boolean isFromCache);
}
