/*
 * Holds an organization's app configuration: URLs, names, version limits and on/off switches that
 * other code fills through setters and reads back through getters. Most switches are int fields
 * where only the value 1 counts as on, and a few boolean defaults come from AppUtils when the
 * object is built. sync hands the whole object to OrgSettingsDao, inserting it the first time and
 * updating it afterwards, with lastSync as the marker between the two. A few getters derive their
 * result instead of returning a field: getRelativePath trims a leading slash, and getHost falls
 * back to a fixed host and strips ".com".
 */
package com.synomex.model.config;

import android.content.Context;
import android.text.TextUtils;

import com.synomex.integration.OrgSettingsDao;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;

public class AppConfig {
    /**
     * Plain string settings with no derivation; each stays null until its setter runs, and getters
     * return null in that case.
     */
    private String logoUrl;
    private String apiUrl;
    private String pushUrl;
    private String hostName;
    private String mediaUrl;
    private String cdnUrl;
    private String feedUrl;
    private String authUrl;
    private String rulesUrl;
    private String sharedKey;
    private String siteId;
    private String siteName;
    private String appName;
    private String bannerUrl;
    private String iconUrl;
    private String startPath;
    private String privacyUrl;
    private String termsUrl;
    private String supportUrl;
    private String helpUrl;
    private String contactUrl;
    private String shareUrl;
    private String aboutUrl;
    private String homeUrl;

    /**
     * Numeric limits start at 0 because they have no initializer, and only their setters change
     * them. loadCount is read by getLoadCount alone.
     */
    private int maxVersion;
    private int maxLength;
    private int minVersion;
    private int versionFlag;
    private int loadCount;

    /**
     * Switches kept as ints: their getters return true only for exactly 1, so 0, 2 or -1 all read
     * as off. Starting at 1 means a config that never receives a value leaves these switches on.
     */
    private int enabledA = 1;
    private int enabledB = 1;
    private int featureF = 1;
    private int featureG = 1;
    private int featureH = 1;
    private int featureI = 1;
    private int featureJ = 1;
    private boolean tracked = false;
    private boolean flagO = true;
    private boolean flagP = false;
    private boolean flagQ = true;
    private boolean flagR = false;

    private int mode;
    private boolean flagT = false;
    /**
     * Evaluated once, when this object is constructed; a later change in what AppUtils reports
     * does not reach an existing instance.
     */
    private boolean useSsl = AppUtils.isSslEnabled();
    private boolean visible = true;

    private int featureW = 1;
    private int featureX = 1;
    /**
     * Unlike the other int switches, featureY and featureAa start at 0 and read as off until set
     * to 1.
     */
    private int featureY = 0;
    private int featureZ = 1;
    private int featureAa = 0;
    /**
     * Source for getHost; a null or empty value makes getHost use the fixed default host.
     */
    private String domain;
    private int counter = 0;
    /**
     * Like useSsl, these three take their starting value from AppUtils once, at construction.
     */
    private boolean flagAc = AppUtils.isFlagEnabledByDefault();
    private boolean flagAd = AppUtils.isFlagEnabledByDefault();
    private boolean flagAe = AppUtils.isFlagEnabledByDefault();
    private boolean flagAf = false;
    private boolean flagAg = false;
    private boolean flagAh = false;
    private boolean flagAi = false;

    /**
     * -1 means sync has never inserted this config. sync replaces it with the value insert
     * returns, and every later sync then updates. setLastSync can force either path.
     */
    private long lastSync = -1L;

    /**
     * Log tag passed to LogUtils when sync fails.
     */
    private static final String TAG = "a";

    public String getSiteName() {
        return siteName;
    }

    public String getSiteId() {
        return siteId;
    }

    public boolean isEnabledA() {
        return enabledA == 1;
    }

    public boolean isEnabledB() {
        return enabledB == 1;
    }

    public String getAppName() {
        return appName;
    }

