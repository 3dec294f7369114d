package com.sandrios.sandriosCamera.internal;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

/**
 * Stand-in for the launcher of the app's SandriosCamera fork (com.sandrios.sandriosCamera, not
 * served): collects the camera options and starts CameraActivity for a result, which takes the
 * photo or video with the device's camera app (or picks one from the gallery).
 */
public class SandriosCamera {

    /** Media action for a video; the callers pass 101, a photo. */
    public static final int MEDIA_ACTION_VIDEO = 100;

    private final Activity activity;
    private final int requestCode;
    private final Intent intent;

    public SandriosCamera(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.intent = new Intent(activity, CameraActivity.class);
    }

    public SandriosCamera setShowPicker(boolean showPicker) {
        intent.putExtra(CameraActivity.SHOW_PICKER, showPicker);
        return this;
    }

    public SandriosCamera setMediaAction(int mediaAction) {
        intent.putExtra(CameraActivity.MEDIA_ACTION, mediaAction);
        return this;
    }

    public SandriosCamera enableImageCropping(boolean enableCropping) {
        intent.putExtra(CameraActivity.ENABLE_CROPPING, enableCropping);
        return this;
    }

    public SandriosCamera shouldShowCustomPreview(boolean showCustomPreview) {
        intent.putExtra(CameraActivity.SHOW_PREVIEW, showCustomPreview);
        return this;
    }

    public SandriosCamera shouldShowCaptionView(boolean showCaptionView) {
        intent.putExtra(CameraActivity.SHOW_CAPTION, showCaptionView);
        return this;
    }

    public SandriosCamera setIntstructionText(String instructionText) {
        intent.putExtra(CameraActivity.INSTRUCTION_TEXT, instructionText);
        return this;
    }

    public SandriosCamera setHideRetakeBtn(boolean hideRetake) {
        intent.putExtra(CameraActivity.HIDE_RETAKE, hideRetake);
        return this;
    }

    public SandriosCamera setIsRectangle(boolean isRectangle) {
        intent.putExtra(CameraActivity.IS_RECTANGLE, isRectangle);
        return this;
    }

    public SandriosCamera setResponseData(String responseData) {
        intent.putExtra(CameraActivity.RESPONSE_DATA, responseData);
        return this;
    }

    public void launchCamera() {
        activity.startActivityForResult(intent, requestCode);
    }

    public void launchCamera(Fragment fragment) {
        fragment.startActivityForResult(intent, requestCode);
    }
}
