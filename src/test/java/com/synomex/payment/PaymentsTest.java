package com.synomex.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.alphabiov3.R;
import com.dorbetor.IPayIHActivity;
import com.synomex.WebAppActivity;
import com.synomex.testing.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Payments a web app's page starts through the bridge: the providers' stand-ins answer unpaid. */
public class PaymentsTest extends AppTest {

    @Test
    public void cardFormRefusesAnIncompleteNumberAndTheDeclinedCardPaysNothing() throws Exception {
        WebAppActivity page = openPage();
        ShadowActivity.IntentForResult pay = pay(page, "getStripeToken", 9016,
                "{\"key\":\"pk_test_stand_in\",\"amountlabel\":\"Pay 10.00\",\"nextButtonCallback\":\"paid\"}");
        final StripePaymentActivity form = Robolectric.buildActivity(StripePaymentActivity.class, pay.intent).setup().get();
        type(form, com.stripe.android.R.id.et_add_source_card_number_ml, "4242 4242");
        type(form, com.stripe.android.R.id.et_add_source_expiry_ml, "12/30");
        type(form, com.stripe.android.R.id.et_add_source_cvc_ml, "123");
        type(form, com.stripe.android.R.id.et_add_source_postal_ml, "50000");
        form.findViewById(R.id.button_pay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());
        type(form, com.stripe.android.R.id.et_add_source_card_number_ml, "4242424242424242");
        form.findViewById(R.id.button_pay).performClick();
        waitUntil("the decline", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Your card was declined.", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
    }

    @Test
    public void leavingTheCardFormWhileTheCardIsCheckedClosesIt() throws Exception {
        WebAppActivity page = openPage();
        ShadowActivity.IntentForResult pay = pay(page, "getStripeToken", 9016,
                "{\"key\":\"pk_test_stand_in\",\"amountlabel\":\"Pay 10.00\",\"nextButtonCallback\":\"paid\"}");
        ActivityController<StripePaymentActivity> form = Robolectric.buildActivity(StripePaymentActivity.class, pay.intent).setup();
        type(form.get(), com.stripe.android.R.id.et_add_source_card_number_ml, "4242424242424242");
        type(form.get(), com.stripe.android.R.id.et_add_source_expiry_ml, "12/30");
        type(form.get(), com.stripe.android.R.id.et_add_source_cvc_ml, "123");
        type(form.get(), com.stripe.android.R.id.et_add_source_postal_ml, "50000");
        form.get().findViewById(R.id.button_pay).performClick();
        form.get().onBackPressed();
        form.pause().stop().destroy();
        // The provider's answer, arriving after the form is gone, is not acted on.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void iPay88HandsThePageTheUnpaidResult() throws Exception {
        WebAppActivity page = openPage();
        ShadowActivity.IntentForResult pay = pay(page, "callNativeiPay88", 9030,
                "{\"MerchantKey\":\"stand-in-key\",\"MerchantCode\":\"M0001\",\"Currency\":\"MYR\",\"Amount\":\"10.00\",\"nextButtonCallback\":\"paid\"}");
        assertTrue(Robolectric.buildActivity(IPayIHActivity.class, pay.intent).create().get().isFinishing());
        shadowOf(page).receiveResult(pay.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView(page)).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("javascript:paid(") && js.contains("\"status\":\"failed\""));
    }

    private static void type(Activity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /** A web app's page, as the app opens one. */
    private static WebAppActivity openPage() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        WebAppActivity.openIntegratedPage(caller, "file:///android_asset/pay.html", "58aeacc60a4d8ab00a029fd5", "Pay");
        Intent intent = shadowOf(caller).getNextStartedActivity();
        WebAppActivity page = Robolectric.buildActivity(WebAppActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    private static WebView webView(WebAppActivity page) {
        return (WebView) page.findViewById(R.id.webkitWebView1);
    }

    /** The page's call of a payment's bridge method ("Android" in the page): the screen it opens for its result. */
    private static ShadowActivity.IntentForResult pay(WebAppActivity page, String method, int requestCode, String json) throws Exception {
        Object bridge = shadowOf(webView(page)).getJavascriptInterface("Android");
        bridge.getClass().getMethod(method, String.class).invoke(bridge, json);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult pay = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(requestCode, pay.requestCode);
        return pay;
    }
}
