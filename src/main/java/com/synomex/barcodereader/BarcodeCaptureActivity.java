package com.synomex.barcodereader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.widget.Toast;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

/**
 * Reads a QR or bar code from a camera shot and returns it (request code 9001) as the "Barcode"
 * extra, with the page's request JSON ("requestJsonStr") that names its callback.
 */
public class BarcodeCaptureActivity extends Activity {

    public static final String AutoFocus = "AutoFocus";
    public static final String UseFlash = "UseFlash";
    public static final String BarcodeObject = "Barcode";

    private static final int RC_CAPTURE = 1;

    public static void start(Activity activity, boolean autoFocus, boolean useFlash, String requestJson) {
        Intent intent = new Intent(activity, BarcodeCaptureActivity.class);
        intent.putExtra(AutoFocus, autoFocus);
        intent.putExtra(UseFlash, useFlash);
        intent.putExtra("requestJsonStr", requestJson);
        activity.startActivityForResult(intent, 9001);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), RC_CAPTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap shot = resultCode == RESULT_OK && data != null && data.getExtras() != null
                ? (Bitmap) data.getExtras().get("data") : null;
        Barcode barcode = shot == null ? null : detect(shot);
        if (barcode == null) {
            if (shot != null) {
                Toast.makeText(this, "No barcode found.", Toast.LENGTH_SHORT).show();
            }
            setResult(RESULT_CANCELED);
        } else {
            Intent result = new Intent();
            result.putExtra("requestJsonStr", getIntent().getStringExtra("requestJsonStr"));
            result.putExtra(BarcodeObject, barcode);
            setResult(RESULT_OK, result);
        }
        finish();
    }

    private Barcode detect(Bitmap bitmap) {
        BarcodeDetector detector = new BarcodeDetector.Builder(this).build();
        try {
            if (!detector.isOperational()) {
                return null;
            }
            SparseArray<Barcode> barcodes = detector.detect(new Frame.Builder().setBitmap(bitmap).build());
            return barcodes.size() > 0 ? barcodes.valueAt(0) : null;
        } finally {
            detector.release();
        }
    }
}
