package com.xinlan.imageeditlibrary.picchooser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the xinlan image editor library's picture chooser (not served): picks an image
 * through the system's ACTION_GET_CONTENT, copies it into the folder and under the file name the
 * caller gives (app storage, a time-stamped name when none is given) and returns its path as
 * "imgPath". The editor variant (b) hands the picked image back as "save_file_path" too: image
 * editing is not rebuilt. The callers' mode argument selects nothing here.
 */
public class SelectPictureActivity extends Activity {

    private static final int PICK = 1;

    public static void a(Activity activity, int mode, String folderName, String fileName, int requestCode) {
        activity.startActivityForResult(intent(activity, folderName, fileName, false), requestCode);
    }

    public static void a(Fragment fragment, int mode, String folderName, String fileName, int requestCode) {
        fragment.startActivityForResult(intent(fragment.getActivity(), folderName, fileName, false), requestCode);
    }

    public static void b(Activity activity, int mode, String folderName, String fileName, int requestCode) {
        activity.startActivityForResult(intent(activity, folderName, fileName, true), requestCode);
    }

    private static Intent intent(Context context, String folderName, String fileName, boolean edit) {
        return new Intent(context, SelectPictureActivity.class).putExtra("folderName", folderName)
                .putExtra("fileName", fileName).putExtra("edit", edit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE), PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri picked = data != null ? data.getData() : null;
        if (resultCode != RESULT_OK || picked == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        File folder = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        folder = folder != null ? folder : getFilesDir();
        String folderName = getIntent().getStringExtra("folderName");
        folder = folderName != null ? new File(folder, folderName) : folder;
        folder.mkdirs();
        String fileName = getIntent().getStringExtra("fileName");
        fileName = fileName != null ? fileName : "IMG_" + System.currentTimeMillis();
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(picked));
        File file = new File(folder, fileName.contains(".") || extension == null ? fileName : fileName + "." + extension);
        try (InputStream in = getContentResolver().openInputStream(picked);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent result = new Intent().putExtra("imgPath", file.getPath());
        if (getIntent().getBooleanExtra("edit", false)) {
            result.putExtra("save_file_path", file.getPath());
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
