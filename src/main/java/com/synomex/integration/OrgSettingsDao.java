/*
 * Stores the organisation's app configuration as a row in the app configs table and keeps the
 * running app in step with it. importSettings reads short keys from the response's orgSettings
 * object, merges them into the stored AppConfig (or a new one), persists it with sync, passes it
 * to SettingsManager, applies the server URLs and then updates the signed-in user's theme.
 * loadSettings reads back the first row through fromCursor, and insert and update write the held
 * settings through toContentValues. The row's _id is carried in the config's lastSync field, and
 * update uses it as the key.
 */
package com.synomex.integration;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.synomex.App;
import com.synomex.config.Constants;
import com.synomex.database.DatabaseContract;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.config.AppConfig;
import com.synomex.service.SettingsManager;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;
import com.synomex.utils.ThemeUtils;

import org.json.JSONObject;

public class OrgSettingsDao extends BaseDao {

    public static final String TAG = "a";

    /**
     * Defaults to an empty AppConfig in the one-argument constructor, so insert and update run
     * unless a null config is passed to the other constructor.
     */
    private AppConfig settings;

    public OrgSettingsDao(Context context) {
        super(context);

        settings = new AppConfig();
    }

    public OrgSettingsDao(Context context, AppConfig settings) {
        super(context);

        this.settings = settings;
    }

    /**
     * Load AppConfig
     */
    public static AppConfig loadSettings(Context context) {
        ContentResolver resolver = context.getContentResolver();

        // No selection or sort order is given, so the first row the provider returns is used; an
        // empty table gives null.
        Cursor cursor = resolver.query(DatabaseContract.AppConfigsTable.appConfigsUri, null, null, null, null);
        return firstFromCursor(cursor);
    }

    public static AppConfig fromCursor(Cursor cursor) {

        AppConfig appConfig = new AppConfig();


        // The row id goes into lastSync, and update later uses that value as its _id key, so it
        // must survive any changes to the config.
        appConfig.setLastSync(cursor.getLong(cursor.getColumnIndex("_id")));
        appConfig.setSiteName(cursor.getString(cursor.getColumnIndex("orgID")));
        appConfig.setSiteId(cursor.getString(cursor.getColumnIndex("appLogo")));
        appConfig.setHomeUrl(cursor.getString(cursor.getColumnIndex("appBrandingName")));
        appConfig.setBannerUrl(cursor.getString(cursor.getColumnIndex("restServerDomain")));
        appConfig.setShareUrl(cursor.getString(cursor.getColumnIndex("socketHost")));
        appConfig.setHelpUrl(cursor.getString(cursor.getColumnIndex("fileHost")));
        appConfig.setContactUrl(cursor.getString(cursor.getColumnIndex("appFileHost")));
        appConfig.setApiUrl(cursor.getString(cursor.getColumnIndex("searchDomain")));
        appConfig.setCdnUrl(cursor.getString(cursor.getColumnIndex("elasticSearchUrl")));

        appConfig.setAboutUrl(cursor.getString(cursor.getColumnIndex("integrationDomain")));
        appConfig.setPushUrl(cursor.getString(cursor.getColumnIndex("privacyPolicyURL")));
        appConfig.setFeedUrl(cursor.getString(cursor.getColumnIndex("TermsOfServiceURL")));
        appConfig.setHostName(cursor.getString(cursor.getColumnIndex("helpCenterURL")));
        appConfig.setMediaUrl(cursor.getString(cursor.getColumnIndex("loadControl")));
        appConfig.setRulesUrl(cursor.getString(cursor.getColumnIndex("loadUrl")));

        appConfig.setSharedKey(cursor.getString(cursor.getColumnIndex("defaultOrg")));
        appConfig.setMaxLength(cursor.getInt(cursor.getColumnIndex("deviceType")));

        appConfig.setMinVersion(cursor.getInt(cursor.getColumnIndex("defaultTab")));
        appConfig.setMaxVersion(cursor.getInt(cursor.getColumnIndex("defaultTheme")));
        appConfig.setVersionFlag(cursor.getInt(cursor.getColumnIndex("byPassLogin")));
        appConfig.setIconUrl(cursor.getString(cursor.getColumnIndex("baseURL")));
        appConfig.setEnabledB(cursor.getInt(cursor.getColumnIndex("showApps")));
        appConfig.setEnabledA(cursor.getInt(cursor.getColumnIndex("showTabs")));
        appConfig.setAuthUrl(cursor.getString(cursor.getColumnIndex("androidBuildVersion")));
        appConfig.setAppName(cursor.getString(cursor.getColumnIndex("authKey")));
        appConfig.setLoadCount(cursor.getInt(cursor.getColumnIndex("defCustApp")));
        appConfig.setLogoUrl(cursor.getString(cursor.getColumnIndex("appIntID")));
        appConfig.setStartPath(cursor.getString(cursor.getColumnIndex("defIntCmd")));
        appConfig.setFeatureF(cursor.getInt(cursor.getColumnIndex("showAppsTab")));
        appConfig.setFeatureG(cursor.getInt(cursor.getColumnIndex("showRecentTab")));
        appConfig.setFeatureH(cursor.getInt(cursor.getColumnIndex("showContactTab")));
        appConfig.setFeatureI(cursor.getInt(cursor.getColumnIndex("showFileTab")));
        appConfig.setFeatureJ(cursor.getInt(cursor.getColumnIndex("showSettingTab")));


        appConfig.setPrivacyUrl(cursor.getString(cursor.getColumnIndex("emailWaterMark")));
        appConfig.setTermsUrl(cursor.getString(cursor.getColumnIndex("passwordWaterMark")));
        appConfig.setSupportUrl(cursor.getString(cursor.getColumnIndex("emailExample")));
        appConfig.setMode(cursor.getInt(cursor.getColumnIndex("htmlSync")));
        appConfig.setFeatureW(cursor.getInt(cursor.getColumnIndex("deleteMessageFeature")));

        return appConfig;
    }

