package com.itextpdf.text.pdf;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.itextpdf.text.exceptions.BadPasswordException;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for iText's PdfReader (iText is AGPL), backed by android.graphics.pdf.PdfRenderer: it
 * opens a PDF file, tells its page count and is closed again. A damaged file gives IOException, a
 * password-protected one BadPasswordException.
 */
public class PdfReader {

    private ParcelFileDescriptor descriptor;
    private PdfRenderer renderer;

    public PdfReader(String filename) throws IOException {
        descriptor = ParcelFileDescriptor.open(new File(filename), ParcelFileDescriptor.MODE_READ_ONLY);
        try {
            renderer = new PdfRenderer(descriptor);
        } catch (SecurityException e) {
            descriptor.close();
            throw new BadPasswordException(filename + " is protected by a password");
        } catch (IOException e) {
            descriptor.close();
            throw e;
        }
    }

    public int getNumberOfPages() {
        return renderer.getPageCount();
    }

    public void close() {
        renderer.close();
        try {
            descriptor.close();
        } catch (IOException ignored) {
        }
    }
}
