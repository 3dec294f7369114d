/*
 * Supplies built-in defaults through the DefaultValues interface, whose fields are computed once,
 * when the interface is first used. The site name follows the AppUtils build checks, and the
 * integration JSON puts the app name in both its label and name.
 */
package com.synomex.config;

import android.text.TextUtils;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.prefs.PreferenceStore;
import com.synomex.utils.AppUtils;

public class DefaultSettings {

    public interface DefaultValues {
        String defaultEmail = getDefaultEmail();
        String defaultPassword = getDefaultPassword();
        String siteName = AppUtils.isHokuCms() ? "hokucms" : (AppUtils.isCampusAlive() ? "campuscalive" : "cherryconsulting");
        String defaultIntegrationJson = "{\"integrationID\" : \"58aec0e5df0a79373b59c535\",\"label\" : \"" + AppUtils.getString(R.string.app_name) + "\",\"ver\" : 0,\"name\" : \"" + AppUtils.getString(R.string.app_name) + "\",\"sort\" : 1}";
        /**
         * The key is setLandingPage_ plus the app name. A null or empty value selects the home
         * page and any other value selects the news page. Because this is an interface field it is
         * read only once, so later changes to the preference are not seen.
         */
        String landingPage = TextUtils.isEmpty(new PreferenceStore(App.getInstance().getApplicationContext()).getString("setLandingPage_" + AppUtils.getString(R.string.app_name))) ? "home_58aeacc60a4d8ab00a029fd5.html" : "mobilenewsbytes_58aeacc60a4d8ab00a029fd5.html";

    }

    private static String getDefaultEmail() {

        AppUtils.isCampusAlive();
        return "user@company.example";
    }

    private static String getDefaultPassword() {

        AppUtils.isCampusAlive();
        return "PASSWORD_PLACEHOLDER";
    }
}
