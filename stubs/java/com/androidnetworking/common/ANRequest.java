/*
 * Stand-in for the Fast Android Networking library (com.androidnetworking), which is not served:
 * a download request. startDownload fetches the URL with HttpURLConnection on its own thread into
 * dirPath/fileName and reports progress, then completion or the error, on the main thread.
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.AnalyticsListener;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs a download described by DownloadBuilder: startDownload opens an HttpURLConnection on a new
 * thread and copies the body to dirPath/fileName in 1 KB reads. It posts progress, then analytics
 * and completion, to the main looper. A status of 400 or above, or any I/O failure, deletes the
 * file and posts the wrapped exception to onError.
 */
public class ANRequest {
    private final DownloadBuilder builder;
    private AnalyticsListener analyticsListener;
    private DownloadProgressListener progressListener;

    private ANRequest(DownloadBuilder builder) {
        this.builder = builder;
    }

    public ANRequest setAnalyticsListener(AnalyticsListener analyticsListener) {
        this.analyticsListener = analyticsListener;
        return this;
    }

    public ANRequest setDownloadProgressListener(DownloadProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public void startDownload(final DownloadListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                long begin = System.currentTimeMillis();
                File file = new File(builder.dirPath, builder.fileName);
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(builder.url).openConnection();
                    if (connection.getResponseCode() >= 400) {
                        throw new IOException("HTTP " + connection.getResponseCode() + " " + builder.url);
                    }
                    final long total = connection.getContentLengthLong();
                    new File(builder.dirPath).mkdirs();
                    long done = 0;
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                            done += len;
                            final long downloaded = done;
                            if (progressListener != null) {
                                main.post(() -> progressListener.onProgress(downloaded, total));
                            }
                        }
                    }
                    final long received = done;
                    final long time = System.currentTimeMillis() - begin;
                    main.post(() -> {
                        if (analyticsListener != null) {
                            analyticsListener.onReceived(time, 0, received, false);
                        }
                        listener.onDownloadComplete();
                    });
                } catch (final IOException e) {
                    file.delete();
                    main.post(() -> listener.onError(new ANError(e)));
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
        thread.setPriority(builder.priority == Priority.HIGH ? Thread.MAX_PRIORITY : Thread.NORM_PRIORITY);
        thread.start();
    }

    public static class DownloadBuilder {
        private final String url;
        private final String dirPath;
        private final String fileName;
        private Priority priority;

        public DownloadBuilder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        /** Tags only serve to cancel requests, which the app never does. */
        public DownloadBuilder setTag(Object tag) {
            return this;
        }

        public DownloadBuilder setPriority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
