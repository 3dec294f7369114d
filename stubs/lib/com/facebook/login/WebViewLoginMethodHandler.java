package com.facebook.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;

import java.util.Date;
import java.util.UUID;

/**
 * Stand-in for the web log-in of Facebook login 4.42.0 (the handler that LoginClient falls back
 * to when no Facebook app is installed; it shows Facebook's log-in page, a sign-in service not
 * rebuilt here; FacebookActivity, LoginClient, LoginManager and the rest stay the real library).
 * It logs in the device's Facebook account (the first account of type com.facebook.auth.login)
 * and answers as the page does, with an access token for that account made on this machine; with
 * no Facebook account on the device the log-in is cancelled.
 */
class WebViewLoginMethodHandler extends WebLoginMethodHandler {

    WebViewLoginMethodHandler(LoginClient loginClient) {
        super(loginClient);
    }

    WebViewLoginMethodHandler(Parcel source) {
        super(source);
    }

    @Override
    String getNameForLogging() {
        return "web_view";
    }

    @Override
    AccessTokenSource getTokenSource() {
        return AccessTokenSource.WEB_VIEW;
    }

    @Override
    boolean tryAuthorize(final LoginClient.Request request) {
        final Account[] accounts = AccountManager.get(loginClient.getActivity()).getAccountsByType("com.facebook.auth.login");
        // The page answers once it is shown, after LoginClient has started this handler.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (accounts.length == 0) {
                    loginClient.completeAndValidate(LoginClient.Result.createCancelResult(request, "no Facebook account on this device"));
                    return;
                }
                // The account's user id, as the Graph stand-in (GraphRequestAsyncTask) finds it again.
                String userId = String.valueOf(accounts[0].name.hashCode() & 0x7fffffffL);
                AccessToken token = new AccessToken(UUID.randomUUID().toString(), request.getApplicationId(), userId,
                        request.getPermissions(), null, getTokenSource(), new Date(System.currentTimeMillis() + 60L * 24 * 3600 * 1000),
                        new Date(), null);
                loginClient.completeAndValidate(LoginClient.Result.createTokenResult(request, token));
            }
        });
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<WebViewLoginMethodHandler> CREATOR = new Parcelable.Creator<WebViewLoginMethodHandler>() {
        @Override
        public WebViewLoginMethodHandler createFromParcel(Parcel source) {
            return new WebViewLoginMethodHandler(source);
        }

        @Override
        public WebViewLoginMethodHandler[] newArray(int size) {
            return new WebViewLoginMethodHandler[size];
        }
    };
}
