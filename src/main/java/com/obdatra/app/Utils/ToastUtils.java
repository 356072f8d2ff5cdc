/*
 * Small UI helpers: a short toast centred on the screen, and showing or hiding a progress dialog
 * that the caller owns.
 */
package com.obdatra.app.Utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtils {

    public static void showToastCenter(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showProgress(ProgressDialog progressDialog, boolean cancelable) {
        // The caller decides whether a back press or an outside tap may dismiss the dialog.
        progressDialog.setCancelable(cancelable);
        progressDialog.show();
    }

    public static void hideProgress(ProgressDialog progressDialog) {
        // Dismisses only while the dialog shows, so a second call, or a call before showProgress,
        // does nothing.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
