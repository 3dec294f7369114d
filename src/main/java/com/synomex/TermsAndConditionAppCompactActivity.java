/*
 * Shows terms either as an accept screen or as a read-only web view of content. The static start
 * methods pack the mode, a file name or a JSON config into intent extras. onCreate reads them
 * back, binds the views, and configureViews picks the mode. In read-only mode, or when the terms
 * text is tapped, loadContent resolves a remote URL or a file inside the app directory and
 * loadUrlInWebView loads it; the loading view hides once the page finishes. Accepting stores the
 * EULA flag, leaves atac mode, opens the web app at index.html, finishes, and fires a build
 * version request.
 */
package com.synomex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.prefs.PreferenceStore;
import com.synomex.request.BuildVersionRequest;
import com.synomex.request.ClientEvent;
import com.synomex.model.ApiError;
import com.synomex.scroll.ResponseListener;
import com.synomex.service.IntegrationLoader;
import com.synomex.service.SettingsManager;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;
import com.synomex.utils.ThemeUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class TermsAndConditionAppCompactActivity extends BaseActivity2 {

	public static final String TAG = TermsAndConditionActivity.class.getSimpleName();
	private WebView webView;
	private ScrollView termsScrollView;
	private Button acceptButton;
	private ImageButton backButton;
	private boolean readOnly = false;
	private boolean useJson = false;
	private boolean localFile = false;
	private String fileName = "";

	private JSONObject configJson = new JSONObject();

	private void applyTheme(){
		// pendingKey is parsed as a colour string for the accept button and title bar; an empty
		// value or "0" skips all the colouring, the title override included.
		if(!TextUtils.isEmpty(IntegrationLoader.pendingKey)){
			if (!IntegrationLoader.pendingKey.equals("0")) {
				findViewById(R.id.button_eula_accept).setBackgroundColor(Color.parseColor(IntegrationLoader.pendingKey));
				findViewById(R.id.titleLayout).setBackgroundColor(Color.parseColor(IntegrationLoader.pendingKey));
				ThemeUtils.applyTextColor(findViewById(R.id.title));
				// When dirty is set, the title text is forced to black after applyTextColor has
				// run.
				if(IntegrationLoader.dirty) {
					((TextView) findViewById(R.id.title)).setTextColor(Color.BLACK);
				}

				// The JSON title replaces the text only when a JSON config was passed in and a
				// theme colour is set.
				if(useJson) {
					((TextView) findViewById(R.id.title)).setText(AppUtils.getJsonString(configJson, "title"));
				}
			}
		}
		((TextView) (findViewById(R.id.textView1))).setText(String.format("Welcome to %s", AppUtils.getString(R.string.app_name)));
		// This runs from onResume, so the theme and welcome text are reapplied each time the
		// screen returns to the front.
		setStatusBarColor(ContextCompat.getColor(this, R.color.color_primary_dark_700));
	}

	public static void start(Context ctx) {
		Intent i = new Intent(ctx, TermsAndConditionAppCompactActivity.class);
		// NEW_TASK lets these starters be called from a non-Activity context such as the
		// application context.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(i);
	}

	public static void startForFile(Context ctx, boolean isReadOnly, String fileName) {
		Intent i = new Intent(ctx, TermsAndConditionAppCompactActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("isReadOnly", isReadOnly);
		i.putExtra("fileName", fileName);
		ctx.startActivity(i);
	}

	public static void startWithJson(Context ctx, boolean isReadOnly, JSONObject configJson) {
		// A null config is replaced by an empty object, so the extra always holds a JSON string
		// that readIntentExtras can parse.
		if(configJson == null){
			configJson = new JSONObject();
		}
		Intent i = new Intent(ctx, TermsAndConditionAppCompactActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("isReadOnly", isReadOnly);
		i.putExtra("isUseJson", true);
		i.putExtra("openUrl", configJson.toString());
		ctx.startActivity(i);
	}

	public static void startWithLocalJson(Context ctx, boolean isReadOnly, boolean isLocal, JSONObject configJson) {
		Intent i = new Intent(ctx, TermsAndConditionAppCompactActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("isReadOnly", isReadOnly);
		i.putExtra("isUseJson", true);
		i.putExtra("isLocal", isLocal);
		// Same as startWithJson, but isLocal makes loadContent treat the config's "fileName" as a
		// file in the app directory instead of using its "url".
		i.putExtra("openUrl", (configJson == null) ? (new JSONObject()).toString() : configJson.toString());
		ctx.startActivity(i);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void loadUrlInWebView(String openUrl) {
		WebSettings webSettings = webView.getSettings();
		// Mixed content mode exists only from Lollipop on.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			// Pages loaded from file URLs may not read other file URLs or content from any other
			// origin.
			webSettings.setAllowFileAccessFromFileURLs(false);
			webSettings.setAllowUniversalAccessFromFileURLs(false);
		}

		webSettings.setAppCachePath(getCacheDir().getAbsolutePath());
		webSettings.setAppCacheEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

		webView.setWebViewClient(new TermsWebViewClient());
		webView.setWebChromeClient(chromeClient);

		webView.setLayerType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
		// The URL is percent-decoded before loading; for files it comes from Uri.fromFile, and for
		// remote content it comes from the config's "url".
		webView.loadUrl(Uri.decode(openUrl));

	}

	private void showLoading(boolean show) {
		findViewById(R.id.loading_layout).setVisibility(show ? View.VISIBLE : View.GONE);
		findViewById(R.id.webViewTermsConditions).setVisibility(show ? View.GONE : View.VISIBLE);
		// The hide-text view is toggled with the web view only when the config sets isHideText;
		// otherwise it keeps the visibility the layout gives it.
		if (AppUtils.getJsonBoolean(configJson, "isHideText"))
			findViewById(R.id.tv_HideText).setVisibility(show ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms_and_condition);

		readIntentExtras();
		bindViews();
		configureViews();
	}

	private void readIntentExtras() {
		if (getIntent().getExtras() != null) {
			// Each missing extra falls back to false or an empty string.
			readOnly = getIntent().getExtras().containsKey("isReadOnly") ? getIntent().getExtras().getBoolean("isReadOnly") : false;
			useJson = getIntent().getExtras().containsKey("isUseJson") ? getIntent().getExtras().getBoolean("isUseJson") : false;
			localFile = getIntent().getExtras().containsKey("isLocal") ? getIntent().getExtras().getBoolean("isLocal") : false;
			fileName = getIntent().getExtras().containsKey("fileName") ? getIntent().getExtras().getString("fileName") : "";
			try {
				String data = getIntent().getExtras().containsKey("openUrl") ? getIntent().getExtras().getString("openUrl") : "";
				// The JSON is parsed only in JSON mode; a parse failure is logged and leaves
				// configJson as the empty object created at field initialisation.
				if (useJson && !TextUtils.isEmpty(data))
					configJson = new JSONObject(data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void configureViews() {
		// Read-only mode shows the back button and web view; accept mode shows the accept button
		// and the scrollable terms text.
		acceptButton.setVisibility(readOnly ? View.GONE : View.VISIBLE);
		backButton.setVisibility(readOnly ? View.VISIBLE : View.GONE);
		webView.setVisibility(readOnly ? View.VISIBLE : View.GONE);
		termsScrollView.setVisibility(readOnly ? View.GONE : View.VISIBLE);
		// The back arrow is tinted with the "headerButtonColor" entry of the loader's commands
		// JSON.
		backButton.setImageDrawable(AppUtils.getTintedDrawable(this, R.drawable.ic_arrow_back_white_24dp, AppUtils.getJsonString(IntegrationLoader.commandsJson, "headerButtonColor")));

		if (readOnly) {
			// Read-only mode loads content straight away and shows the spinner until
			// onPageFinished hides it.
			showLoading(true);
			loadContent();
		}
	}

	private void loadContent() {
		String openUrl;
		File folder;
		// There are three cases. JSON remote uses the config's "url" as is. JSON local uses the
		// config's "fileName" inside the app directory. Otherwise the fileName extra is used, or
		// acknowledgment.html when it is empty. A file path outside the app directory loads
		// about:blank instead.
		if (useJson) {
			if (!localFile) {
				openUrl = AppUtils.getJsonString(configJson, "url");
			} else {
				folder = new File(AppUtils.getAppDirectory() + File.separator + AppUtils.getJsonString(configJson, "fileName"));
				openUrl = isInFilesPath(folder) ? Uri.fromFile(folder).toString() : "about:blank";
			}
		} else {
			folder = new File(AppUtils.getAppDirectory() + File.separator + (TextUtils.isEmpty(fileName) ? "acknowledgment.html" : fileName));
			openUrl = isInFilesPath(folder) ? Uri.fromFile(folder).toString() : "about:blank";
		}
		loadUrlInWebView(openUrl);
	}

	private boolean isInFilesPath(File file) {
		try {
			// Both paths are canonicalised, so ".." segments and symbolic links are resolved
			// before the prefix check; for example, a file name of "../other.html" resolves
			// outside the base and gives false.
			String basePath = new File(AppUtils.getAppDirectory() + File.separator).getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				// The trailing separator stops a sibling directory such as "dir2" from matching a
				// base of "dir".
				basePath += File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			e.printStackTrace();
			// A path that cannot be resolved counts as outside, so loadContent falls back to
			// about:blank.
			return false;
		}
	}

	private void bindViews() {
		acceptButton = (Button) findViewById(R.id.button_eula_accept);
		backButton = (ImageButton) findViewById(R.id.backBtn);
		TextView termsTextView = (TextView) findViewById(R.id.terms);
		webView = (WebView) findViewById(R.id.webViewTermsConditions);
		termsScrollView = (ScrollView) findViewById(R.id.scrollViewTermsConditions);

		termsTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// In accept mode, tapping the terms swaps the scrolling text for the web view and
				// loads the same content as read-only mode.
				showLoading(true);
				loadContent();
				webView.setVisibility(View.VISIBLE);
				termsScrollView.setVisibility(View.GONE);
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The back button behaves like the system back key.
				onBackPressed();
			}
		});

		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				PreferenceStore pref = new PreferenceStore(TermsAndConditionAppCompactActivity.this);
				pref.setEulaAccepted(true);

				// Acceptance also clears the atac flag in preferences and ends atac mode before
				// the web app opens.
				pref.setAtac(false);
				AppUtils.endAtacMode();
				// The fifth argument is true only when the stored user id is not empty; the logo
				// URL and start path come from the current settings.
				WebAppActivity.openLocalFileWithAuth(
						TermsAndConditionAppCompactActivity.this,
						"index.html",
						true,
						true,
						!AppUtils.isEmpty(new PreferenceStore(App.getInstance().getApplicationContext()).getUserId()),
						SettingsManager.getSettings().getLogoUrl(),
						SettingsManager.getSettings().getStartPath(), null, "");

				// finish() only schedules the activity to close, so the request below is still
				// created and fired.
				finish();

				final BuildVersionRequest request = new BuildVersionRequest(TermsAndConditionAppCompactActivity.this);
				request.setListener(new ResponseListener() {
					@Override
					public void onRequestComplete(ApiError error, Object data, ClientEvent clientEvent) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {

							}
						});

					}
				});
				// Request results are delivered on the main looper; the listener posts an empty
				// runnable and changes nothing on this screen.
				request.setLooper(Looper.getMainLooper());
				request.fire();

			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		applyTheme();
	}

	private WebChromeClient chromeClient = new WebChromeClient() {
		@Override
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
				WebChromeClient.FileChooserParams fileChooserParams) {
			// Returning true claims the file-chooser request; no chooser is opened here and the
			// callback is not invoked.
			return true;
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage message) {
			// Returning true marks console messages as handled, so the WebView does not log them
			// itself.
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
		}
	};

	public class TermsWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView webView, String url) {
			super.onPageFinished(webView, url);
			// The spinner is hidden after each finished page load, about:blank included.
			showLoading(false);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The bridge-loaded URL is swallowed and never navigates the page.
			if (url.toLowerCase().contains("wvjbscheme://__BRIDGE_LOADED__".toLowerCase().toString())) {
				return true;
			}

			//internal urls stay in this webview, others are opened outside
			if (!AppUtils.isInternalUrl(url)) {
				AppUtils.openInBrowser(TermsAndConditionAppCompactActivity.this, url);
				return true;
			}
			// Every path returns true, so the WebView never navigates on its own; internal URLs
			// are loaded into this view explicitly.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			LogUtils.error("Term and condition activity::onReceivedSslError : ERROR = " + error);
			// The error is logged and the handler is passed to AppUtils.handleSslError; the super
			// method is not called here.
			AppUtils.handleSslError(TermsAndConditionAppCompactActivity.this, handler);
		}
	}
}
