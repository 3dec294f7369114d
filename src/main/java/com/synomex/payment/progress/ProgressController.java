package com.synomex.payment.progress;

import android.support.v4.app.FragmentManager;

import com.alphabiov3.R;
import com.synomex.payment.dialog.ProgressDialogFragment;

/**
 * Holds a single progress dialog fragment under the tag "progress". That same instance is shown
 * and dismissed for every payment attempt.
 */
public class ProgressController {
    private ProgressDialogFragment progressFragment;
    private FragmentManager fragmentManager;

    public ProgressController(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
        progressFragment = ProgressDialogFragment.newInstance(R.string.progressMessage);
    }

    public void show() {
        progressFragment.show(fragmentManager, "progress");
    }

    public void dismiss() {
        progressFragment.dismiss();
    }
}
