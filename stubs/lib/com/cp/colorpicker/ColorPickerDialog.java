package com.cp.colorpicker;

import android.content.Context;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Stand-in for the colour picker the app names com.cp.colorpicker (no such library is served): a
 * thin wrapper over AmbilWarna's dialog (com.github.yukuku:ambilwarna), which picks a colour the
 * same way and reports it, or the cancel, to the listener.
 */
public class ColorPickerDialog {

    private final AmbilWarnaDialog dialog;

    public ColorPickerDialog(Context context, int initialColor, boolean supportsAlpha, final OnColorPickerListener listener) {
        dialog = new AmbilWarnaDialog(context, initialColor, supportsAlpha, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onCancel(AmbilWarnaDialog picker) {
                listener.onCancel(ColorPickerDialog.this);
            }

            @Override
            public void onOk(AmbilWarnaDialog picker, int color) {
                listener.onColorPicked(ColorPickerDialog.this, color);
            }
        });
    }

    public void show() {
        dialog.show();
    }

    public interface OnColorPickerListener {
        void onCancel(ColorPickerDialog dialog);

        void onColorPicked(ColorPickerDialog dialog, int color);
    }
}
