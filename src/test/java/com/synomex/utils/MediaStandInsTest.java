package com.synomex.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sandrios.sandriosCamera.internal.CameraActivity;
import com.sandrios.sandriosCamera.internal.SandriosCamera;
import com.sandrios.sandriosCamera.internal.ui.preview.PreviewActivity;
import com.xinlan.imageeditlibrary.picchooser.SelectPictureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stand-ins MediaLauncher starts: the picture chooser copies the picked image to the caller's
 * folder and name, the camera returns the photo the camera app wrote, and the preview returns the
 * confirmed file with its caption, each in the extras the app reads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MediaStandInsTest {

    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void pickerCopiesThePickedImage() throws Exception {
        SelectPictureActivity.a(host, 0, "Pictures of the page", "page.png", 7002);
        SelectPictureActivity picker = Robolectric.buildActivity(SelectPictureActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        Intent pick = shadowOf(picker).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        byte[] image = {1, 2, 3, 4};
        Uri picked = Uri.parse("content://com.example.gallery/images/7");
        shadowOf(picker.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(image));
        shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        String path = shadowOf(picker).getResultIntent().getStringExtra("imgPath");
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertTrue(path.endsWith("Pictures of the page" + File.separator + "page.png"));
        assertArrayEquals(image, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void cameraReturnsTheCapturedPhoto() throws Exception {
        new SandriosCamera(host, 368).setShowPicker(false).setMediaAction(101).launchCamera();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        Intent capture = shadowOf(camera).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());

        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(camera.getExternalFilesDir(Environment.DIRECTORY_DCIM), output.getLastPathSegment());
        Files.write(photo.toPath(), new byte[]{9, 8, 7});
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);

        Intent result = shadowOf(camera).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertEquals(photo.getPath(), result.getStringExtra("com.sandrios.sandriosCamera.camera_video_file_path"));
        assertFalse(result.getBooleanExtra("isFromGallery", true));
    }

    @Test
    public void previewConfirmsTheFileWithItsCaption() {
        Intent intent = PreviewActivity.newIntent(host, 101, "/sdcard/page.png", false, true, "first", true, true);
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) root.getChildAt(1)).setText("the caption");
        ((ViewGroup) root.getChildAt(2)).getChildAt(1).performClick();

        Intent result = shadowOf(preview).getResultIntent();
        assertTrue(preview.isFinishing());
        assertTrue(PreviewActivity.isResultConfirm(result));
        assertFalse(PreviewActivity.isResultCancel(result));
        assertEquals("/sdcard/page.png", PreviewActivity.getMediaFilePatch(result));
        assertEquals("the caption", result.getStringExtra("com.sandrios.sandriosCamera.CAPTION"));
    }
}
