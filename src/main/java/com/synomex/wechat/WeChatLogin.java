package com.synomex.wechat;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Stand-in for the WeChat sign-in SDK (WeChat is a host not rebuilt here): signs the device's user
 * in under a local open id kept until logout, and answers as the SDK's auth response does.
 */
public class WeChatLogin {

    private static WeChatLogin instance;

    private final SharedPreferences prefs;

    private WeChatLogin(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("wechat_login", Context.MODE_PRIVATE);
    }

    public static synchronized WeChatLogin getInstance(Context context) {
        if (instance == null) {
            instance = new WeChatLogin(context);
        }
        return instance;
    }

    public JSONObject login() throws JSONException {
        String openId = prefs.getString("openid", null);
        if (openId == null) {
            openId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("openid", openId).apply();
        }
        JSONObject response = new JSONObject();
        response.put("errCode", 0);
        response.put("openid", openId);
        response.put("code", UUID.randomUUID().toString().replace("-", ""));
        return response;
    }

    public boolean isLoggedIn() {
        return prefs.contains("openid");
    }

    public void logout() {
        prefs.edit().remove("openid").apply();
    }
}
