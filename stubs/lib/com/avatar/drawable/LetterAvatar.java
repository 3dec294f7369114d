package com.avatar.drawable;

import android.graphics.drawable.Drawable;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;

/**
 * Stand-in for the letter-avatar helper the app names com.avatar.drawable.LetterAvatar (not
 * served): the initials of a name, drawn round by TextDrawable on a colour taken from them.
 */
public class LetterAvatar {

    /**
     * The first letter of the first two words, upper case: "ada lovelace" gives "AL".
     */
    public static String forText(String name) {
        StringBuilder initials = new StringBuilder();
        if (name != null) {
            for (String word : name.trim().split("\\s+")) {
                if (!word.isEmpty() && initials.length() < 2) {
                    initials.append(Character.toUpperCase(word.charAt(0)));
                }
            }
        }
        return initials.toString();
    }

    public static Drawable toDrawable(String text) {
        return TextDrawable.builder().buildRound(text, ColorGenerator.MATERIAL.getColor(text));
    }
}
