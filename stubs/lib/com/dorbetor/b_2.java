package com.dorbetor;

import android.app.Activity;
import android.content.Intent;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * Stand-in for the iPay88 SDK's entry point (the SDK is proprietary and not served): builds the
 * Intent of the payment screen for a request and the delegate that is told the result.
 */
public class b_2 {

    private static b_2 instance;

    public static b_2 a() {
        if (instance == null) {
            instance = new b_2();
        }
        return instance;
    }

    /**
     * The payment screen for the request; the delegate must be Serializable to travel with it.
     */
    public Intent a(c_2 payment, Activity activity, e delegate, int payMethod) throws UnsupportedEncodingException {
        if (payment.merchantKey == null || payment.merchantCode == null || payment.amount == null) {
            throw new UnsupportedEncodingException("Merchant key, merchant code and amount are required");
        }
        Intent intent = new Intent(activity, IPayIHActivity.class);
        intent.putExtra(IPayIHActivity.EXTRA_PAYMENT, payment);
        intent.putExtra(IPayIHActivity.EXTRA_DELEGATE, (Serializable) delegate);
        intent.putExtra(IPayIHActivity.EXTRA_PAY_METHOD, payMethod);
        return intent;
    }
}
