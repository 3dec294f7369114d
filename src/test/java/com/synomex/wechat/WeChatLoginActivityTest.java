package com.synomex.wechat;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The WeChat sign-in screen the web app starts (request 9123) returns "we_chat_data" with the
 * user's open id, the same on each sign-in until logout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WeChatLoginActivityTest {

    private JSONObject signIn() throws Exception {
        Activity activity = Robolectric.buildActivity(WeChatLoginActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return new JSONObject(shadow.getResultIntent().getStringExtra("we_chat_data"));
    }

    @Test
    public void signInKeepsTheOpenIdUntilLogout() throws Exception {
        JSONObject first = signIn();
        assertEquals(0, first.getInt("errCode"));
        assertEquals(first.getString("openid"), signIn().getString("openid"));

        WeChatLogin.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).logout();
        assertNotEquals(first.getString("openid"), signIn().getString("openid"));
    }
}
