/*
 * Shows a ProgressDialog at once. closeDialog accepts null or a dialog that is already closed, so
 * callers can pass a dialog they may never have created.
 */
package com.fenteria.dance.dancedetector.utils.loadingbar;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * A loading dialog with a message.
 */
public class LoadingUtil {

    public static Dialog createLoadingDialog(Context context, String msg) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(msg);
        dialog.show();
        return dialog;
    }

    public static void closeDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
