package com.synomex.fingerprint;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

/**
 * Tells whether this device can check a fingerprint: a sensor is present and a finger is enrolled.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHelper {

    private final FingerprintManager fingerprintManager;

    public FingerprintHelper(FingerprintManager fingerprintManager) {
        this.fingerprintManager = fingerprintManager;
    }

    public boolean isAvailable() {
        try {
            return fingerprintManager != null && fingerprintManager.isHardwareDetected()
                    && fingerprintManager.hasEnrolledFingerprints();
        } catch (SecurityException e) {
            // USE_FINGERPRINT not granted
            return false;
        }
    }
}
