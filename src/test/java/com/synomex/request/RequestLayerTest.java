package com.synomex.request;

import android.content.Context;
import android.content.Intent;

import com.synomex.App;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.prefs.PreferenceStore;
import com.synomex.testing.AppTest;
import com.synomex.testing.SignIn;
import com.synomex.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The request layer against the backend stand-in: sign-in over REST (LoginClientEvent through
 * ApiService), a refused password, a signed-in REST call, the renewal of an expired token, and an
 * acknowledged socket event with the server's push that follows it.
 */
public class RequestLayerTest extends AppTest {

    private final Context context = App.getInstance().getApplicationContext();

    @Test
    public void seededUserSignsInAndIsStored() throws Exception {
        String userId = SignIn.as(SignIn.ALICE);

        assertEquals(backend.store().userByEmail(SignIn.ALICE).getString("userID"), userId);
        assertEquals(SignIn.ALICE, AuthenticatedUser.getInstance().getEmail());
        // The session the stand-in handed out serves a REST call: it lists this device.
        JSONArray sessions = ((JSONObject) answer(new ActiveSessionsRequest(context))).getJSONArray("data");
        assertEquals(1, sessions.length());
        assertEquals(AppUtils.getDeviceId(context), sessions.getJSONObject(0).getString("deviceID"));
    }

    @Test
    public void expiredTokenIsRenewedAndTheCallRepeated() throws Exception {
        SignIn.as(SignIn.ALICE);
        String token = new PreferenceStore(context).getUserToken();
        backend.store().expireTokens();

        // Refused (1101), the token renewed (refreshTokenV2), the call made again and answered.
        JSONArray sessions = ((JSONObject) answer(new ActiveSessionsRequest(context))).getJSONArray("data");
        assertEquals(1, sessions.length());
        assertNotEquals(token, new PreferenceStore(context).getUserToken());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        SignIn.settings();
        Object reply = SignIn.login(SignIn.BOB, "not-bobs");

        assertTrue(reply instanceof ApiError);
        assertEquals(500, ((ApiError) reply).getStatusCode());
        assertEquals("", new PreferenceStore(context).getUserToken());
    }

    @Test
    public void socketEventIsAcknowledgedAndPushed() throws Exception {
        SignIn.as(SignIn.BOB);

        JSONObject ack = (JSONObject) answer(new SaveSearchKeysEvent(context, "Budget"));

        assertEquals(1, ack.getInt("searchKeyScore"));
        assertEquals(1, backend.store().userByEmail(SignIn.BOB).getJSONObject("searchKeys").getInt("budget"));
        // The stand-in's push for it comes back on serverEvent_<orgId> and is broadcast.
        waitUntil("the search key broadcast", () -> {
            for (Intent intent : shadowOf(App.getInstance()).getBroadcastIntents()) {
                if (intent.getAction().endsWith(".SEARCH_KEY_ADDED")) {
                    return "budget".equals(intent.getStringExtra("searchText"));
                }
            }
            return false;
        });
    }
}
