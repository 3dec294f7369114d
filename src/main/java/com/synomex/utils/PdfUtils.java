package com.synomex.utils;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Base64;

import com.itextpdf.text.exceptions.BadPasswordException;
import com.itextpdf.text.pdf.PdfReader;
import com.synomex.App;
import com.synomex.model.ChatMessage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PdfUtils {

    /**
     * Only files whose extension is "pdf" in any letter case are handled. Any exception is logged
     * and the message is returned as it stands, possibly with only the page count set.
     */
    public static ChatMessage attachPdfThumbnail(ChatMessage message, String filepath) {
        try {
            final String extension = FileUtils.getExtension(filepath);
            if (extension.toLowerCase().equalsIgnoreCase("pdf".toLowerCase())) {
                PdfUtils.PdfThumbnail thumbnail = PdfUtils.renderPdfPage(filepath);
                if (thumbnail != null) {
                    // Despite its name, getPageIndex holds the page count, or -1 when iText could
                    // not open the file.
                    message.getAttachment().setNumOfPdfPages(thumbnail.getPageIndex());
                    if (thumbnail.getBitmap() != null) {
                        final String thumbnail64 = Base64.encodeToString(
                                AppUtils.bitmapToBytes(thumbnail.getBitmap()), Base64.DEFAULT
                        );
                        message.getAttachment().setThumbnail(thumbnail64);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return message;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public synchronized static PdfThumbnail renderPdfPage(String filename) {
        if (TextUtils.isEmpty(filename)) {
            return null;
        }
        PdfThumbnail thumbnail = new PdfThumbnail();
        PdfReader reader = null;
        PdfRenderer renderer = null;
        PdfRenderer.Page page = null;
        try {
            File file = new File(filename);
            // The iText reader acts only as a gate: files it cannot open never reach PdfRenderer.
            reader = openPdfReader(filename);
            if (reader == null) {
                return thumbnail;
            }
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file,
                    ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
            if (renderer != null && renderer.getPageCount() > 0) {
                thumbnail.setPageIndex(renderer.getPageCount());
                // open initial page
                if (reader != null) {
                    // The gate is passed, so the reader is closed before the page is rendered.
                    try { reader.close(); }
                    catch (Exception ex) { ex.printStackTrace(); }
                }
                page = renderer.openPage(0);
                Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                // A new ARGB_8888 bitmap starts transparent, and render draws only page content,
                // so the white fill gives the thumbnail an opaque background.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // Keeps the full width and the top part of the page: half the page height, passed
                // through convertDpToPx. If that height exceeds the bitmap's height, createBitmap
                // throws, and the catch below leaves the thumbnail without a bitmap.
                thumbnail.setBitmap(bitmap != null ? Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(),
                        (int) AppUtils.dpToPx(bitmap.getHeight() / 2,
                                App.getInstance().getApplicationContext())) : bitmap);
            }
            else {
                return null;
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (SecurityException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                // The page must be closed before the renderer, because PdfRenderer refuses to
                // close while a page is open.
                if (page != null) { page.close(); }
                if (renderer != null) { renderer.close(); }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return thumbnail;
    }

    /**
     * Returns null for an empty name or any failure. Only BadPasswordException is silent. The
     * caller owns and must close a returned reader.
     */
    public static PdfReader openPdfReader(String filename) {
        try {
            if (TextUtils.isEmpty(filename)) {
                return null;
            }
            return new PdfReader(filename);
        } catch (SecurityException ex) {
            ex.printStackTrace();
        } catch (BadPasswordException ex) {
            // password-protected files are skipped without logging
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static class PdfThumbnail {

        private int pageIndex = -1;
        private Bitmap bitmap = null;

        public PdfThumbnail() {
        }

        public int getPageIndex() {
            return pageIndex;
        }

        public void setPageIndex(int pageIndex) {
            this.pageIndex = pageIndex;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return this.bitmap;
        }
    }

}
