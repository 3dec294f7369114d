package com.google.android.gms.vision.text;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

/**
 * Stand-in for the text recogniser of Play services vision 19.0.0, whose reader is a native module
 * that Play services downloads onto a device (not on this host, and no served Java package reads
 * printed text without native code; the rest of the vision library is the real one). It reads no
 * text: every frame gives no text blocks, as a picture without print does.
 */
public final class TextRecognizer {

    private TextRecognizer() {
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public TextRecognizer build() {
            return new TextRecognizer();
        }
    }

    public boolean isOperational() {
        return true;
    }

    public SparseArray<TextBlock> detect(Frame frame) {
        return new SparseArray<>();
    }

    public void release() {
    }
}
