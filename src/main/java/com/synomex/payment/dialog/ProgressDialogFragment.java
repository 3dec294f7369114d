/*
 * Shows a platform progress dialog whose message comes from a string resource ID given to
 * newInstance.
 */
package com.synomex.payment.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {
    /**
     * The ID is kept in the fragment arguments under "msgId", so the message survives recreation
     * of the fragment; onCreateDialog reads it back.
     */
    public static ProgressDialogFragment newInstance(int messageResourceId) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putInt("msgId", messageResourceId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int messageId = getArguments().getInt("msgId");
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getActivity().getResources().getString(messageId));
        return progressDialog;
    }
}
