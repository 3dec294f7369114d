package com.synomex.config;

import android.app.Activity;
import android.text.TextUtils;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.service.SettingsManager;
import com.synomex.utils.AppUtils;

/**
 * Static fields here are computed once, when their class first loads. They need App and
 * SettingsManager ready by then, and later settings changes do not reach them.
 */
public class Constants {

    public static Activity currentActivity;

    public static int unsetRequestCode = -1;
    public static int requestCodeA = 0;
    public static int requestCodeB = 0;
    public static int requestCodeC = 0;

    /**
     * Every server address the code names keeps its literal as the default. When the system
     * property "synomex.server" is set (for example "http://localhost:8080"), it replaces the
     * scheme and host of each one, so a run can point the app at a server on this machine.
     */
    public static String host(String url) {
        String server = System.getProperty("synomex.server");
        return TextUtils.isEmpty(server) ? url : url.replaceFirst("^https?://[^/]+", server);
    }

    /**
     * Location request settings: update interval and fastest interval in milliseconds, and the
     * smallest displacement in metres between two delivered fixes.
     */
    public static final long UPDATE_INTERVAL = 10000;
    public static final long FASTEST_UPDATE_INTERVAL = UPDATE_INTERVAL / 2;
    public static final float MIN_DISPLACEMENT = 10;

    public static class LegalUrls {

        /**
         * An empty or null setting falls back to the string resource. Otherwise the setting is
         * used as is.
         */
        public static String privacyPolicyUrl = TextUtils.isEmpty(SettingsManager.getSettings().getPushUrl()) ? AppUtils.getString(R.string.private_policy_url) : SettingsManager.getSettings().getPushUrl();

        public static String termsUrl = TextUtils.isEmpty(SettingsManager.getSettings().getFeedUrl()) ? AppUtils.getString(R.string.terms_url) : SettingsManager.getSettings().getFeedUrl();
    }

    public static final String neverLoggedInText = App.getInstance().getApplicationContext().getResources().getString(R.string.never_logged_in);
    /**
     * Reading this field loads ApiEndpoints and ServerUrls; SettingsManager.applyServerUrls sets it
     * again when the team's settings name the file host.
     */
    public static String imagesPath = ApiEndpoints.downloadFilesUrl + "/images/";

    public static final String appName = AppUtils.getString(R.string.app_name);
    public static final String appTitle = appName;

    /**
     * Each folder name is the app name plus a fixed suffix. For example, an app name of "Beeps"
     * gives "Beeps Images".
     */
    public static final String imagesFolderName =  appTitle + " Images";
    public static final String videosFolderName =  appTitle + " Videos";
    public static final String audioFolderName =  appTitle + " Audio";
    public static final String filesFolderName =  appTitle + " Files";

    /**
     * These fields are mutable statics. uploadFilesUrl and downloadFilesUrl copy
     * ServerUrls.filesUrl at load, so reassigning filesUrl later does not change them.
     */
    public static class ApiEndpoints {

        public static String uploadFileCommand = "uploadFile";
        public static String uploadCommand = "upload";
        public static String downloadPath = "download";
        public static String uploadPath = "upload";

        public static String googleUploadPath = "googleupload";
        public static String oneDriveUploadPath = "onedriveupload";
        public static String dropboxUploadPath = "dropboxupload";

        public static String updatePhotoCommand = "updatePhotoV2";
        public static String loginUrl = TextUtils.isEmpty(SettingsManager.getSettings().getBannerUrl()) ? host("https://login.company.example") : SettingsManager.getSettings().getBannerUrl();

        public static String uploadFilesUrl = ServerUrls.filesUrl;
        public static String downloadFilesUrl = ServerUrls.filesUrl;
    }

    public static class ServerUrls {

        public static String socketUrl = TextUtils.isEmpty(SettingsManager.getSettings().getShareUrl()) ? host("https://socket.company.example") : SettingsManager.getSettings().getShareUrl();
        public static String filesUrl = TextUtils.isEmpty(SettingsManager.getSettings().getContactUrl()) ? host("https://files.company.example") : SettingsManager.getSettings().getContactUrl();
        public static String devFilesUrl = TextUtils.isEmpty(SettingsManager.getSettings().getHelpUrl()) ? host("https://devfiles.company.example") : SettingsManager.getSettings().getHelpUrl();
        public static String integrationUrl = TextUtils.isEmpty(SettingsManager.getSettings().getAboutUrl()) ? host("https://integration.company.example") : SettingsManager.getSettings().getAboutUrl();
        public static String loginServerUrl = TextUtils.isEmpty(SettingsManager.getSettings().getCdnUrl()) ? host("https://login.company.example") : SettingsManager.getSettings().getCdnUrl();

        /**
         * Hosts the code calls at a fixed address: the bootstrap (syncOS), the web apps' token and
         * bundle services, the mentions search and the public-IP lookup.
         */
        public static String bootstrapUrl = host("https://login.apphost.example");
        public static String authServiceUrl = host("https://api.service.example");
        public static String fileServiceUrl = host("https://service.example/api");
        public static String mentionsSearchUrl = host("https://api.example");
        public static String publicIpUrl = host("https://api.ipify.org/");

    }

    /**
     * Interface fields are implicitly public static final. They are joined from ServerUrls once,
     * on first access, and keep those values afterwards.
     */
    public interface IntegrationUrls {

        String integrationCommandUrl = ServerUrls.integrationUrl + "/IntegrationCommandV2";
    }

    public interface OrgUrls {

        String invitationsUrl = ServerUrls.socketUrl + "/invitations";
        String orgSettingsUrl = ServerUrls.socketUrl + "/organizationsettings";
        String billingUrl =  ServerUrls.socketUrl + "/billing";
    }
}
