package com.synomex.imagecrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The crop screen CameraManager starts: Save writes the square crop, scaled to outputX x outputY,
 * to the cropped-image-path and returns it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageTest {

    @Test
    public void saveWritesTheScaledCrop() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File source = new File(dir, "picked.png");
        Bitmap picked = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(source);
        picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        File cropped = new File(dir, "crop/me.jpg");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImage.class);
        intent.putExtra("image-path", source.getAbsolutePath());
        intent.putExtra("cropped-image-path", cropped.getAbsolutePath());
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        ActivityController<CropImage> controller = Robolectric.buildActivity(CropImage.class, intent).setup();
        CropImage activity = controller.get();

        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        ViewGroup buttons = (ViewGroup) ((ViewGroup) root.getChildAt(0)).getChildAt(1);
        buttons.getChildAt(1).performClick();
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(cropped.getAbsolutePath(), result.getStringExtra("cropped-image-path"));
        assertEquals(Uri.fromFile(cropped), result.getParcelableExtra("return-data"));
        Bitmap written = BitmapFactory.decodeFile(cropped.getAbsolutePath());
        assertEquals(200, written.getWidth());
        assertEquals(200, written.getHeight());
    }
}
