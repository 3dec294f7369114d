package com.synomex.payment.progress;

import android.support.v4.app.FragmentManager;

import com.alphabiov3.R;
import com.synomex.payment.dialog.ProgressDialogFragment;

/**
 * Holds a single progress dialog fragment under the tag "progress". That same instance is shown
 * for every payment attempt; dismiss acts on the fragment currently attached under that tag.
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
        ProgressDialogFragment shown = (ProgressDialogFragment) fragmentManager.findFragmentByTag("progress");
        if (shown != null) {
            shown.dismissAllowingStateLoss();
        } else {
            progressFragment.dismissAllowingStateLoss();
        }
    }
}
