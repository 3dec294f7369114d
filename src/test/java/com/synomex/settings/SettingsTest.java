package com.synomex.settings;

import android.content.Intent;
import android.widget.EditText;

import com.alphabiov3.R;
import com.synomex.CommonActivity;
import com.synomex.SettingCompatActivity;
import com.synomex.fragments.FeedbackFragment;
import com.synomex.testing.AppTest;
import com.synomex.testing.SignIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen: notification and last-seen switches kept by the stand-in, and feedback sent from it. */
public class SettingsTest extends AppTest {

    private SettingCompatActivity settings;

    @Before
    public void openSettings() throws Exception {
        SignIn.as(SignIn.ALICE);
        settings = Robolectric.buildActivity(SettingCompatActivity.class).setup().get();
    }

    @Test
    public void notificationAndLastSeenSettingsPersistInTheStandIn() throws Exception {
        JSONObject alice = backend.store().userByEmail(SignIn.ALICE);
        settings.findViewById(R.id.setting_notifications).performClick();
        waitUntil("notifications off at the stand-in", () -> alice.optJSONObject("notificationSettings") != null
                && !alice.getJSONObject("notificationSettings").getBoolean("notifications"));
        settings.findViewById(R.id.setting_last_seen).performClick();
        waitUntil("last seen hidden at the stand-in", () -> alice.optInt("lastSeenPrivacy") == 2);
    }

    private FeedbackFragment openFeedback() throws Exception {
        settings.findViewById(R.id.setting_feedback).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        CommonActivity screen = Robolectric.buildActivity(CommonActivity.class, intent).setup().get();
        waitUntil("the feedback screen", () -> screen.getFragmentManager().findFragmentByTag(FeedbackFragment.TAG) != null);
        return (FeedbackFragment) screen.getFragmentManager().findFragmentByTag(FeedbackFragment.TAG);
    }

    private List<JSONObject> feedbackReceived() {
        List<JSONObject> list = backend.store().received();
        list.removeIf(r -> !"sendUserFeedback".equals(r.optString("call")));
        return list;
    }

    @Test
    public void feedbackReachesTheStandIn() throws Exception {
        FeedbackFragment feedback = openFeedback();
        ((EditText) feedback.getView().findViewById(R.id.editFeedback)).setText("The files tab is great");
        feedback.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send));
        waitUntil("feedback at the stand-in", () -> !feedbackReceived().isEmpty());
        assertEquals("The files tab is great", feedbackReceived().get(0).getString("comment"));
    }

    @Test
    public void blankFeedbackIsRefused() throws Exception {
        FeedbackFragment feedback = openFeedback();
        ((EditText) feedback.getView().findViewById(R.id.editFeedback)).setText("   ");
        feedback.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send));
        waitUntil("a toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(settings.getString(R.string.msg_comment_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(feedbackReceived().isEmpty());
    }
}
