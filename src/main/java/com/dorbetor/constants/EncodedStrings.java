/*
 * Holds two fixed encoded string values in private static fields and hands each back unchanged
 * through its own static getter; no decoding happens here.
 */
package com.dorbetor.constants;

public class EncodedStrings {
    private static String primaryValue = "aHR0cHM6Ly91YXQtbW9iaWxlLXBheW1lbnQuaXBheTg4LmNvbTo4MjQzL1BheW1lbnRHYXRld2F5L2lwYXlfbW9iaWxlX2luLmpzcA==";
    private static String secondaryValue = "aHR0cHM6Ly91YXQtbW9iaWxlLXBheW1lbnQuaXBheTg4LmNvbTo4MjQzL1BheW1lbnRHYXRld2F5L2lwYXlfYmFja2VuZF9wb3N0LmpzcA==";

    public static String getEncodedPrimary() {
        return primaryValue;
    }

    public static String getEncodedSecondary() {
        return secondaryValue;
    }
}
