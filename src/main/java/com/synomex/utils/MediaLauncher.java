package com.synomex.utils;

import android.app.Activity;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.synomex.fragments.BaseSearchFragment;
import com.sandrios.sandriosCamera.internal.SandriosCamera;
import com.xinlan.imageeditlibrary.picchooser.SelectPictureActivity;

import java.util.ArrayList;

/**
 * Launches media capture (SandriosCamera)
 * and picture selection (SelectPictureActivity) from an Activity or Fragment.
 */
public class MediaLauncher {

    /**
     * Opens the picture chooser once the storage read permission is granted.
     *
     * @param activity    the launching activity
     * @param folderName  sub-folder to persist edited images
     * @param fileName    output file name
     * @param requestCode activity result code
     */
    public static void pickImage(Activity activity, String folderName, String fileName, int requestCode) {
        if (activity == null) return;
        // runOnUiThread lets callers on any thread start the permission request and the chooser.
        // On the UI thread it runs at once.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                new TedPermission(activity)
                        .setPermissionListener(new PermissionListener() {
                            @Override
                            public void onPermissionGranted() {
                                SelectPictureActivity.a(activity, 0, folderName, fileName, requestCode);
                            }

                            @Override
                            public void onPermissionDenied(ArrayList<String> arrayList) {

                            }
                        })
                        .setPermissions("android.permission.READ_EXTERNAL_STORAGE")
                        .check();
            }
        });
    }

    /**
     * Launches the SandriosCamera for capturing a photo from an Activity.
     */
    public static void launchSandriosCamera(Activity activity, boolean showPicker, String instructionText,
                                            boolean showCustomPreview, boolean showCaptionView, boolean showCrop,
                                            boolean hideRetakeButton, boolean isRectangle,
                                            String responseData) {
        // Unlike the fragment variant, cropping, caption view, retake button, shape and response
        // data all come from the caller.
        new SandriosCamera(activity, 368)
                .setShowPicker(showPicker)
                .setMediaAction(101)
                .enableImageCropping(showCrop)
                .shouldShowCustomPreview(showCustomPreview)
                .shouldShowCaptionView(showCaptionView)
                .setIntstructionText(instructionText)
                .setHideRetakeBtn(hideRetakeButton)
                .setIsRectangle(isRectangle)
                .setResponseData(responseData)
                .launchCamera();
    }

    /**
     * Opens the picture chooser from a Fragment once the storage read permission is granted.
     */
    public static void pickImageFromProvider(BaseSearchFragment fragment, String folderName, String fileName, int requestCode) {
        if (fragment == null) return;
        // getActivity() is read here, so the fragment must be attached when this is called.
        fragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new TedPermission(fragment.getActivity())
                        .setPermissionListener(new PermissionListener() {
                            @Override
                            public void onPermissionGranted() {
                                SelectPictureActivity.a(fragment, 0, folderName, fileName, requestCode);
                            }

                            @Override
                            public void onPermissionDenied(ArrayList<String> arrayList) {

                            }
                        })
                        .setPermissions("android.permission.READ_EXTERNAL_STORAGE")
                        .check();
            }
        });
    }

    /**
     * Launches the SandriosCamera from a Fragment.
     */
    public static void launchCameraFromProvider(BaseSearchFragment fragment, boolean showPicker, String instructionText,
                                                boolean showCustomPreview) {
        if (fragment == null) return;
        // Launches only while the fragment is attached. Cropping is always off, and the remaining
        // options keep the camera's defaults.
        if (fragment.getActivity() != null) {
            new SandriosCamera(fragment.getActivity(), 368)
                    .setShowPicker(showPicker)
                    .setMediaAction(101)
                    .enableImageCropping(false)
                    .shouldShowCustomPreview(showCustomPreview)
                    .setIntstructionText(instructionText)
                    .launchCamera(fragment);
        }
    }

    /**
     * Opens the picture editor screen.
     *
     * @param activity    the launching activity
     * @param folderName  sub-folder to persist edited images
     * @param fileName    output file name
     * @param requestCode activity result code
     */
    public static void openPictureEditor(Activity activity, String folderName, String fileName, int requestCode) {
        if (activity == null) return;
        // Unlike pickImage, this asks for no permission and runs on the calling thread.
        SelectPictureActivity.b(activity, 1, folderName, fileName, requestCode);
    }
}
