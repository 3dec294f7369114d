package com.dorbetor;

/**
 * Stand-in for the iPay88 SDK's result delegate (the SDK is proprietary and not served): the
 * payment screen reports through it how the payment ended.
 */
public interface e {

    /** Requery result: transaction id, reference, amount, status. */
    void a(String transId, String refNo, String amount, String status);

    /** The payment succeeded. */
    void a(String transId, String refNo, String amount, String remark, String authCode, String paymentId,
           String status, String signature, String errDesc);

    /** The payment failed. */
    void b(String transId, String refNo, String amount, String remark, String errDesc, String paymentId,
           String status, String signature, String errCode);

    /** The payment was cancelled. */
    void c(String transId, String refNo, String amount, String remark, String errDesc, String paymentId,
           String status, String signature, String errCode);
}
