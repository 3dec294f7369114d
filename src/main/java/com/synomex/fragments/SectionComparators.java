package com.synomex.fragments;

import java.util.Comparator;

/**
 * Orders the section keys of sectioned lists. NAME_COMPARATOR compares section names without
 * regard to case, so "a" and "A" fall together, and "#" (names that start with no letter) comes
 * before the letters.
 */
public class SectionComparators {

    public static final Comparator<String> NAME_COMPARATOR = new Comparator<String>() {
        @Override
        public int compare(String lhs, String rhs) {
            int result = String.CASE_INSENSITIVE_ORDER.compare(lhs, rhs);
            return result != 0 ? result : lhs.compareTo(rhs);
        }
    };

    private SectionComparators() {
    }
}
