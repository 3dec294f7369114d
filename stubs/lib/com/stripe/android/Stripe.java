package com.stripe.android;

import android.content.Context;

import com.stripe.android.exception.CardException;
import com.stripe.android.model.Source;
import com.stripe.android.model.SourceParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Stripe SDK's API client (com.stripe:stripe-android 8.1.0 sends it to
 * api.stripe.com, a payment provider this build does not reach; the rest of the SDK is the real
 * one). No card is charged: every card source request is declined, as Stripe answers a declined
 * card. Only a test's own call to setPaidForTest makes it hand back a card source.
 */
public class Stripe {

    private static boolean paidForTest;

    private final Context context;

    public Stripe(Context context) {
        this.context = context;
    }

    /**
     * For tests only: whether card sources are created instead of declined.
     */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    public Source createSourceSynchronous(SourceParams params, String publishableKey) throws CardException {
        if (!paidForTest) {
            throw new CardException("Your card was declined.", null, "card_declined", null,
                    "generic_decline", null, 402, null);
        }
        try {
            JSONObject source = new JSONObject();
            source.put("id", "src_" + Long.toHexString(System.nanoTime()));
            source.put("object", "source");
            source.put("type", Source.CARD);
            source.put("status", "chargeable");
            source.put("livemode", false);
            source.put("created", System.currentTimeMillis() / 1000);
            return Source.fromJson(source);
        } catch (JSONException e) {
            throw new CardException(e.getMessage(), null, "processing_error", null, null, null, 402, e);
        }
    }
}
