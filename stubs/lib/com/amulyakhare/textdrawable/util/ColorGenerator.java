package com.amulyakhare.textdrawable.util;

import android.graphics.Color;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for TextDrawable's ColorGenerator (com.amulyakhare textdrawable is not served): gives
 * one colour of a fixed palette per key, the same colour for the same key every time.
 */
public class ColorGenerator {

    public static final ColorGenerator MATERIAL = new ColorGenerator(Arrays.asList(
            0xffe57373, 0xfff06292, 0xffba68c8, 0xff9575cd, 0xff7986cb, 0xff64b5f6, 0xff4fc3f7,
            0xff4dd0e1, 0xff4db6ac, 0xff81c784, 0xffaed581, 0xffff8a65, 0xffd4e157, 0xffffd54f,
            0xffffb74d, 0xffa1887f, 0xff90a4ae));

    private final List<Integer> colors;

    private ColorGenerator(List<Integer> colors) {
        this.colors = colors;
    }

    public int getColor(Object key) {
        return key == null ? Color.GRAY : colors.get(Math.abs(key.hashCode() % colors.size()));
    }
}
