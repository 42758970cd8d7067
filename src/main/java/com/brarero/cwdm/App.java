package com.brarero.cwdm;

import android.app.Application;

import com.dalrevex.sdk.util.ToastUtil;

/**
 * Hands the application context to ToastUtil, which every screen's toasts use.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ToastUtil.getInstance().init(this);
    }
}
