package com.synomex;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.synomex.maps.DevicePlayServices;
import com.synomex.testing.AppTest;
import com.synomex.testing.SignIn;
import com.synomex.testing.WebPage;
import com.synomex.utils.AppUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a web app's page asks of the app for pictures and video: a photo marked with a rectangle,
 * saved and uploaded; a video of the device uploaded to the video host.
 */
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

    /** The device's videos as its media provider lists them: video N is the file clip-N.mp4. */
    public static class DeviceVideos extends ContentProvider {

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            cursor.addRow(new Object[]{new File(getContext().getFilesDir(), "clip-" + uri.getLastPathSegment() + ".mp4").getPath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "video/mp4";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Alice's page asks for a video upload on a device with a Google account and a gallery; she
     * chooses her account and picks the video at the given address.
     */
    private static WebPage pickAVideoForAlicesPage(String picked) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SignIn.as(SignIn.ALICE);
        WebPage page = WebPage.open();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(AccountManager.get(app)).addAccount(new Account(SignIn.ALICE, "com.google"));
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "com.example.gallery.Pick";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK).setType("video/*"), gallery);

        page.call("LoadNativeFileUpload", new JSONObject().put("isYoutubeUpload", true).put("nextButtonCallback", "onVideo"));
        ShadowActivity.IntentForResult chooser = page.started("com.google.android.gms.common.account.CHOOSE_ACCOUNT");
        shadowOf(page.web).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, SignIn.ALICE));
        ShadowActivity.IntentForResult pick = page.started(Intent.ACTION_PICK);
        shadowOf(page.web).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(picked)));
        return page;
    }

    @Test
    @Config(shadows = DevicePlayServices.class, instrumentedPackages = "com.google.android.gms.common.GoogleApiAvailability")
    public void aVideoPickedOnTheDeviceIsUploadedToTheVideoHost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A video on the device.
        byte[] clip = new byte[20000];
        new Random(7).nextBytes(clip);
        Files.write(new File(app.getFilesDir(), "clip-7.mp4").toPath(), clip);
        Robolectric.buildContentProvider(DeviceVideos.class).create("media");

        WebPage page = pickAVideoForAlicesPage("content://media/external/video/media/7");
        waitUntil("the video uploaded", () -> String.valueOf(shadowOf(page.view).getLastEvaluatedJavascript()).startsWith("javascript:onVideo("));
        assertArrayEquals(clip, backend.store().fileBytes(page.got("onVideo").getString("videoId")));
    }

    @Test
    @Config(shadows = DevicePlayServices.class, instrumentedPackages = "com.google.android.gms.common.GoogleApiAvailability")
    public void aVideoPickedWithoutAFilePathEndsItsUpload() throws Exception {
        // No provider on the device lists this video with a file path.
        pickAVideoForAlicesPage("content://com.example.documents/document/7");
        waitUntil("the upload's progress to close", () -> !ShadowDialog.getLatestDialog().isShowing());
    }
}
