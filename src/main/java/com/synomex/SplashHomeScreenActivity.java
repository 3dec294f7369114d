/*
 * Splash screen that, on each resume, either opens the news web page stored on the device after a
 * delay, or first fetches config and logs in with default credentials. The fetch-and-login path
 * runs when no valid user id or landing page file is stored. That path is: checkNetworkAndLoad
 * checks the network and fetches config, then loadNewsFeed fires a login event whose result comes
 * back to onRequestComplete. A successful login seeds a default integration and its command,
 * registers for push, refreshes integrations, opens the page and finishes. Network, config and
 * login failures each show a retry dialog that restarts at checkNetworkAndLoad.
 */
package com.synomex;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.config.DefaultSettings;
import com.synomex.integration.IntegrationCommandDAO;
import com.synomex.integration.IntegrationDao;
import com.synomex.messaging.PushRegistrar;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.MessageTemplate;
import com.synomex.model.integration.NotificationRecord;
import com.synomex.prefs.PreferenceStore;
import com.synomex.request.ClientEvent;
import com.synomex.request.LoginClientEvent;
import com.synomex.request.UserIntegrationsRequest;
import com.synomex.scroll.ResponseListener;
import com.synomex.service.SettingsManager;
import com.synomex.utils.AppUtils;
import com.synomex.utils.FontUtils;
import com.synomex.utils.LogUtils;

import java.io.File;

import org.json.JSONObject;

/**
 * Implements ResponseListener so the login event in loadNewsFeed reports straight back to this
 * activity.
 */
public class SplashHomeScreenActivity extends BaseActivity2 implements ResponseListener {

    /**
     * The last delayed open posted in onResume, kept so a later onResume or onPause can cancel it.
     * It is null before the first post.
     */
    private Runnable pendingOpenNewsBytes;

    /**
     * Looks up the news command by integration id and name. Its hint is returned when non-empty,
     * otherwise "queryMode=mylist". openNewsBytes appends the result after "?".
     */
    public static String getNewsQuery(Context context) {
        String defaultQuery = "queryMode=mylist";
        String newsBytesCommand = "News Bytes";
        MessageTemplate command = IntegrationCommandDAO.getCommandByName(context, "58aec0e5df0a79373b59c535", newsBytesCommand);
        return (command != null && !TextUtils.isEmpty(command.getHint())) ?
                command.getHint() :
                defaultQuery;
    }

