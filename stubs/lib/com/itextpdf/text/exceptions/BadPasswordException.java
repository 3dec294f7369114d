package com.itextpdf.text.exceptions;

import java.io.IOException;

/**
 * Stand-in for iText's BadPasswordException (iText is AGPL): the PDF is protected by a password.
 */
public class BadPasswordException extends IOException {

    public BadPasswordException(String message) {
        super(message);
    }
}