    public static void importSettings(final JSONObject response) {
        // Delegates with settingDark set to false.
        importSettings(response, false);
    }


    /**
     * Persist org settings from JSONObject
     * response
     *
     * @param response - JSONObject
     */


    public static void importSettings(final JSONObject response, boolean settingDark) {

        // Every failure below, whether from a missing key, a wrong type or persistence, is only
        // logged at debug level. A failure before sync leaves the stored row and SettingsManager
        // unchanged.
        try {

            JSONObject orgSettings = (JSONObject) AppUtils.getJsonValue(response, "orgSettings");

            // A response without orgSettings leaves everything as it was.
            if (orgSettings == null)
                return;

            LogUtils.info(TAG + ": API Response = " + orgSettings.toString());

            // The String casts throw ClassCastException when the server sends a non-string value,
            // and that aborts the whole import through the catch below.
            String brandingName = (String) AppUtils.getJsonValue(orgSettings, "ON");
            String appLogo = (String) AppUtils.getJsonValue(orgSettings, "OL");
            String baseUrl = (String) AppUtils.getJsonValue(orgSettings, "BU");
            String domain = (String) AppUtils.getJsonValue(orgSettings, "BD");
            String restServerDomain = (String) AppUtils.getJsonValue(orgSettings, "RU");
            String socketHost = (String) AppUtils.getJsonValue(orgSettings, "SU");


            String fileHost = (String) AppUtils.getJsonValue(orgSettings, "FU");
            String appFileHost;
            // On the dev server the app file host comes from a fixed value and the AFU key is
            // ignored.
            if (AppUtils.isDevServer()) {
                appFileHost = Constants.host("https://devfiles.appvendor.example");
            } else {
                appFileHost = (String) AppUtils.getJsonValue(orgSettings, "AFU");
            }

            String integrationDomain = (String) AppUtils.getJsonValue(orgSettings, "IU");
            String searchDomain = (String) AppUtils.getJsonValue(orgSettings, "SD");
            String elasticSearchUrl = (String) AppUtils.getJsonValue(orgSettings, "ESU");
            String privacyPolicyUrl = (String) AppUtils.getJsonValue(orgSettings, "PU");
            String termsOfServiceUrl = (String) AppUtils.getJsonValue(orgSettings, "TU");
            String helpCenterUrl = (String) AppUtils.getJsonValue(orgSettings, "HU");
            String loadControl = (String) AppUtils.getJsonValue(orgSettings, "LC");
            String loadUrl = (String) AppUtils.getJsonValue(orgSettings, "LU");

            String defaultOrg = (String) AppUtils.getJsonValue(orgSettings, "DO");

            int defaultTab = 0;
            int defaultTheme = 0;

            // DT defaults to 1 when absent; a present but non-integer value makes getInt throw,
            // which ends the import.
            if (orgSettings.has("DT") == true) {
                defaultTab = orgSettings.getInt("DT");
            } else {
                defaultTab = 1;
            }

            // defaultTheme comes from the device dark-mode state, not the response: 2 when dark, 6
            // otherwise. The user's theme is derived from it below.
            if (AppUtils.isDarkMode() == true) {
                defaultTheme = 2;
            } else {
                defaultTheme = 6;
            }

            // These integers come from AppUtils.getJsonInt, so what an absent key yields depends
            // on that helper, unlike the has checks below.
            int byPassLogin = AppUtils.getJsonInt(orgSettings, "BPL");

            int deviceType = AppUtils.getJsonInt(orgSettings, "DTY");

            int showTabs = AppUtils.getJsonInt(orgSettings, "ST");
            int showApps = AppUtils.getJsonInt(orgSettings, "SA");

            int defaultCustomApp = AppUtils.getJsonInt(orgSettings, "DCA");


            String authKey = (String) AppUtils.getJsonValue(orgSettings, "AK");
            String androidBuildVersion = (String) AppUtils.getJsonValue(orgSettings, "ABV");
            String appIntegrationId = (String) AppUtils.getJsonValue(orgSettings, "AID");

            String defaultIntegrationCommand = (String) AppUtils.getJsonValue(orgSettings, "DIC");

            // Each tab flag is 1 unless its key is present, so tabs stay shown unless the server
            // says otherwise.
            int showAppsTab = 1;
            int showRecentTab = 1;
            int showContactTab = 1;
            int showFileTab = 1;
            int showSettingTab = 1;

            if (orgSettings.has("SAT") == true) {

                showAppsTab = AppUtils.getJsonInt(orgSettings, "SAT");
            }

            if (orgSettings.has("SRT") == true) {

                showRecentTab = AppUtils.getJsonInt(orgSettings, "SRT");
            }

            if (orgSettings.has("SCT") == true) {

                showContactTab = AppUtils.getJsonInt(orgSettings, "SCT");
            }

            if (orgSettings.has("SFT") == true) {

                showFileTab = AppUtils.getJsonInt(orgSettings, "SFT");
            }

            if (orgSettings.has("SST") == true) {

                showSettingTab = AppUtils.getJsonInt(orgSettings, "SST");
            }

            String emailWaterMark = (String) AppUtils.getJsonValue(orgSettings, "EWM");
            String passwordWaterMark = (String) AppUtils.getJsonValue(orgSettings, "PWM");
            String emailExample = (String) AppUtils.getJsonValue(orgSettings, "ETE");


            new OrgSettingsDao(App.getInstance().getApplicationContext());
            // Starting from the stored row keeps its id in lastSync and any field that this import
            // does not set, such as the one read from orgID.
            AppConfig appConfig = OrgSettingsDao.loadSettings(App.getInstance().getApplicationContext());

            if (appConfig == null) {
                appConfig = new AppConfig();

            }

            appConfig.setHomeUrl(brandingName);
            appConfig.setDomain(domain);
            appConfig.setSiteId(appLogo);
            appConfig.setIconUrl(baseUrl);
            appConfig.setBannerUrl(restServerDomain);
            appConfig.setShareUrl(socketHost);
            appConfig.setHelpUrl(fileHost);
            appConfig.setContactUrl(appFileHost);
            appConfig.setAboutUrl(integrationDomain);
            appConfig.setApiUrl(searchDomain);
            appConfig.setCdnUrl(elasticSearchUrl);

            appConfig.setPushUrl(privacyPolicyUrl);
            appConfig.setFeedUrl(termsOfServiceUrl);
            appConfig.setHostName(helpCenterUrl);
            appConfig.setMediaUrl(loadControl);
            appConfig.setRulesUrl(loadUrl);

            // defaultTab goes into minVersion and defaultTheme into maxVersion, the same fields
            // that fromCursor and toContentValues use for those columns.
            appConfig.setMinVersion(defaultTab);
            appConfig.setMaxVersion(defaultTheme);
            appConfig.setSharedKey(defaultOrg);
            appConfig.setVersionFlag(byPassLogin);
            appConfig.setMaxLength(deviceType);

            appConfig.setAuthUrl(androidBuildVersion);
            appConfig.setEnabledA(showTabs);
            appConfig.setEnabledB(showApps);
            appConfig.setAppName(authKey);

            appConfig.setLoadCount(defaultCustomApp);

            appConfig.setStartPath(defaultIntegrationCommand);
            appConfig.setLogoUrl(appIntegrationId);

            appConfig.setFeatureF(showAppsTab);
            appConfig.setFeatureG(showRecentTab);
            appConfig.setFeatureH(showContactTab);
            appConfig.setFeatureI(showFileTab);
            appConfig.setFeatureJ(showSettingTab);

            appConfig.setPrivacyUrl(emailWaterMark);
            appConfig.setTermsUrl(passwordWaterMark);
            appConfig.setSupportUrl(emailExample);

            // These two values are fixed by the import whatever the response contains.
            appConfig.setMode(0);
            appConfig.setFeatureW(1);

            // The config is persisted before SettingsManager receives it, and applyServerUrls runs
            // after setSettings, so the URLs are applied from the new config.
            appConfig.sync(App.getInstance().getApplicationContext());


            SettingsManager.getInstance().setSettings(appConfig);
            SettingsManager.applyServerUrls();

            AuthenticatedUser user = AuthenticatedUser.getInstance();

            // Without an authenticated user the theme step is skipped, but the settings are still
            // saved.
            if (user != null) {

                // The theme follows defaultTheme, which was chosen from dark mode above.
                user.setThemeId(ThemeUtils.sanitizeThemeId(defaultTheme));
                // Example: in dark mode defaultTheme is 2, so 2 is passed to sanitizeThemeId and
                // the result is saved on the user.
                user.saveToDatabase(App.getInstance().getApplicationContext());
            }


        } catch (Exception e) {
            LogUtils.debug(TAG + " : " + e.getMessage());
        }

    }


