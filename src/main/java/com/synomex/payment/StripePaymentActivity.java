/*
 * Collects a card through a multiline card widget and turns it into a card source ID that is
 * handed back to the calling activity. A caller launches it with start and passes a JSON string
 * under "extra_stripe_payment". onCreate parses that string into paymentData, which then supplies
 * the publishable key, logo file name, button label and colour, description and page title.
 * Pressing the pay button creates the source off the main thread while a progress dialog shows. On
 * success the activity returns the original JSON, the source ID and the remember-me choice as an
 * OK result, and onDestroy drops any pending work.
 */
package com.synomex.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.BaseActivity2;
import com.synomex.payment.progress.ProgressController;
import com.synomex.utils.AppUtils;
import com.synomex.utils.BitmapUtils;
import com.synomex.utils.ThemeUtils;
import com.synomex.widgets.BezelImageView;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.Stripe;
import com.stripe.android.model.Card;
import com.stripe.android.model.Source;
import com.stripe.android.model.SourceParams;
import com.stripe.android.view.CardMultilineWidget;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import java.io.File;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class StripePaymentActivity extends BaseActivity2 implements View.OnClickListener {
    private CardMultilineWidget cardWidget;
    private Button payButton;
    private String imageName = "", publishableKey = "";
    private BezelImageView logoImage;
    private JSONObject paymentData;
    private CheckBox rememberMeCheckBox;
    private TextView descriptionView;
    /**
     * Holds the source-creation subscription so onDestroy can cancel it. It is created in
     * setupViews, so setupViews must run before onDestroy does.
     */
    private CompositeSubscription subscriptions;
    private ProgressController progressController;
    private Toolbar toolbar;

    private void setupViews() {
        payButton = findViewById(R.id.button_pay);
        rememberMeCheckBox = findViewById(R.id.chk_remember_me);
        logoImage = findViewById(R.id.logoImg);
        payButton.setOnClickListener(this);

        payButton.setText(TextUtils.isEmpty(AppUtils.getJsonString(paymentData,"amountlabel")) ? AppUtils.getString(R.string.label_pay_xx) : AppUtils.getJsonString(paymentData,"amountlabel"));
        payButton.setBackgroundDrawable(ThemeUtils.getRoundRectDrawable(this, AppUtils.getJsonString(paymentData,"buttonbgcolor")));

        // Created once per screen rather than once per attempt, so every payment attempt goes into
        // the same container that onDestroy clears.
        subscriptions = new CompositeSubscription();
        cardWidget = findViewById(R.id.card_multiline_widget);
        progressController = new ProgressController(getSupportFragmentManager());

        descriptionView = findViewById(R.id.textview_description);
        String description = AppUtils.getJsonString(paymentData,"description");
        // The description row is hidden when there is no text, so an empty value leaves no blank
        // space.
        descriptionView.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        descriptionView.setText(description);

        // The logo is decoded from the app directory only when a name was given and that file
        // exists; otherwise the layout's own image stays.
        if( !TextUtils.isEmpty(imageName) && new File(AppUtils.getAppDirectory() + File.separator +imageName).exists() ) {
            logoImage.setImageBitmap(BitmapUtils.decodeFileForPage(AppUtils.getAppDirectory() + File.separator + imageName));
        }
    }

    /**
     * Nothing is sent while the widget yields no card. Otherwise the source is created on an IO
     * thread with the publishable key that onCreate registered in PaymentConfiguration, and the
     * result is observed on the main thread.
     */
    private void submitPayment() {
        Card card = cardWidget.getCard();

        if (card == null) {
            return;
        }
        final Stripe stripe = new Stripe(this);
        final SourceParams sourceParams = SourceParams.createCardParams(card);
        // Creates the card source in the background, showing progress meanwhile
        Observable<Source> sourceObservable = Observable
                .fromCallable(new Callable<Source>() {
                    @Override
                    public Source call() throws Exception {
                        return stripe.createSourceSynchronous(sourceParams, PaymentConfiguration.getInstance().getPublishableKey());
                    }
                });

        // doOnSubscribe runs on the thread that calls subscribe, here the main thread from
        // onClick, so the dialog appears at once. RxJava unsubscribes after the success or error
        // callback, so doOnUnsubscribe dismisses the dialog on both paths.
        subscriptions.add(sourceObservable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        progressController.show();
                    }
                })
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        progressController.dismiss();
                    }
                })
                .subscribe(new Action1<Source>() {
                    @Override
                    public void call(Source source) {
                        // A null source, or one whose type is not card, leaves the activity open
                        // with no result and no message.
                        if (source != null) {
                            if (!Source.CARD.equals(source.getType()))
                                return;
                            // The caller receives these three extras in onActivityResult, under
                            // the request code it passed to start.
                            Intent data = new Intent();
                            data.putExtra("stripePayment", paymentData.toString());
                            data.putExtra("token", source.getId());
                            data.putExtra("rememberMe", rememberMeCheckBox.isChecked());
                            setResult(Activity.RESULT_OK, data);
                            finish();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(final Throwable e) {
                        // The error's localized message is shown as a toast and the activity stays
                        // open, so another attempt can be made.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.showToast(StripePaymentActivity.this, e.getLocalizedMessage());
                            }
                        });
                    }
                }));
    }

    /**
     * The bundle must carry the payment JSON under "extra_stripe_payment". The activity is started
     * for a result so the caller gets the token, and a slide animation is applied to the
     * transition.
     */
    public static void start(final Activity activity, final Bundle bundle, int requestCode) {
        Intent i = new Intent(activity, StripePaymentActivity.class);
        i.putExtras(bundle);
        activity.startActivityForResult(i, requestCode);
        activity.overridePendingTransition(R.anim.anim_from_right, R.anim.anim_from_left);
    }

    /**
     * Leaves paymentData null when the extra is missing, empty or not valid JSON; the exception is
     * printed rather than thrown.
     */
    private void parseExtras() {
        try {
            Bundle bundle = getIntent().getExtras();
            String json = bundle.getString("extra_stripe_payment");
            if( !TextUtils.isEmpty(json) ) {
                paymentData = new JSONObject(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        applyToolbarColor(toolbar);
        ThemeUtils.applyToolbarTheme(this, toolbar, currentUser);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
    }

    /**
     * Sets the title on the toolbar view itself, so setupToolbar must already have assigned the
     * toolbar field.
     */
    public void setToolbarTitle(String pageTitle) {
        toolbar.setTitle(pageTitle);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_pay:
                submitPayment();
                break;
        }
    }

    /**
     * The order of these steps matters. Extras are parsed before the key and image name are read,
     * and the key is registered before any payment can be submitted. setupToolbar also runs before
     * setToolbarTitle, which uses the toolbar field.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stripe_payment);
        parseExtras();
        publishableKey = AppUtils.getJsonString(paymentData,"key");
        imageName = AppUtils.getJsonString(paymentData,"image");
        PaymentConfiguration.init(publishableKey);
        setupToolbar();
        setupViews();
        setToolbarTitle(AppUtils.getJsonString(paymentData,"pagetitle"));
    }

    @Override
    protected void onDestroy() {
        // Clearing unsubscribes any in-flight source request, and that also dismisses the progress
        // dialog through doOnUnsubscribe.
        subscriptions.clear();
        super.onDestroy();
    }
}
