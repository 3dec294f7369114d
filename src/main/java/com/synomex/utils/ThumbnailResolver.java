/*
 * Chooses a placeholder thumbnail drawable from a file path's extension;
 * AttachmentFile.createThumbnailBase64 starts from it before a real preview replaces it.
 */
package com.synomex.utils;

import android.text.TextUtils;

import com.alphabiov3.R;

public class ThumbnailResolver {

    public static int getThumbnailResource(String filePath) {

        if (TextUtils.isEmpty(filePath)) {
            return R.drawable.default_thumb;
        }

        // The comparisons expect the extension with its leading dot and ignore case. If
        // getExtension returns ".PDF" for report.PDF, pdf_thumb is chosen; a null extension gives
        // default_thumb.
        String ext = FileUtils.getExtension(filePath);

        if (ext == null) {
            return R.drawable.default_thumb;
        } else if (ext.equalsIgnoreCase(".txt")) {
            return R.drawable.text_thumb;
        } else if (ext.equalsIgnoreCase(".csv")) {
            return R.drawable.csv_thumb;
        } else if (ext.equalsIgnoreCase(".ppt")) {
            return R.drawable.ppt_thumb;
        } else if (ext.equalsIgnoreCase(".pptx")) {
            return R.drawable.pptx_thumb;
        } else if (ext.equalsIgnoreCase(".pdf")) {
            return R.drawable.pdf_thumb;
        } else if (ext.equalsIgnoreCase(".xls")) {
            return R.drawable.sheet_thumb;
        } else if (ext.equalsIgnoreCase(".xlsx")) {
            return R.drawable.sheet_x_thumb;
        } else if (ext.equalsIgnoreCase(".doc")) {
            return R.drawable.doc_thumb;
        } else if (ext.equalsIgnoreCase(".docx")) {
            return R.drawable.doc_x_thumb;
        } else if (ext.equalsIgnoreCase(".apk")) {
            return R.drawable.apk_thumb;

        } else if (ext.equalsIgnoreCase(".mp3") || ext.equalsIgnoreCase(".wav") || ext.equalsIgnoreCase(".aac") || ext.equalsIgnoreCase(".mid") || ext.equalsIgnoreCase(".mpeg") || ext.equalsIgnoreCase(".m4a")
                || ext.equalsIgnoreCase(".opus")) {

            // All seven audio extensions share one drawable, and .mpeg falls here as well rather
            // than under video.
            return R.drawable.ic_audio_thumb;

        } else if (ext.equalsIgnoreCase(".zip") || ext.equalsIgnoreCase(".rar")) {
            return R.drawable.zip_thumb;
        } else if (ext.equalsIgnoreCase(".html") || ext.equalsIgnoreCase(".htm")) {
            return R.drawable.html_thumb;
        }

        // Any extension not listed above, including image and video types, gets default_thumb.
        return R.drawable.default_thumb;

    }
}
