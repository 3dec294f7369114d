package com.synomex.fragments;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.ForwardActionActivity;
import com.synomex.MainActivity;
import com.synomex.integration.IntegrationCommandDAO;
import com.synomex.integration.IntegrationCommandParamDAO;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.MessageTemplate;
import com.synomex.request.UserIntegrationsRequest;
import com.synomex.service.IntegrationLoader;
import com.synomex.service.SettingsManager;
import com.synomex.testing.AppTest;
import com.synomex.testing.SignIn;
import com.synomex.utils.AppUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A team app's commands that take parameters: synced with their parameters, asked for, and sent on. */
@Config(qualifiers = "h2400dp")
public class AppCommandsTest extends AppTest {

    private static final String NEWS = "58aec0e5df0a79373b59c535";

    @Test
    public void commandAsksForItsParametersAndRefusesAnEmptyOne() throws Exception {
        SignIn.as(SignIn.ALICE);
        // The first sync after sign-in brings the team; the next (as the app's next start runs it)
        // brings the team's apps, then their commands with parameters.
        App.requestHeavySync();
        waitUntil("the first sync", () -> !AppUtils.isAtacActive() && AuthenticatedUser.getInstance().getSyncContactsDate() > 0);
        App.requestHeavySync();
        waitUntil("the command's parameters", () -> {
            MessageTemplate search = IntegrationCommandDAO.getCommandByName(App.getInstance(), NEWS, "/news_search");
            return search != null && IntegrationCommandParamDAO.getParams(App.getInstance(), search.getId()) != null;
        });
        // A team whose settings show its apps' commands.
        SettingsManager.getSettings().setEnabledA(1);
        MainActivity home = AppsHomeTest.openHome();
        AppsHomeTest.find(home.getWindow().getDecorView(), "Search news").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(home).clearNextStartedActivities();
        FullScreenCommandParamsDialog dialog = (FullScreenCommandParamsDialog) home.getSupportFragmentManager()
                .findFragmentByTag(FullScreenCommandParamsDialog.TAG);
        EditText query = (EditText) dialog.getView().findViewById(R.id.etInput);

        dialog.getView().findViewById(R.id.submitButton).performClick();
        assertNotNull("an empty required field is marked", query.getCompoundDrawables()[2]);
        assertTrue("the dialog stays", dialog.getDialog().isShowing());

        query.setText("rain");
        dialog.getView().findViewById(R.id.submitButton).performClick();
        Intent forward = shadowOf(home).getNextStartedActivity();
        assertEquals(ForwardActionActivity.class.getName(), forward.getComponent().getClassName());
        assertEquals("/news_search ~~rain~~", forward.getStringExtra("extra_fwd_command_msg"));
    }

    @Test
    public void tappingACommandClearsItsBadge() throws Exception {
        String alice = SignIn.as(SignIn.ALICE);
        // Two new items of the News app wait for alice.
        backend.store().user(alice).put("badges", new JSONObject().put(NEWS + "/news_bytes", 2));
        UserIntegrationsRequest.fetchAndBroadcast(App.getInstance(), true);
        waitUntil("apps stored", () -> IntegrationLoader.getInstance(App.getInstance()).getEnabledIntegrations().size() == 4);
        MainActivity home = AppsHomeTest.openHome();
        AppsHomeTest.find(home.getWindow().getDecorView(), "News (2)").performClick();
        waitUntil("the badge cleared", () -> backend.store().user(alice).getJSONObject("badges").getInt(NEWS + "/news_bytes") == 0
                && IntegrationCommandDAO.getCommandByName(App.getInstance(), NEWS, "/news_bytes").getPriority() == 0);
        assertNotNull(AppsHomeTest.find(AppsHomeTest.openHome().getWindow().getDecorView(), "News"));
    }
}
