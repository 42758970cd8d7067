package com.brarero.cwdm.util;

import android.app.Activity;
import android.app.ProgressDialog;

public class DialogUtil {

    /**
     * Shows a horizontal progress dialog from 0 to 100 and returns it for setProgress/dismiss.
     */
    public static ProgressDialog showProgressDialog(Activity activity, String title, String message) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setMax(100);
        dialog.show();
        return dialog;
    }
}
