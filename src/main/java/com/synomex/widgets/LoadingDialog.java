/*
 * Gives one shared holder for a spinner ProgressDialog. show() builds and displays a new dialog
 * and stores it in a static field, and hide() dismisses whichever dialog was stored last and
 * clears the field.
 */
package com.synomex.widgets;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;

import com.alphabiov3.R;

public class LoadingDialog {
    private static LoadingDialog instance;
    private static ProgressDialog dialog;

    private LoadingDialog() {

    }

    public static LoadingDialog getInstance() {
        if (instance == null) {
            instance = new LoadingDialog();
        }
        return instance;
    }

    public void show(Context context, String msg, boolean cancelable) {
        if (context == null) {
            return;
        }

        // Each call replaces the stored dialog, so hide() reaches only the most recent one.
        dialog = new ProgressDialog(context, R.style.AppCompatAlertDialogStyle);
        dialog.setMessage(msg);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // One flag governs both the back key and touches outside the dialog.
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.show();
    }

    public void hide() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
