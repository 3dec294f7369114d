/*
 * Runs a fixed sequence of full-screen onboarding steps, or a single chat-onboarding step when the
 * launching intent asks for it. Every step is driven by the integer tag carried by both the Next
 * button and the parent layout: one shared click listener reads that tag, swaps the logo, title
 * and text, sets the next tag, and for some steps sends a broadcast. initViews must run after
 * setContentView, because it looks up the views and immediately invokes the listener to draw the
 * first step. The final steps record completion in PreferenceStore and finish the activity.
 */
package com.synomex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.prefs.PreferenceStore;
import com.synomex.service.SettingsManager;
import com.synomex.utils.AppUtils;
import com.synomex.utils.FontUtils;

public class OnboardingScreenActivity extends Activity {

    private TextView titleView, everyoneView, filesHintView, allFilesView, hintView, infoView;
    private ImageView logoView, topInnerImage;
    private Button nextButton;
    DisplayMetrics metrics;
    private RelativeLayout parentLayout, contactLayout, filesLayout, chatScreenLayout, appsRealTimeLayout;
    /**
     * Selects the single-step chat flow; it is read from the intent in onCreate before any view is
     * built.
     */
    boolean isChatOnBoarding = false;

    /**
     * Leaves the flag false when the intent has no extras or lacks the key, so a plain start shows
     * the main sequence.
     */
    private void readChatFlag() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("isChatScreenOnBoarding")) {
                isChatOnBoarding = extras.getBoolean("isChatScreenOnBoarding");
            }
        }
    }

    /**
     * Starts the main sequence, since no extras means isChatScreenOnBoarding is absent.
     */
    public static void start(Context context) {
        start(context, null);
    }

    /**
     * Copies the given extras into the intent, for example a bundle holding
     * isChatScreenOnBoarding=true to open the chat step.
     */
    public static void start(Context context, Bundle data) {
        Intent starter = new Intent(context, OnboardingScreenActivity.class);
        if (data != null) {
            starter.putExtras(data);
        }
        context.startActivity(starter);
    }

    private void initViews() {
        metrics = new DisplayMetrics();

        nextButton = (Button) findViewById(R.id.btnNext);
        titleView = (TextView) findViewById(R.id.tvTitle);
        infoView = (TextView) findViewById(R.id.tvInfo);
        everyoneView = (TextView) findViewById(R.id.tvEveryone);
        filesHintView = (TextView) findViewById(R.id.tvhintFiles);
        allFilesView = (TextView) findViewById(R.id.tvAllFiles);
        hintView = (TextView) findViewById(R.id.tvhint);
        logoView = (ImageView) findViewById(R.id.logo);
        contactLayout = findViewById(R.id.topLayoutContact);
        filesLayout = findViewById(R.id.topLayoutFiles);
        chatScreenLayout = (RelativeLayout) findViewById(R.id.chat_screen_layout);
        appsRealTimeLayout = findViewById(R.id.topLayoutAppsRealTime);

        parentLayout = (RelativeLayout) findViewById(R.id.parent);
        topInnerImage = (ImageView) findViewById(R.id.topInnerImg);

        titleView.setTypeface(FontUtils.getRegularTypeface(this));
        infoView.setTypeface(FontUtils.getRegularTypeface(this));
        nextButton.setTypeface(FontUtils.getRegularTypeface(this));
        everyoneView.setTypeface(FontUtils.getRegularTypeface(this));
        filesHintView.setTypeface(FontUtils.getRegularTypeface(this));
        allFilesView.setTypeface(FontUtils.getRegularTypeface(this));
        hintView.setTypeface(FontUtils.getRegularTypeface(this));

        // The first step is 7 (custom apps) unless the apps screen is hidden, in which case it
        // starts at 1 (recent messages); both views carry the same tag so tapping anywhere
        // advances.
        nextButton.setTag(AppUtils.isAppsScreenHidden() ? 1 : 7);
        parentLayout.setTag(AppUtils.isAppsScreenHidden() ? 1 : 7);
        nextButton.setOnClickListener(clickListener);
        parentLayout.setOnClickListener(clickListener);
        // Invokes the listener by hand so the first step is rendered now rather than on the first
        // tap.
        clickListener.onClick(nextButton);

        // Runs after the first step is drawn, so in chat mode it overwrites that step's text, logo
        // and tags.
        showChatOnboarding();
    }

    private void showChatOnboarding() {
        if (isChatOnBoarding) {
            nextButton.setText(R.string.label_got_it);
            titleView.setText(R.string.label_chat_post_note);
            infoView.setText(R.string.text_onboarding_chat);
            logoView.setImageResource(R.drawable.chat_swipe_logo);
            chatScreenLayout.setVisibility(View.VISIBLE);
            // Tag 6 makes the next tap save the chat flag and finish instead of continuing the
            // main sequence.
            nextButton.setTag(6);
            parentLayout.setTag(6);
            nextButton.setBackgroundResource(R.drawable.btn_got_it_onboarding_selector);
        }
    }

    // The clicked view's tag holds the onboarding step to show.
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // The clicked view's tag is read before the switch changes it, so the detail
                // layouts below follow the step being shown; a missing tag fails the unboxing and
                // lands in the catch.
                int viewTag = (Integer) view.getTag();
                // Only one detail layout is visible at a time: contacts for step 2, files for step
                // 3, real-time apps for step 8.
                contactLayout.setVisibility(viewTag == 2 ? View.VISIBLE : View.GONE);
                filesLayout.setVisibility(viewTag == 3 ? View.VISIBLE : View.GONE);
                appsRealTimeLayout.setVisibility(viewTag == 8 ? View.VISIBLE : View.GONE);
                switch ((Integer) view.getTag()) {
                    // Steps chain 7 → 8 → 1 → 2 → 3 → 5, or 2 → 5 when the feature check in step 2
                    // is false.
                    case 1:
                        logoView.setImageResource(R.drawable.recent_message);
                        titleView.setText(R.string.label_recent_messages);
                        infoView.setText(getString(R.string.text_onboarding_recent));

                        nextButton.setTag(2);
                        parentLayout.setTag(2);
                        getApplicationContext().sendBroadcast(new Intent("${applicationId}.RECENT_ONBOARD_RECEIVER"));
                        break;
                    case 2:
                        logoView.setImageResource(R.drawable.onboarding_contact);
                        titleView.setText(R.string.contacts);
                        infoView.setText(getString(R.string.text_onboarding_contact));

                        // Skips the files step when isFeatureI is false, so the next tap goes
                        // straight to completion.
                        nextButton.setTag((SettingsManager.getSettings().isFeatureI() ? 3 : 5));
                        parentLayout.setTag((SettingsManager.getSettings().isFeatureI() ? 3 : 5));
                        getApplicationContext().sendBroadcast(new Intent("${applicationId}.CONTACT_ONBOARD_RECEIVER"));
                        break;
                    case 3:
                        logoView.setImageResource(R.drawable.onboarding_files);
                        titleView.setText(R.string.navdrawer_item_file);
                        infoView.setText(getString(R.string.text_onboarding_files));

                        // The button label becomes done here because step 5, reached next, ends
                        // the activity.
                        nextButton.setText(R.string.done);
                        nextButton.setTag(5);
                        parentLayout.setTag(5);
                        getApplicationContext().sendBroadcast(new Intent("${applicationId}.FILES_ONBOARD_RECEIVER"));
                        break;
                    // Marks main onboarding complete, broadcasts the action picked by
                    // getReceiverAction, then closes.
                    case 5:
                        new PreferenceStore(OnboardingScreenActivity.this).putBoolean("isOnBoardingMain", true);
                        getApplicationContext().sendBroadcast(new Intent(getReceiverAction()));
                        finish();
                        break;

                    // Chat onboarding ends in one tap and sends no broadcast.
                    case 6:
                        new PreferenceStore(OnboardingScreenActivity.this).putBoolean("isOnBoardingChat", true);
                        finish();
                        break;
                    case 7:
                        logoView.setImageResource(R.drawable.onboarding_apps);
                        titleView.setText(R.string.label_custom_apps);
                        infoView.setText(getString(R.string.text_onboarding_apps));

                        nextButton.setTag(8);
                        parentLayout.setTag(8);
                        break;
                    case 8:
                        logoView.setImageResource(R.drawable.recent_message);
                        titleView.setText(R.string.label_real_time_updates);
                        infoView.setText(getString(R.string.text_onboarding_apps_real_time_updates));

                        // After the two apps steps the flow joins the common sequence at step 1.
                        nextButton.setTag(1);
                        parentLayout.setTag(1);
                        break;
                }
            } catch (Exception e) {
                // Any failure is printed and the current step stays on screen, since no tag has
                // been changed.
                e.printStackTrace();
            }
        }
    };

    /**
     * Chooses which screen receives the completion broadcast from the settings' min version; for
     * example 3 yields the contact receiver and 4 the files receiver.
     */
    private String getReceiverAction() {
        switch (SettingsManager.getSettings().getMinVersion()) {
            case 1:
                return "${applicationId}.APPS_ONBOARD_RECEIVER";
            case 2:
                return "${applicationId}.RECENT_ONBOARD_RECEIVER";
            case 3:
                return "${applicationId}.CONTACT_ONBOARD_RECEIVER";
            case 4:
                return "${applicationId}.FILES_ONBOARD_RECEIVER";
            default:
                // For any other value, recent messages is chosen when the apps screen is hidden or
                // recent is the default, otherwise apps.
                return (AppUtils.isAppsScreenHidden() || AppUtils.isRecentScreenDefault())
                        ? "${applicationId}.RECENT_ONBOARD_RECEIVER"
                        : "${applicationId}.APPS_ONBOARD_RECEIVER";
        }
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored, so the activity closes only through step 5 or 6.
        return;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Recomputes the width after rotation: a third of the screen width minus 24 dp, so on a
        // 1080 px wide screen it is 360 px minus that converted margin.
        everyoneView.setWidth(metrics.widthPixels / 3 - (int) AppUtils.dpToPx(24, OnboardingScreenActivity.this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this precedes the
        // layout inflation.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // The flag must be known before choosing fullscreen; chat onboarding keeps the status bar.
        readChatFlag();
        if (!isChatOnBoarding) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Inflation has to come before initViews, whose findViewById lookups would otherwise
        // return null.
        setContentView(R.layout.onboarding_screen_activity);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Applies the same one-third width rule as onConfigurationChanged when the screen returns
        // to the foreground.
        everyoneView.setWidth(metrics.widthPixels / 3 - (int) AppUtils.dpToPx(24, OnboardingScreenActivity.this));
    }
}
