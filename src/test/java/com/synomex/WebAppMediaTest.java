package com.synomex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.synomex.testing.AppTest;
import com.synomex.testing.SignIn;
import com.synomex.testing.WebPage;
import com.synomex.utils.AppUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What a web app's page asks of the app for pictures: a photo marked with a rectangle, saved and uploaded. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebAppMediaTest extends AppTest {

    private static void touch(View on, int action, float x, float y) {
        on.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private static boolean hasRed(Bitmap image) {
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                if (image.getPixel(x, y) == Color.RED) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aPhotoMarkedWithARectangleIsSavedAndUploaded() throws Exception {
        SignIn.as(SignIn.ALICE);
        WebPage page = WebPage.open();
        // A site photo the page had the app keep.
        Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(new File(AppUtils.getAppDirectory(), "site.png"))) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        page.call("downloadPhoto", new JSONObject().put("fileName", "site.png").put("annotationLabel", "Site")
                .put("annotationInfo", "#ff0000").put("callback", "onMarked")
                .put("uploadKey", backend.url() + "/upload").put("uploadCallback", "Marked site")
                // The page asks to hear of the upload (the app reads skipCamera as that).
                .put("skipCamera", true).put("nextButtonCallback", "onUploaded"));
        ShadowActivity.IntentForResult started = page.started(IPRectangleAnnotationActivity.class.getName());
        assertEquals(9008, started.requestCode);

        Activity editor = Robolectric.buildActivity(IPRectangleAnnotationActivity.class, started.intent).setup().visible().get();
        View image = ((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0);
        touch(image, MotionEvent.ACTION_DOWN, image.getWidth() * 0.3f, image.getHeight() * 0.45f);
        touch(image, MotionEvent.ACTION_MOVE, image.getWidth() * 0.6f, image.getHeight() * 0.5f);
        touch(image, MotionEvent.ACTION_UP, image.getWidth() * 0.7f, image.getHeight() * 0.55f);
        shadowOf(editor).clickMenuItem(2);
        assertTrue(hasRed(BitmapFactory.decodeFile(shadowOf(editor).getResultIntent().getStringExtra("save_file_path"))));

        shadowOf(page.web).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        page.got("onMarked");
        waitUntil("the marked photo uploaded", () -> shadowOf(page.view).getLastEvaluatedJavascript().startsWith("javascript:onUploaded("));
        byte[] uploaded = backend.store().fileBytes(page.got("onUploaded").getString("mediaID"));
        assertTrue(hasRed(BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length)));
    }
}
