package com.synomex.utils;

import android.text.TextUtils;

/**
 * Checks a command parameter as it is typed.
 */
public class InputValidator {

    private InputValidator() {
    }

    /**
     * Text worth sending: not blank and free of control characters.
     */
    public static boolean check(String text) {
        if (TextUtils.isEmpty(text) || text.trim().length() == 0) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (Character.isISOControl(text.charAt(i)) && text.charAt(i) != '\n') {
                return false;
            }
        }
        return true;
    }
}
