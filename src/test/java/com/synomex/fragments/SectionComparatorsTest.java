package com.synomex.fragments;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;

/**
 * The invite list's sections (InvitePeopleListFragment) come in name order: "#" for names that
 * start with no letter, then the letters, whatever their case.
 */
public class SectionComparatorsTest {

    @Test
    public void sectionsFollowNameOrder() {
        TreeMap<String, Integer> sections = new TreeMap<String, Integer>(SectionComparators.NAME_COMPARATOR);
        for (String key : new String[]{"b", "#", "A", "c", "a"}) {
            sections.put(key, 1);
        }
        assertEquals(Arrays.asList("#", "A", "a", "b", "c"), new ArrayList<String>(sections.keySet()));
    }
}
