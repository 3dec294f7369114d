package com.dorbetor;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the iPay88 SDK's payment screen (the SDK and its gateway are not rebuilt): no
 * payment is made, so it tells the delegate that the payment failed, as the SDK's result path
 * does, and closes. Only a test's own call to setPaidForTest makes it report success.
 */
public class IPayIHActivity extends Activity {

    static final String EXTRA_PAYMENT = "com.dorbetor.payment";
    static final String EXTRA_DELEGATE = "com.dorbetor.delegate";
    static final String EXTRA_PAY_METHOD = "com.dorbetor.payMethod";

    private static boolean paidForTest;

    /**
     * For tests only: whether the next payments are reported as paid.
     */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        c_2 payment = (c_2) getIntent().getSerializableExtra(EXTRA_PAYMENT);
        e delegate = (e) getIntent().getSerializableExtra(EXTRA_DELEGATE);
        if (payment != null && delegate != null) {
            if (paidForTest) {
                delegate.a("T" + System.currentTimeMillis(), payment.refNo, payment.amount, payment.remark, "",
                        payment.paymentId, "1", "", "");
            } else {
                delegate.b("", payment.refNo, payment.amount, payment.remark, "Payment not completed",
                        payment.paymentId, "0", "", "");
            }
        }
        setResult(RESULT_OK);
        finish();
    }
}
