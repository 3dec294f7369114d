/*
 * Keeps a static list of numeric codes that setLevel fills, and static checks that combine that
 * list with the current user's customer status. A check passes only when the user is not a
 * customer and the check's code is absent from the list. So level 100, which adds all three codes,
 * makes every check fail, and level 50 leaves only the third check passing. Every constructor call
 * replaces the shared list with an empty one.
 */
package com.synomex.model.integration;

import com.synomex.model.AuthenticatedUser;

import java.util.ArrayList;

public class FeatureGate {

    /**
     * Static, so shared by all instances; it is null until the first constructor or setLevel call,
     * and containsCode treats null like an empty list.
     */
    private static ArrayList<Integer> allowedCodes;

    public FeatureGate() {
        allowedCodes = new ArrayList<>();
    }

    public static boolean isCodeOneAllowed() {
        return !(isRestricted()) &&
                !containsCode(1001);
    }

    public static boolean isCodeTwoAllowed() {
        return !(isRestricted()) &&
                !containsCode(1002);
    }

    public static boolean containsCode(int code) {
        if (allowedCodes != null && !allowedCodes.isEmpty()) {
            return allowedCodes.contains(code);
        }
        return false;
    }

    public static boolean isCodeThreeAllowed() {
        return !(isRestricted()) &&
                !containsCode(1003);
    }

    private void addBasicCodes() {
        allowedCodes.add(1001);
        allowedCodes.add(1002);
    }

    private void addAllCodes() {
        allowedCodes.add(1001);
        allowedCodes.add(1002);
        allowedCodes.add(1003);
    }

    private static boolean isRestricted() {
        return AuthenticatedUser.getInstance().isCustomer();
    }

    public void setLevel(int level) {
        if (allowedCodes == null) {
            allowedCodes = new ArrayList<>();
        }
        allowedCodes.clear();
        // Levels 1, 20 and any unlisted value leave the list empty. Level 50 adds 1001 and 1002,
        // then falls through to the same return.
        switch (level) {
            case 100:
                addAllCodes();
                break;
            case 50:
                addBasicCodes();
            case 1:
            case 20:
            default:
                return;
        }
    }
}
