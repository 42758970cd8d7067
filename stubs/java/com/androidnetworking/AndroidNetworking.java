/*
 * Stand-in for the Fast Android Networking library (com.androidnetworking), which is not served:
 * only the download call the app makes, done for real with HttpURLConnection.
 */
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

public class AndroidNetworking {

    public static ANRequest.DownloadBuilder download(String url, String dirPath, String fileName) {
        return new ANRequest.DownloadBuilder(url, dirPath, fileName);
    }
}
