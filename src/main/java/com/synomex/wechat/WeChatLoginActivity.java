package com.synomex.wechat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Runs the WeChat sign-in (stand-in: see WeChatLogin) and returns its response as "we_chat_data"
 * (request code 9123), also announced by the WECHAT_RESULT_OK / _AUTH_DENIED broadcasts.
 */
public class WeChatLoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            String response = WeChatLogin.getInstance(this).login().toString();
            sendBroadcast(new Intent("${applicationId}.WECHAT_RESULT_OK").setPackage(getPackageName()).putExtra("we_chat_data", response));
            setResult(RESULT_OK, new Intent().putExtra("we_chat_data", response));
        } catch (Exception e) {
            e.printStackTrace();
            sendBroadcast(new Intent("${applicationId}.WECHAT_RESULT_AUTH_DENIED"));
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
