/*
 * Watches a WebView's page loads and toggles four caller-supplied overlay views whenever the page
 * URL exactly equals the expected URL. One set of overlays shows while that page loads and the
 * other once it finishes, and every other URL is only logged.
 */
package com.dorbetor.webview;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorbetor.IPayIHActivity;

public class PaymentWebViewClient extends WebViewClient {
    private static final String LOG_TAG = "a";
    /**
     * Must hold at least four views; indexes 0 to 3 are switched as two opposite sets by the page
     * callbacks.
     */
    View[] overlayViews;
    String expectedUrl;
    IPayIHActivity activity;

    public PaymentWebViewClient(IPayIHActivity activity, View[] overlayViews, String expectedUrl){
        this.activity = activity;
        this.overlayViews = overlayViews;
        this.expectedUrl = expectedUrl;
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);

        Log.d(LOG_TAG, "onPageFinished - URL: " + url);

        // Plain string equality, so a URL that differs by query string, fragment or trailing slash
        // leaves the overlays untouched.
        if (url.equals(expectedUrl)) {
            // Swap the overlay views once the expected page has finished loading
            overlayViews[0].setVisibility(View.GONE);
            overlayViews[1].setVisibility(View.VISIBLE);
            overlayViews[2].setVisibility(View.GONE);
            overlayViews[3].setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        Log.d(LOG_TAG, "onPageStarted - url: " + url);

        if (url.equals(expectedUrl)) {
            // Restore the overlay views while the expected page is loading
            overlayViews[0].setVisibility(View.VISIBLE);
            overlayViews[1].setVisibility(View.GONE);
            overlayViews[2].setVisibility(View.VISIBLE);
            overlayViews[3].setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onReceivedError(WebView webview, WebResourceRequest req, WebResourceError error) {
        super.onReceivedError(webview, req, error);

        // WebResourceError.getDescription needs API 23, so older devices skip the log line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.e(LOG_TAG, "onReceivedError(): " + error.getDescription());
        }
    }
}
