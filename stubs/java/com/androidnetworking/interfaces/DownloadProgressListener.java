/*
 * Stand-in for the Fast Android Networking library (com.androidnetworking), which is not served.
 */
package com.androidnetworking.interfaces;

public interface DownloadProgressListener {
    void onProgress(long bytesDownloaded, long totalBytes);
}
