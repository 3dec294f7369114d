package com.dorbetor;

import java.io.Serializable;

/**
 * Stand-in for the iPay88 SDK's payment request (the SDK is proprietary and not served): the
 * merchant, order and customer values the payment screen is started with.
 */
public class c_2 implements Serializable {

    String backendPostUrl;
    String country;
    String merchantKey;
    String merchantCode;
    String paymentId;
    String refNo;
    String amount;
    String currency;
    String prodDesc;
    String userName;
    String userEmail;
    String userContact;
    String remark;
    String lang;

    public void a(String backendPostUrl) {
        this.backendPostUrl = backendPostUrl;
    }

    public void b(String country) {
        this.country = country;
    }

    public void c(String merchantKey) {
        this.merchantKey = merchantKey;
    }

    public void d(String merchantCode) {
        this.merchantCode = merchantCode;
    }

    public void e(String paymentId) {
        this.paymentId = paymentId;
    }

    public void f(String refNo) {
        this.refNo = refNo;
    }

    public void g(String amount) {
        this.amount = amount;
    }

    public void h(String currency) {
        this.currency = currency;
    }

    public void i(String prodDesc) {
        this.prodDesc = prodDesc;
    }

    public void j(String userName) {
        this.userName = userName;
    }

    public void k(String userEmail) {
        this.userEmail = userEmail;
    }

    public void l(String userContact) {
        this.userContact = userContact;
    }

    public void m(String remark) {
        this.remark = remark;
    }

    public void n(String lang) {
        this.lang = lang;
    }
}
