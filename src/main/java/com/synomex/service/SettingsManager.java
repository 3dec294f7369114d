package com.synomex.service;

import android.text.TextUtils;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.config.Constants;
import com.synomex.config.Constants.ApiEndpoints;
import com.synomex.config.Constants.LegalUrls;
import com.synomex.config.Constants.ServerUrls;
import com.synomex.integration.OrgSettingsDao;
import com.synomex.model.config.AppConfig;
import com.synomex.utils.PrefsUtil;
import com.synomex.utils.AppUtils;

public class SettingsManager {

    static SettingsManager instance;

    private AppConfig settings;

    private SettingsManager() {
    }

    public static synchronized SettingsManager getInstance() {
        if (instance == null) {
            instance = new SettingsManager();
        }
        return instance;
    }

    /**
     * Loads lazily on first access. Once loadSettings has run, this never returns null, because a
     * missing stored config becomes an empty AppConfig.
     */
    public static AppConfig getSettings() {
        if (getInstance().settings == null) {
            getInstance().loadSettings();
        }

        return getInstance().settings;
    }

    /**
     * True only when settings are already loaded and both the banner and share URLs are non-empty.
     * Does not trigger loading.
     */
    public static boolean isConfigured() {
        if (getInstance().settings == null) {
            return false;
        }

        boolean valid = false;

        if (!TextUtils.isEmpty(getInstance().settings.getBannerUrl()) &&
                !TextUtils.isEmpty(getInstance().settings.getShareUrl())) {
            valid = true;
        }

        return valid;
    }

    /**
     * Each target takes the stored value, or the fixed default when that value is null or empty.
     * The getter-to-field pairing takes effect as written; for example, the share URL becomes the
     * socket URL.
     */
    public static void applyServerUrls() {
        ServerUrls.socketUrl = TextUtils.isEmpty(getSettings().getShareUrl()) ? Constants.host("https://socket.example") : getSettings().getShareUrl();
        ServerUrls.filesUrl = TextUtils.isEmpty(getSettings().getContactUrl()) ? Constants.host("https://files.example") : getSettings().getContactUrl();
        ServerUrls.devFilesUrl = TextUtils.isEmpty(getSettings().getHelpUrl()) ? Constants.host("https://devfiles.example") : getSettings().getHelpUrl();
        ServerUrls.integrationUrl = TextUtils.isEmpty(getSettings().getAboutUrl()) ? Constants.host("https://integration.example") : getSettings().getAboutUrl();
        ServerUrls.loginServerUrl = TextUtils.isEmpty(getSettings().getCdnUrl()) ? Constants.host("https://login.example") : getSettings().getCdnUrl();
        ApiEndpoints.loginUrl = TextUtils.isEmpty(getSettings().getBannerUrl()) ? Constants.host("https://login.example") : getSettings().getBannerUrl();
        ApiEndpoints.uploadFilesUrl = ServerUrls.filesUrl;
        ApiEndpoints.downloadFilesUrl = ServerUrls.filesUrl;
        Constants.imagesPath = ApiEndpoints.downloadFilesUrl + "/images/";
        // The legal URLs fall back to string resources rather than fixed defaults.
        LegalUrls.privacyPolicyUrl = TextUtils.isEmpty(getSettings().getPushUrl()) ? AppUtils.getString(R.string.private_policy_url) : getSettings().getPushUrl();
        LegalUrls.termsUrl = TextUtils.isEmpty(getSettings().getFeedUrl()) ? AppUtils.getString(R.string.terms_url) : getSettings().getFeedUrl();
    }

    public void setSettings(AppConfig settings) {
        this.settings = settings;
    }

    public void loadSettings() {
        settings = OrgSettingsDao.loadSettings(App.getInstance().getApplicationContext());

        // When nothing is stored, an empty config is used and the static URLs keep their current
        // values.
        if (settings == null) {
            settings = new AppConfig();
        } else {
            applyServerUrls();
        }
    }

}