    /**
     * With no network, a retry dialog re-runs this whole check. The config callback may arrive off
     * the main thread, so its dialog and loadNewsFeed are posted with runOnUiThread. A null
     * response with no error leaves the splash as it is.
     */
    private void checkNetworkAndLoad() {
        try
        {
            Context context = App.getInstance().getApplicationContext();

            if (!AppUtils.isNetworkAvailable(context))
            {
                AppUtils.showRetryDialog(this, R.string.network_connection_not_available, R.string.error_view_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkNetworkAndLoad();
                        dialog.dismiss();
                    }
                });

                return;
            }
            AppUtils.fetchConfig(new ResponseListener() {
                @Override
                public void onRequestComplete(final ApiError error, Object response, ClientEvent event) {
                    if (error != null)
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.showRetryDialog(SplashHomeScreenActivity.this, R.string.err_occurred_msg, R.string.error_view_retry, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        checkNetworkAndLoad();
                                        dialog.dismiss();
                                    }
                                });

                            }
                        });
                       return;
                    }

                    if (response != null)
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadNewsFeed();

                            }
                        });
                    }
                }
            });
        }
        catch (Exception e)
        {
            LogUtils.logThrowable(SplashHomeScreenActivity.class.getSimpleName(), e);
            AppUtils.showToast(this, e.getMessage());
        }
    }

    private void setDescriptionVisible(boolean visible) {
        findViewById(R.id.layout_description).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Logs in with the default email, password and site name plus the stored auth key. The result
     * goes to this activity's onRequestComplete, and the event is given the main looper.
     */
    private void loadNewsFeed() {
        try {
            LoginClientEvent event = new LoginClientEvent(App.getInstance().getApplicationContext(),
                    DefaultSettings.DefaultValues.defaultEmail,
                    DefaultSettings.DefaultValues.defaultPassword);
            event.setDomain(DefaultSettings.DefaultValues.siteName);
            event.setAuthKey(SettingsManager.getSettings().getAuthKey());
            event.setListener(this);
            event.setLooper(Looper.getMainLooper());
            event.fire();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the landing page file exists, the URL is its file URI followed by "?" and the news
     * query. Otherwise an empty landing page is passed. The leading slash is stripped from the
     * command, so "/news_bytes" is passed as "news_bytes". Exceptions are printed, not rethrown.
     */
    public static void openNewsBytes(Context context) {
        try {
            File file = new File(AppUtils.getAppDirectory() + File.separator +
                    DefaultSettings.DefaultValues.landingPage);
            String landingPage = "";
            if (file != null && file.exists()) {
                landingPage = Uri.fromFile(file).toString() + "?" + getNewsQuery(context);
            }
            String command = "/news_bytes";
            String integrationId = "58aec0e5df0a79373b59c535";
            String title = "News Bytes";
            WebAppActivity.openAppCommandWithLfc(context, landingPage, integrationId,
                    title, command.substring(1), true, true, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A login error shows a retry dialog that restarts at checkNetworkAndLoad. On success, the
     * default integration is built from JSON, and its record gets the user id as title and
     * priority 1. The record's command is updated from the inline payload, keyed by its subtitle,
     * and then synced. Seeding failures are only printed; the page still opens and the activity
     * finishes. A null response with no error does nothing.
     */
    @Override
    public void onRequestComplete(ApiError error, Object response, ClientEvent event) {
        if (error != null) {
            AppUtils.showRetryDialog(this, R.string.err_occurred_msg, R.string.error_view_retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    checkNetworkAndLoad();
                    dialog.dismiss();
                }
            });

            return;
        }
        if (response != null) {
            try {
                String defaultIntegrationJson = DefaultSettings.DefaultValues.defaultIntegrationJson;
                String newsBytesPayload = "{\"cmd\" : \"/news_bytes\",\"fCmd\" : \"/news_bytes\",\"order\" : 1,\"ver\" : 1,\"dNm\" : \"News Bytes\"}";

                IntegrationDao dao = new IntegrationDao(this, new JSONObject(defaultIntegrationJson));

                NotificationRecord record = dao.getIntegration();
                if (record != null)
                {
                    record.setTitle(AuthenticatedUser.getInstance().getUserId());
                    record.setPriority(1);
                    new IntegrationCommandDAO(this).updateFromJson(new JSONObject(newsBytesPayload), record.getSubtitle());
                    record.sync(this);
                }

                PushRegistrar.getInstance().registerWithServer();
                UserIntegrationsRequest.fetchAndBroadcast(App.getInstance().getApplicationContext(), true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            openNewsBytes(this);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // requestFeature has to be called before any content is added, so it comes before
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_home_screen_layout);
        TextView titleTextView = (TextView)findViewById(R.id.tvHokuCampus);
        titleTextView.setTypeface(FontUtils.getBoldTypeface(this));
        TextView tvStayUpdated = (TextView)findViewById(R.id.tvStayUpdated);
        tvStayUpdated.setTypeface(FontUtils.getBoldTypeface(this));
        // The description block shows only in branded builds.
        setDescriptionVisible(AppUtils.isBrandedBuild());
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // This runs on every resume. No valid user id stored, or a landing page not yet on storage
        // (a new install), takes the config and login path, which fetches the page bundle.
        // Otherwise a heavy sync starts and News Bytes opens from storage after 3000 ms.
        if (!AppUtils.isValidUserId(new PreferenceStore(App.getInstance().getApplicationContext()).getUserId())
                || !new File(AppUtils.getAppDirectory(), DefaultSettings.DefaultValues.landingPage).exists()) {
            checkNetworkAndLoad();
            return;
        }
        App.requestHeavySync();
        // Removing the previous runnable before posting the new one means repeated resumes never
        // queue two opens.
        findViewById(R.id.splash_iv).removeCallbacks(pendingOpenNewsBytes);
        findViewById(R.id.splash_iv).postDelayed(pendingOpenNewsBytes = new Runnable() {
            @Override
            public void run() {
                openNewsBytes(SplashHomeScreenActivity.this);
                overridePendingTransition(0, 0);
                finish();
            }
        }, 3000L);
    }

    @Override
    protected void onPause()
    {
        // Cancels a pending open so that leaving within 3000 ms does not open the page later. The
        // next onResume posts it again with the full delay.
        findViewById(R.id.splash_iv).removeCallbacks(pendingOpenNewsBytes);
        super.onPause();
    }
}
