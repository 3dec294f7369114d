package com.synomex.utils;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The app's three text weights, from the system's sans-serif family.
 */
public class FontUtils {

    private static Typeface regular;
    private static Typeface medium;
    private static Typeface bold;

    private FontUtils() {
    }

    public static Typeface getRegularTypeface(Context context) {
        if (regular == null) {
            regular = Typeface.create("sans-serif", Typeface.NORMAL);
        }
        return regular;
    }

    public static Typeface getMediumTypeface(Context context) {
        if (medium == null) {
            medium = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        }
        return medium;
    }

    public static Typeface getBoldTypeface(Context context) {
        if (bold == null) {
            bold = Typeface.create("sans-serif", Typeface.BOLD);
        }
        return bold;
    }
}
