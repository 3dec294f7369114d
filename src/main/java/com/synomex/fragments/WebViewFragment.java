/*
 * Shows a web page full-screen in a WebView, using the app's configured web address when no URL
 * argument is given. showWebPage packs the URL and swaps this fragment into the activity's content
 * view. onCreateView loads the page with JavaScript enabled. A progress dialog, created lazily,
 * stays up until the page client reports that the page finished loading or an SSL error occurred.
 * Links followed inside the page load in the same view.
 */
package com.synomex.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alphabiov3.R;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ChatUtils;

public class WebViewFragment extends BaseFragment {
    public static final String TAG = "be";

    private ProgressDialog progressDialog;
    private String url = null;

    /**
     * keepInHistory is passed straight through to ChatUtils.replaceFragment.
     */
    public static void showWebPage(Context context, String url,
            boolean keepInHistory) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString("extra_web_url", url);
        fragment.setArguments(args);
        ChatUtils.replaceFragment(TAG, android.R.id.content, fragment, context,
                keepInHistory);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(View view) {
        WebView webView = (WebView)view.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new PageWebViewClient());

        setLoading(true);
        webView.loadUrl(url);
    }

    /**
     * The dialog is created only the first time it is asked to show, so a hide request before then
     * does nothing. Before Lollipop, the window background is made transparent.
     */
    private void setLoading(boolean isLoading) {
        if (progressDialog == null) {
            if (!isLoading) {
                return;
            }
            progressDialog = new ProgressDialog(getActivity(), R.style.AppCompatAlertDialogStyle);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            progressDialog.setMessage(getResources().getString(R.string.label_loading));
        }

        if (isLoading) {
            progressDialog.show();
        } else {
            progressDialog.hide();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Dismissed and cleared before the view goes, so the retained fragment does not keep a dialog
     * tied to the old activity, and the next view creates a new one.
     */
    @Override
    public void onDestroyView() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroyView();
    }

    /**
     * The argument replaces the default only when its key is present. A key that is present with a
     * null value gives a null URL.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setRetainInstance(true);
        url = getString(R.string.app_web_url);
        url = getArguments().containsKey("extra_web_url") ?
                getArguments().getString("extra_web_url") : url;

        if (getActivity().getActionBar() != null) {
            hideActionBar();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view;

        view = inflater.inflate(R.layout.fragment_webkit_layout, container,
                false);
        setupWebView(view);

        return view;
    }

    class PageWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            setLoading(false);
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            setLoading(false);
            AppUtils.handleSslError(getActivity(), handler);
        }

        /**
         * Loading the URL here and returning true keeps every followed link inside this WebView.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