    /**
     * Returns null when the cursor is null or empty; a conversion error is printed and also gives
     * null, and the cursor is closed either way.
     */
    private static AppConfig firstFromCursor(Cursor cursor) {
        AppConfig item = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    item = fromCursor(cursor);

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return item;
    }

    public int insert() throws Exception {
        // -1 is returned when there are no settings or the provider returns no uri; otherwise the
        // id is parsed from the uri's last segment.
        int recordId = -1;
        if (settings == null)
            return recordId;
        Uri uri = getContext().getContentResolver().insert(DatabaseContract.AppConfigsTable.appConfigsUri, toContentValues());
        if (uri != null)
            recordId = (int) ContentUris.parseId(uri);

        return recordId;

    }

    public void update() throws Exception {
        if (settings == null)
            return;

        // The row is matched by the id held in lastSync, so settings built without it, such as a
        // new AppConfig, match no row.
        getContext().getContentResolver().update(DatabaseContract.AppConfigsTable.appConfigsUri, toContentValues(),
                "_id =?",
                new String[]{String.valueOf(settings.getLastSync())});
    }

    /**
     * _id is not written, and boolean flags are stored as 1 or 0 to match the integers fromCursor
     * reads back.
     */
    public ContentValues toContentValues() {


        ContentValues values = new ContentValues();
        values.put("orgID", settings.getSiteName());
        values.put("appLogo", settings.getSiteId());
        values.put("appBrandingName", settings.getHomeUrl());
        values.put("restServerDomain", settings.getBannerUrl());
        values.put("socketHost", settings.getShareUrl());
        // setHelpUrl and setContactUrl store into each other's field, so each host is read back
        // through the other getter.
        values.put("fileHost", settings.getContactUrl());
        values.put("appFileHost", settings.getHelpUrl());
        values.put("searchDomain", settings.getApiUrl());
        values.put("elasticSearchUrl", settings.getCdnUrl());

        values.put("integrationDomain", settings.getAboutUrl());
        values.put("privacyPolicyURL", settings.getPushUrl());
        values.put("TermsOfServiceURL", settings.getFeedUrl());
        values.put("helpCenterURL", settings.getHostName());
        values.put("loadControl", settings.getMediaUrl());
        values.put("loadUrl", settings.getRulesUrl());
        values.put("defaultTab", settings.getMinVersion());
        values.put("defaultTheme", settings.getMaxVersion());
        values.put("deviceType", settings.getMaxLength());
        // byPassLogin is stored as 1 or 0 from the boolean getter, even though the import reads it
        // as an int.
        values.put("byPassLogin", settings.isVersionFlag() ? 1 : 0);
        values.put("defaultOrg", settings.getSharedKey());

        values.put("baseURL", settings.getIconUrl());
        values.put("androidBuildVersion", settings.getAuthUrl());


        // showApps comes from flag B and showTabs from flag A, the same pairing fromCursor uses
        // when reading them.
        values.put("showApps", settings.isEnabledB() ? 1 : 0);
        values.put("showTabs", settings.isEnabledA() ? 1 : 0);

        values.put("authKey", settings.getAppName());

        values.put("defCustApp", settings.getLoadCount());

        values.put("appIntID", settings.getLogoUrl());

        values.put("defIntCmd", settings.getStartPath());


        // The five tab flags map to their columns in the same order fromCursor reads them, F to J.
        values.put("showAppsTab", settings.isFeatureF() ? 1 : 0);
        values.put("showRecentTab", settings.isFeatureG() ? 1 : 0);
        values.put("showContactTab", settings.isFeatureH() ? 1 : 0);
        values.put("showFileTab", settings.isFeatureI() ? 1 : 0);
        values.put("showSettingTab", settings.isFeatureJ() ? 1 : 0);

        //adding water mark values to database..
        values.put("emailWaterMark", settings.getPrivacyUrl());
        values.put("passwordWaterMark", settings.getTermsUrl());
        values.put("emailExample", settings.getSupportUrl());
        // htmlSync is written from isSingleMode, while fromCursor reads that column into setMode.
        values.put("htmlSync", settings.isSingleMode() ? 1 : 0);
        values.put("deleteMessageFeature", settings.isFeatureW() ? 1 : 0);

        return values;
    }
}
