/*
 * Keeps a single QMUI tip dialog for the app and replaces it on each show. Both show methods run
 * their work through runOnMain, so dismissing the old tip and building the new one happen together
 * on the main thread.
 */
package com.brarero.cwdm.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

/**
 * One QMUI tip at a time: showing a tip dismisses the one before. The CWDM screens also call it
 * from their polling timer's thread (on disconnect), so the tip is built on the main thread.
 */
public class TipDialogUtil {
    private static TipDialogUtil tipDialogUtil;
    private QMUITipDialog tipDialog;
    /**
     * Bound to the main looper, so posted runnables run on the UI thread, whichever thread created
     * this instance.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public static TipDialogUtil getInstance() {
        if (tipDialogUtil == null) {
            tipDialogUtil = new TipDialogUtil();
        }
        return tipDialogUtil;
    }

    public void tipShowFail(final Context context, final String msg) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Dismisses the previous tip before the field is overwritten; otherwise it would
                // stay on screen with no reference left to close it.
                dismiss();
                tipDialog = new QMUITipDialog.Builder(context)
                        .setIconType(QMUITipDialog.Builder.ICON_TYPE_FAIL)
                        .setTipWord(msg)
                        .create();
                tipDialog.show();
            }
        });
    }

    public void tipShowLoading(final Context context, final String msg) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                dismiss();
                tipDialog = new QMUITipDialog.Builder(context)
                        .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                        .setTipWord(msg)
                        .create();
                tipDialog.show();
            }
        });
    }

    public void dismiss() {
        if (tipDialog != null && tipDialog.isShowing()) {
            tipDialog.dismiss();
        }
    }

    private void runOnMain(Runnable runnable) {
        // On the main thread the work runs at once, which keeps calls in order; from any other
        // thread it is queued.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}
