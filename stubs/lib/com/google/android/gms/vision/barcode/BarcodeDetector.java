package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * Stand-in for the barcode detector of Play services vision 19.0.0, whose decoder is a native
 * module that Play services downloads onto a device (not on this host; the rest of the vision
 * library is the real one). It reads the frame's bitmap with ZXing and answers a QR code (or any
 * format ZXing reads) as the detector's Barcode: its text as raw and display value.
 */
public final class BarcodeDetector {

    private BarcodeDetector() {
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }

    public boolean isOperational() {
        return true;
    }

    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> found = new SparseArray<>();
        Bitmap bitmap = frame.getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        try {
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))));
            Barcode barcode = new Barcode();
            barcode.format = result.getBarcodeFormat() == com.google.zxing.BarcodeFormat.QR_CODE ? Barcode.QR_CODE : 0;
            barcode.rawValue = result.getText();
            barcode.displayValue = result.getText();
            barcode.valueFormat = Barcode.TEXT;
            found.put(0, barcode);
        } catch (NotFoundException e) {
            // No code in the picture: nothing detected.
        }
        return found;
    }

    public void release() {
    }
}
