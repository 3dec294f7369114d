package com.synomex.fingerprint;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;

/**
 * Asks for a fingerprint while shown. A match calls onSuccess, a lock-out or sensor error calls
 * onFailure (a finger that does not match lets the user try again), and Cancel calls onCancel.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintDialog extends DialogFragment {

    public interface Callback {
        void onSuccess();

        void onFailure();

        void onCancel();
    }

    private Callback listener;
    private CancellationSignal cancellationSignal;

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("Fingerprint")
                .setMessage("Touch the fingerprint sensor")
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopListening();
                        listener.onCancel();
                    }
                })
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        cancellationSignal = new CancellationSignal();
        FingerprintManager manager = (FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE);
        try {
            manager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    dismissAllowingStateLoss();
                    listener.onSuccess();
                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    if (errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                        dismissAllowingStateLoss();
                        listener.onFailure();
                    }
                }
            }, null);
        } catch (SecurityException e) {
            dismissAllowingStateLoss();
            listener.onFailure();
        }
    }

    @Override
    public void onPause() {
        stopListening();
        super.onPause();
    }

    private void stopListening() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}
