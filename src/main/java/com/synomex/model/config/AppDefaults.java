/*
 * Process-wide static defaults, plus helpers that read a stored list of user ids from
 * PreferenceStore. The fields are plain mutable statics shared by every caller, with no
 * synchronization. hasStoredUserIds reads the "isFromUserIds" flag. The two getters parse the
 * "jsonArrUserId" JSON array string and format it through AppUtils, and differ only in which
 * AppUtils formatter they call.
 */
package com.synomex.model.config;

import android.text.TextUtils;

import com.synomex.App;
import com.synomex.config.Constants;
import com.synomex.prefs.PreferenceStore;
import com.synomex.utils.AppUtils;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.json.JSONArray;

public class AppDefaults {
    public static int maxRetries = 4;
    public static String notificationUrl = Constants.host("https://notify.example/app/saveAjaxnotificationdetailnotificationsweb");
    public static boolean enabled = true;
    /**
     * The chat screen the web page asked for last (WebAppActivity.openChatTab), whether it shows
     * the files tab, and the tag it filters by.
     */
    public static int chatTabType;
    public static boolean showFilesTab;
    public static String tagId = "";

    /**
     * Decided once, when the class loads: empty unless AppUtils reports a branded build.
     */
    public static String defaultUserId = AppUtils.isBrandedBuild() ? "5a738b6bb57822d36932d4d6" : "";
    /**
     * LinkedHashSet keeps these ids in the order listed and drops any duplicate added later.
     */
    public static LinkedHashSet<String> presetUserIds = new LinkedHashSet<>(Arrays.asList(
            "5aa410fb9048cb284853327f",
            "5aa4111c9048cb2848533282",
            "5aa9605fc3cecd6d6891ea68",
            "5aa15c5f7e9139077b200368"
    ));

    public static boolean hasStoredUserIds() {
        PreferenceStore store = new PreferenceStore(
                App.getInstance().getApplicationContext());
        return store.getBoolean("isFromUserIds");
    }

    /**
     * Returns "" when nothing is stored under the key or the stored text fails to parse as a JSON
     * array. The exception is printed, not thrown.
     */
    public static String getStoredUserIds() {
        PreferenceStore store = new PreferenceStore(
                App.getInstance().getApplicationContext());

        String jsonArr = store.getString("jsonArrUserId");

        try {
            if( !TextUtils.isEmpty(jsonArr))
                return AppUtils.formatUserIds(new JSONArray(jsonArr));
        } catch(Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Same lookup and fallback to "" as getStoredUserIds; only the formatter differs.
     */
    public static String getStoredUserIdsDedup() {
        PreferenceStore store = new PreferenceStore(
                App.getInstance().getApplicationContext());

        String jsonArr = store.getString("jsonArrUserId");

        try {
            if( !TextUtils.isEmpty(jsonArr))
                return AppUtils.formatUserIdsDistinct(new JSONArray(jsonArr));
        } catch(Exception e) {
            e.printStackTrace();
        }

        return "";
    }
}
