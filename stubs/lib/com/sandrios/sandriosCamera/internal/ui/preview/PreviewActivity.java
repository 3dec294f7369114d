package com.sandrios.sandriosCamera.internal.ui.preview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sandrios.sandriosCamera.internal.SandriosCamera;

import java.io.File;

/**
 * Stand-in for the SandriosCamera fork's preview screen: shows the photo (or a video's thumbnail)
 * with an optional caption field and confirm/cancel buttons, built in code, and returns the file's
 * path and caption in the camera's result extras, marked confirmed or cancelled. Both buttons
 * answer RESULT_OK; the back key answers RESULT_CANCELED. The crop, gallery, output-format and
 * controls arguments are taken as the fork takes them and not acted on: image editing is not rebuilt.
 */
public class PreviewActivity extends Activity {

    public static final String FILE_PATH = "com.sandrios.sandriosCamera.camera_video_file_path";
    public static final String CAPTION = "com.sandrios.sandriosCamera.CAPTION";
    private static final String RESPONSE = "com.sandrios.sandriosCamera.response_code";
    private static final String MEDIA_ACTION = "mediaAction";
    private static final String SHOW_CAPTION = "showCaption";
    private static final int ACTION_CONFIRM = 900;
    private static final int ACTION_CANCEL = 901;

    private EditText captionView;

    public static Intent newIntent(Context context, int mediaAction, String filePath, int cropWidth, int cropHeight,
                                   int cropMode, boolean showCaption, boolean isFromGallery) {
        return new Intent(context, PreviewActivity.class).putExtra(MEDIA_ACTION, mediaAction)
                .putExtra(FILE_PATH, filePath).putExtra(SHOW_CAPTION, showCaption);
    }

    public static Intent newIntent(Context context, int mediaAction, String filePath, int cropWidth, int cropHeight,
                                   int cropMode, boolean showCaption, boolean isFromGallery, boolean cropEnabled,
                                   String outputFormat) {
        return newIntent(context, mediaAction, filePath, cropWidth, cropHeight, cropMode, showCaption, isFromGallery);
    }

    public static Intent newIntent(Context context, int mediaAction, String filePath, boolean canCrop,
                                   boolean showCaption, String caption, boolean showControls, boolean isFromGallery) {
        return newIntent(context, mediaAction, filePath, 0, 0, 0, showCaption, isFromGallery)
                .putExtra(CAPTION, caption);
    }

    public static boolean isResultConfirm(Intent data) {
        return data.getIntExtra(RESPONSE, 0) == ACTION_CONFIRM;
    }

    public static boolean isResultCancel(Intent data) {
        return data.getIntExtra(RESPONSE, 0) == ACTION_CANCEL;
    }

    public static String getMediaFilePatch(Intent data) {
        return data.getStringExtra(FILE_PATH);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String filePath = getIntent().getStringExtra(FILE_PATH);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        ImageView preview = new ImageView(this);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (getIntent().getIntExtra(MEDIA_ACTION, 0) == SandriosCamera.MEDIA_ACTION_VIDEO) {
            preview.setImageBitmap(ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND));
        } else {
            preview.setImageURI(Uri.fromFile(new File(filePath)));
        }
        root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        if (getIntent().getBooleanExtra(SHOW_CAPTION, false)) {
            captionView = new EditText(this);
            captionView.setText(getIntent().getStringExtra(CAPTION));
            root.addView(captionView);
        }

        LinearLayout buttons = new LinearLayout(this);
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> finishWith(ACTION_CANCEL));
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button confirm = new Button(this);
        confirm.setText(android.R.string.ok);
        confirm.setOnClickListener(v -> finishWith(ACTION_CONFIRM));
        buttons.addView(confirm, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);
        setContentView(root);
    }

    private void finishWith(int action) {
        Intent result = new Intent().putExtra(RESPONSE, action);
        if (action == ACTION_CONFIRM) {
            result.putExtra(FILE_PATH, getIntent().getStringExtra(FILE_PATH))
                    .putExtra(CAPTION, captionView != null ? captionView.getText().toString() : getIntent().getStringExtra(CAPTION));
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
