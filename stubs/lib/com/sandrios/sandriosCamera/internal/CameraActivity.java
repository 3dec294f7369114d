package com.sandrios.sandriosCamera.internal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import com.sandrios.sandriosCamera.internal.ui.preview.PreviewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the SandriosCamera fork's camera screen (the device camera is not rebuilt): has the
 * device's camera app write a photo or video into a file (offering the gallery too when the picker
 * is on) and returns the file's path in the camera's result extras, with "isFromGallery" for a
 * picked file. With the custom preview on, a capture is shown in PreviewActivity first; cancelling
 * there retakes it unless the retake button is hidden. The crop options travel with the request but
 * are not acted on: image editing is not rebuilt.
 */
public class CameraActivity extends Activity {

    static final String SHOW_PICKER = "showPicker";
    static final String MEDIA_ACTION = "mediaAction";
    static final String ENABLE_CROPPING = "enableCropping";
    static final String SHOW_PREVIEW = "showCustomPreview";
    static final String SHOW_CAPTION = "showCaptionView";
    static final String INSTRUCTION_TEXT = "instructionText";
    static final String HIDE_RETAKE = "hideRetake";
    static final String IS_RECTANGLE = "isRectangle";
    static final String RESPONSE_DATA = "responseData";

    private static final int CAPTURE = 1;
    private static final int PREVIEW = 2;

    private File output;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            output = (File) savedInstanceState.getSerializable("output");
            return;
        }
        String instruction = getIntent().getStringExtra(INSTRUCTION_TEXT);
        if (!TextUtils.isEmpty(instruction)) {
            Toast.makeText(this, instruction, Toast.LENGTH_LONG).show();
        }
        capture();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("output", output);
    }

    private boolean isVideo() {
        return getIntent().getIntExtra(MEDIA_ACTION, 0) == SandriosCamera.MEDIA_ACTION_VIDEO;
    }

    private void capture() {
        File folder = getExternalFilesDir(Environment.DIRECTORY_DCIM);
        folder = folder != null ? folder : getFilesDir();
        folder.mkdirs();
        output = new File(folder, (isVideo() ? "VID_" : "IMG_") + System.currentTimeMillis() + (isVideo() ? ".mp4" : ".jpg"));
        // The app's FileProvider (authority <package>.provider) hands the file to the camera app.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", output);
        Intent request = new Intent(isVideo() ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (getIntent().getBooleanExtra(SHOW_PICKER, false)) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType(isVideo() ? "video/*" : "image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE);
            request = Intent.createChooser(pick, null).putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{request});
        }
        startActivityForResult(request, CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PREVIEW) {
            if (resultCode == RESULT_OK && PreviewActivity.isResultCancel(data) && !getIntent().getBooleanExtra(HIDE_RETAKE, false)) {
                capture();
                return;
            }
            finishWith(resultCode, data != null ? data : new Intent());
            return;
        }
        Uri picked = data != null ? data.getData() : null;
        boolean fromGallery = output.length() == 0 && picked != null;
        if (resultCode != RESULT_OK || (output.length() == 0 && !fromGallery)) {
            finishWith(RESULT_CANCELED, new Intent());
            return;
        }
        if (fromGallery) {
            try (InputStream in = getContentResolver().openInputStream(picked);
                 OutputStream out = new FileOutputStream(output)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                finishWith(RESULT_CANCELED, new Intent());
                return;
            }
        } else if (getIntent().getBooleanExtra(SHOW_PREVIEW, false)) {
            startActivityForResult(PreviewActivity.newIntent(this, getIntent().getIntExtra(MEDIA_ACTION, 0), output.getPath(),
                    getIntent().getBooleanExtra(ENABLE_CROPPING, false), getIntent().getBooleanExtra(SHOW_CAPTION, false),
                    null, true, false), PREVIEW);
            return;
        }
        finishWith(RESULT_OK, new Intent().putExtra(PreviewActivity.FILE_PATH, output.getPath())
                .putExtra("isFromGallery", fromGallery));
    }

    /** Returns the result with the caller's response data. */
    private void finishWith(int resultCode, Intent result) {
        setResult(resultCode, result.putExtra(RESPONSE_DATA, getIntent().getStringExtra(RESPONSE_DATA)));
        finish();
    }
}