    public boolean isReady() {
        // loadCount is not consulted; always reports ready
        return true;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getStartPath() {
        return startPath;
    }

    /**
     * Removes at most one leading slash: "/home" gives "home", "home" stays "home", "//a" gives
     * "/a", and a null startPath gives "".
     */
    public String getRelativePath() {
        if (startPath != null) {
            if (startPath.startsWith("/")) {
                return startPath.substring(1);
            } else {
                return startPath;
            }
        }
        return "";
    }

    public boolean isTracked() {
        return tracked;
    }

    public boolean isFeatureF() {
        return featureF == 1;
    }

    public boolean isFeatureG() {
        return featureG == 1;
    }

    public boolean isFeatureH() {
        return featureH == 1;
    }

    public boolean isFeatureI() {
        return featureI == 1;
    }

    public boolean isFeatureJ() {
        return featureJ == 1;
    }

    public String getHomeUrl() {
        return homeUrl;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    public String getTermsUrl() {
        return termsUrl;
    }

    public String getSupportUrl() {
        return supportUrl;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isUseSsl() {
        return useSsl;
    }

    public boolean isFeatureW() {
        return featureW == 1;
    }

    public boolean isFeatureX() {
        return featureX == 1;
    }

    public boolean isFeatureY() {
        return featureY == 1;
    }

    public boolean isFeatureZ() {
        return featureZ == 1;
    }

    public boolean isFeatureAa() {
        return featureAa == 1;
    }

    /**
     * Lowercases before replacing, so ".COM" is matched as well. Example: domain "Shop.COM" gives
     * "shop". With no domain, "platform.example" contains no ".com" and is returned unchanged.
     */
    public String getHost() {
        String str = "platform.example";

        if (!TextUtils.isEmpty(domain))
            str = domain;

        // replace removes every ".com", not only a suffix: "a.com.br" becomes "a.br" and
        // "x.company.org" becomes "xpany.org".
        return str.toLowerCase().replace(".com", "");
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    /**
     * The org's auth key (AK), sent at login in place of the password when present.
     */
    public String getAuthKey() {
        return appName;
    }

    /**
     * Reads appName, the same field getAppName and getAuthKey return, so setAppName controls all
     * three.
     */
    public boolean isAuthKeyEnabled() {
        return !TextUtils.isEmpty(appName);
    }

    /**
     * The base domain (BD) handed to web pages; kept on this object only.
     */
    public String getBaseDomain() {
        return domain;
    }

    /**
     * Set once a login's org settings are imported; web pages then run without the native toolbar.
     */
    public void setOrgSettingsLoaded(boolean loaded) {
        this.flagP = loaded;
    }

    /**
     * Returns flagP, the field setOrgSettingsLoaded writes; it is false until that setter is
     * called with true.
     */
    public boolean isAppActive() {
        return flagP;
    }

    public void setLastSync(long lastSync) {
        this.lastSync = lastSync;
    }

    /**
     * Builds a new OrgSettingsDao around this object on each call, so the DAO sees the field
     * values as they are at that moment.
     */
    public void sync(Context context) {
        try {
            OrgSettingsDao dao = new OrgSettingsDao(context, this);

            if (dao == null) {
                return;
            }

            // The branch is chosen by lastSync alone: -1 inserts and stores insert's result, so
            // the next call updates. Any other value updates.
            if (lastSync == -1L) {
                lastSync = dao.insert();
            } else {
                dao.update();
            }
        } catch (Exception e) {
            // Exceptions from building the DAO or writing are logged and not rethrown, so the
            // caller cannot tell a failure happened. If insert throws, lastSync stays -1 and the
            // next sync tries to insert again.
            LogUtils.logThrowable(TAG, e);
        }
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setTracked(boolean tracked) {
        this.tracked = tracked;
    }

    public int getCounter() {
        return counter;
    }

    public boolean isFlagAf() {
        return flagAf;
    }

    public boolean isFlagAg() {
        return flagAg;
    }

    public boolean isFlagAh() {
        return flagAh;
    }

    public boolean isFlagAi() {
        return flagAi;
    }

    public void setMinVersion(int minVersion) {
        this.minVersion = minVersion;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    /**
     * True only when mode is exactly 1; setMode accepts any int.
     */
    public boolean isSingleMode() {
        return mode == 1;
    }

    public void setMaxVersion(int maxVersion) {
        this.maxVersion = maxVersion;
    }

    public void setPushUrl(String pushUrl) {
        this.pushUrl = pushUrl;
    }

    public boolean isFlagR() {
        return flagR;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setFeedUrl(String feedUrl) {
        this.feedUrl = feedUrl;
    }

    public boolean isFlagT() {
        return flagT;
    }

    public void setVersionFlag(int versionFlag) {
        this.versionFlag = versionFlag;
    }

    public void setSharedKey(String sharedKey) {
        this.sharedKey = sharedKey;
    }

    public boolean isFlagO() {
        return flagO;
    }

    /**
     * Stores any int as given; only 1 later reads as enabled.
     */
    public void setEnabledA(int enabledA) {
        this.enabledA = enabledA;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public boolean isFlagQ() {
        return flagQ;
    }

    public long getLastSync() {
        return lastSync;
    }

    public void setEnabledB(int enabledB) {
        this.enabledB = enabledB;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public int getLoadCount() {
        return loadCount;
    }

    public void setLoadCount(int loadCount) {
        this.loadCount = loadCount;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public String getPushUrl() {
        return pushUrl;
    }

    public void setFeatureF(int featureF) {
        this.featureF = featureF;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getFeedUrl() {
        return feedUrl;
    }

    public void setFeatureG(int featureG) {
        this.featureG = featureG;
    }

    public void setContactUrl(String contactUrl) {
        // stored in the field read by getHelpUrl()
        this.helpUrl = contactUrl;
    }

    public String getSharedKey() {
        return sharedKey;
    }

    public void setFeatureH(int featureH) {
        this.featureH = featureH;
    }

    public void setHelpUrl(String helpUrl) {
        // stored in the field read by getContactUrl()
        this.contactUrl = helpUrl;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setFeatureI(int featureI) {
        this.featureI = featureI;
    }

    public void setAboutUrl(String aboutUrl) {
        this.aboutUrl = aboutUrl;
    }

    public int getMinVersion() {
        return minVersion;
    }

    public void setFeatureJ(int featureJ) {
        this.featureJ = featureJ;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public int getMaxVersion() {
        return maxVersion;
    }

    public void setFeatureW(int featureW) {
        this.featureW = featureW;
    }

    public void setAuthUrl(String authUrl) {
        this.authUrl = authUrl;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setRulesUrl(String rulesUrl) {
        this.rulesUrl = rulesUrl;
    }

    public void setCdnUrl(String cdnUrl) {
        this.cdnUrl = cdnUrl;
    }

    /**
     * Same rule as the int switches: true only for versionFlag equal to 1.
     */
    public boolean isVersionFlag() {
        return versionFlag == 1;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getContactUrl() {
        return contactUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getHelpUrl() {
        return helpUrl;
    }

    public void setStartPath(String startPath) {
        this.startPath = startPath;
    }

    public String getAboutUrl() {
        return aboutUrl;
    }

    public void setHomeUrl(String homeUrl) {
        this.homeUrl = homeUrl;
    }

    public String getHostName() {
        return hostName;
    }

    public void setPrivacyUrl(String privacyUrl) {
        this.privacyUrl = privacyUrl;
    }

    public String getAuthUrl() {
        return authUrl;
    }

    public void setTermsUrl(String termsUrl) {
        this.termsUrl = termsUrl;
    }

    public String getRulesUrl() {
        return rulesUrl;
    }

    public void setSupportUrl(String supportUrl) {
        this.supportUrl = supportUrl;
    }

    public String getCdnUrl() {
        return cdnUrl;
    }
}
