package com.dalrevex.sdk.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts on the application context, which the app's start hands over with init(). Screens also
 * toast from worker threads, so each toast is shown on the main thread.
 */
public class ToastUtil {
    private static ToastUtil toastUtil;
    private Context context;
    private Handler handler = new Handler(Looper.getMainLooper());

    public static ToastUtil getInstance() {
        if (toastUtil == null) {
            toastUtil = new ToastUtil();
        }
        return toastUtil;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public void toastShowL(String msg) {
        show(msg, Toast.LENGTH_LONG);
    }

    public void toastShowS(String msg) {
        show(msg, Toast.LENGTH_SHORT);
    }

    private void show(final String msg, final int duration) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, duration).show();
            }
        });
    }
}
