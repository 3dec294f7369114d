package com.synomex.settings;

import android.app.Dialog;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.request.BuildVersionRequest;
import com.synomex.request.ChatSyncRequest;
import com.synomex.testing.AppTest;
import com.synomex.testing.SignIn;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;

/** The version check against the team's current build, and the logs the team asks for. */
public class HousekeepingTest extends AppTest {

    @Test
    public void aBuildOlderThanTheTeamsShowsTheUpgradeDialog() throws Exception {
        SignIn.as(SignIn.ALICE);
        backend.store().orgBySubdomain(SignIn.TEAM).getJSONObject("settings").put("ABV", "2.0");
        ShadowSettings.setCanDrawOverlays(true);
        AppTest.answer(new BuildVersionRequest(App.getInstance().getApplicationContext()));
        waitUntil("the upgrade dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(dialog.getContext().getString(R.string.upgrade_app_dialog_label),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void logsAreSentWhenTheTeamAsksForThem() throws Exception {
        SignIn.as(SignIn.ALICE);
        JSONObject alice = backend.store().userByEmail(SignIn.ALICE);
        alice.put("enabledLogs", true).put("sendLogs", true);
        AppTest.answer(new ChatSyncRequest(App.getInstance().getApplicationContext(), "", false));
        waitUntil("logs at the stand-in", () -> backend.store().received().stream()
                .anyMatch(r -> "putLogs".equals(r.optString("call")) && alice.optString("userID").equals(r.optString("from"))));
    }
}
