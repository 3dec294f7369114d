package com.synomex;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.model.Group;
import com.synomex.service.GroupService;
import com.synomex.testing.AppTest;
import com.synomex.testing.SignIn;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RecentMentionsCompatActivityTest extends AppTest {

    private static final String GENERAL = "5f1e0c0a2b3c4d5e6f708301";

    @Test
    public void forYouListsTheMessagesThatMentionMeByDayAndGroup() throws Exception {
        SignIn.as(SignIn.BOB);
        GroupService.getInstance().fetchGroup(GENERAL);
        waitUntil("the group", () -> Group.findByGroupId(GENERAL) != null);
        String alice = backend.store().userByEmail(SignIn.ALICE).getString("userID");
        backend.callAs(alice, "sendNewChatMessageV2", new JSONObject().put("tT", 2).put("tID", GENERAL)
                .put("cT", 0).put("m", "@Bob Builder please review the plan"));
        backend.callAs(alice, "sendNewChatMessageV2", new JSONObject().put("tT", 2).put("tID", GENERAL)
                .put("cT", 0).put("m", "lunch at noon"));

        // "For you", as the favourites list opens it.
        Activity favourites = Robolectric.setupActivity(Activity.class);
        RecentMentionsCompatActivity screen = Robolectric.buildActivity(RecentMentionsCompatActivity.class,
                new Intent(favourites, RecentMentionsCompatActivity.class)).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        waitUntil("the mentions", () -> list.getAdapter().getItemCount() > 0);
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue(shows(list, "@Bob Builder please review the plan"));
        assertTrue(shows(list, "General"));
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().contains(text);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
