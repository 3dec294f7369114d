/*
 * Builds a payment request from a JSON object and launches it for a result with request code 9030.
 * Each request field is read from paramsJson by its key and passed to the request object. The
 * anonymous callback logs each outcome. For the three outcomes that carry a full result, it stores
 * a small JSON record with status success, failed or canceled through
 * PreferenceStore.setPaymentResponse.
 */
package com.synomex.payment2;

import android.app.Activity;
import android.util.Log;

import com.dorbetor.b_2;
import com.dorbetor.c_2;
import com.dorbetor.e;
import com.synomex.App;
import com.synomex.prefs.PreferenceStore;
import com.synomex.utils.AppUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import org.json.JSONObject;

public class PaymentLauncher {

    public static String className = "com.synomex.a.a";

    /**
     * The anonymous callback below is one implementation, so it has to be an e and also
     * Serializable.
     */
    public interface PaymentCallback extends e, Serializable {  }

    /**
     * Every field is read with AppUtils.getJsonString, and only RefNo is checked. Any other
     * missing key passes through as whatever that helper returns.
     */
    public static void startPayment(final Activity context, final JSONObject paramsJson) {

        try {
            final c_2 myPaymentRequest = new c_2();

            myPaymentRequest.c(AppUtils.getJsonString(paramsJson, "MerchantKey"));//merchant key
            myPaymentRequest.d(AppUtils.getJsonString(paramsJson, "MerchantCode"));//merchant code
            // This field gets an empty string, not a value from paramsJson.
            myPaymentRequest.e("");
            myPaymentRequest.h(AppUtils.getJsonString(paramsJson, "Currency"));//currency
            String refNo = AppUtils.getJsonString(paramsJson, "RefNo");
            // A missing or empty RefNo is replaced by "ORD" followed by a random double in the
            // range 0 to 1. That generated reference is not saved here, so the stored callback
            // record is the only place it comes back.
            myPaymentRequest.f(refNo != null && !refNo.isEmpty() ? refNo : "ORD" + (new Random()).nextDouble());//reference no, a random one when none is supplied
            myPaymentRequest.g(AppUtils.getJsonString(paramsJson, "Amount"));//amount :
            myPaymentRequest.i(AppUtils.getJsonString(paramsJson, "ProdDesc"));//ProdDesc :

            myPaymentRequest.j(AppUtils.getJsonString(paramsJson, "UserName"));//Username :
            myPaymentRequest.k(AppUtils.getJsonString(paramsJson, "UserEmail"));//UserEmail :
            myPaymentRequest.l(AppUtils.getJsonString(paramsJson, "UserContact"));//UserContact :
            myPaymentRequest.m(AppUtils.getJsonString(paramsJson, "Remark"));//Remark :
            // A fixed ISO-8859-1 value is passed here instead of anything from paramsJson.
            myPaymentRequest.n("ISO-8859-1");

            myPaymentRequest.b(AppUtils.getJsonString(paramsJson, "Country"));//Country :

            myPaymentRequest.a(AppUtils.getJsonString(paramsJson, "BackendPostURL"));//BackendPostURL :

            //Launch payment
            context.startActivityForResult(b_2.a().a(myPaymentRequest, context,
                    new PaymentCallback() {
                        // This four-argument callback only logs. Nothing is stored, so a stored
                        // record exists only after one of the three callbacks below.
                        @Override
                        public void a(String transId, String refNo, String amount, String status) {
                            Log.d("Ipaypayment", "onRequeryResult");
                        }

                        // Stores status "success" with TransId, RefNo, Amount, Remark and
                        // AuthCode; paymentId, status, signature and errDesc are not kept.
                        @Override
                        public void a(String transId, String refNo, String amount, String remark, String authCode, String paymentId, String status, String signature, String errDesc) {

                            Log.d("Ipaypayment", "onPaymentSucceeded");

                            try {

                                JSONObject result = new JSONObject();
                                result.put("status", "success");
                                result.put("TransId", transId);
                                result.put("RefNo", refNo);
                                result.put("Amount", amount);
                                result.put("Remark", remark);
                                result.put("AuthCode", authCode);

                                // The store is built from the application context, not the
                                // launching activity, so it works even if that activity has
                                // finished.
                                PreferenceStore appPreference = new PreferenceStore(App.getInstance().getApplicationContext());
                                appPreference.setPaymentResponse(result);
                            } catch (Exception e) {
                                // Any error while building or saving the record is only printed;
                                // nothing else reports it.
                                e.printStackTrace();
                            }

                        }

                        // The failure record keeps ErrDesc in place of AuthCode; errCode,
                        // paymentId and signature are dropped.
                        @Override
                        public void b(String transId, String refNo, String amount, String remark, String errDesc, String paymentId, String status, String signature, String errCode) {
                            Log.d("Ipaypayment", "onPaymentFailed" + errDesc);

                            try {

                                JSONObject result = new JSONObject();
                                result.put("status", "failed");
                                result.put("TransId", transId);
                                result.put("RefNo", refNo);
                                result.put("Amount", amount);
                                result.put("Remark", remark);
                                result.put("ErrDesc", errDesc);

                                PreferenceStore appPreference = new PreferenceStore(App.getInstance().getApplicationContext());
                                appPreference.setPaymentResponse(result);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // A cancellation stores the same fields as a failure, with status
                        // "canceled".
                        @Override
                        public void c(String transId, String refNo, String amount, String remark, String errDesc, String paymentId, String status, String signature, String errCode) {
                            Log.d("Ipaypayment", "onPaymentCanceled");

                            try {

                                JSONObject result = new JSONObject();
                                result.put("status", "canceled");
                                result.put("TransId", transId);
                                result.put("RefNo", refNo);
                                result.put("Amount", amount);
                                result.put("Remark", remark);
                                result.put("ErrDesc", errDesc);

                                PreferenceStore appPreference = new PreferenceStore(App.getInstance().getApplicationContext());
                                appPreference.setPaymentResponse(result);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    , 0), 9030);

        } catch (UnsupportedEncodingException e) {
            // This checked exception can only come from calls inside the try. When it is thrown,
            // nothing is launched and the error is only printed.
            e.printStackTrace();
        }

    }
}
