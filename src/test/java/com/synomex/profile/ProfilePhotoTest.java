package com.synomex.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alphabiov3.R;
import com.synomex.UserProfileActivity;
import com.synomex.imagecrop.CropImage;
import com.synomex.testing.AppTest;
import com.synomex.testing.SignIn;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My profile photo: picked from the gallery, cropped, uploaded to the files host and shown. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfilePhotoTest extends AppTest {

    @Test
    public void aNewPhotoUploadsAndShows() throws Exception {
        SignIn.as(SignIn.ALICE);
        JSONObject alice = backend.store().userByEmail(SignIn.ALICE);
        UserProfileActivity activity = Robolectric.buildActivity(UserProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class)).setup().get();
        ShadowActivity screen = shadowOf(activity);

        // The user lets the app read the gallery, which answers with a picture.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        activity.findViewById(R.id.user_profile_imageview).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        chooser.getListView().performItemClick(null, 1, 1);
        Intent pick = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.png");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        screen.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        // The crop screen the profile starts saves the square crop.
        Intent crop = screen.getNextStartedActivity();
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
        ViewGroup root = (ViewGroup) cropper.findViewById(android.R.id.content);
        ((ViewGroup) ((ViewGroup) root.getChildAt(0)).getChildAt(1)).getChildAt(1).performClick();
        waitUntil("the crop", cropper::isFinishing);
        screen.receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());

        waitUntil("the photo at the stand-in", () -> !alice.optString("photoID").isEmpty());
        assertTrue(backend.store().fileBytes(alice.getString("photoID")).length > 0);
        ImageView photo = (ImageView) activity.findViewById(R.id.user_profile_imageview);
        waitUntil("the photo shown", () -> photo.getAlpha() == 1f && photo.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 60);
    }
}
