package com.synomex.scanner;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.Text;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;

import org.json.JSONArray;

/**
 * Reads the text in a camera shot: init with the screen, set the listener, start. The listener gets
 * the whole text and its lines, top to bottom. A headless fragment takes the camera result (a
 * platform fragment: its result comes to it straight, not through the screen's onActivityResult).
 */
public class TextScanner {

    public interface ScanListener {
        void onScanned(String text, JSONArray scannedLines);
    }

    private static TextScanner instance;

    private final FragmentActivity activity;
    private ScanListener listener;

    private TextScanner(FragmentActivity activity) {
        this.activity = activity;
    }

    public static void init(FragmentActivity activity) {
        instance = new TextScanner(activity);
    }

    public static TextScanner setScanListener(ScanListener listener) {
        instance.listener = listener;
        return instance;
    }

    public void start() {
        activity.getFragmentManager().beginTransaction()
                .add(new CaptureFragment(), "TextScanner").commitAllowingStateLoss();
    }

    void onShot(Bitmap bitmap) {
        TextRecognizer recognizer = new TextRecognizer.Builder(activity).build();
        try {
            if (bitmap == null || !recognizer.isOperational()) {
                return;
            }
            SparseArray<TextBlock> blocks = recognizer.detect(new Frame.Builder().setBitmap(bitmap).build());
            StringBuilder text = new StringBuilder();
            JSONArray lines = new JSONArray();
            for (int i = 0; i < blocks.size(); i++) {
                for (Text line : blocks.valueAt(i).getComponents()) {
                    lines.put(line.getValue());
                    text.append(text.length() == 0 ? "" : "\n").append(line.getValue());
                }
            }
            listener.onScanned(text.toString(), lines);
        } finally {
            recognizer.release();
        }
    }

    /** Opens the camera and hands the shot back to the scanner, then removes itself. */
    public static class CaptureFragment extends Fragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState == null) {
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (resultCode == FragmentActivity.RESULT_OK && data != null && data.getExtras() != null && instance != null) {
                instance.onShot((Bitmap) data.getExtras().get("data"));
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
