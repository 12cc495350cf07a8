// Stand-in for Midtrans corekit's MidtransSDK: Midtrans is a payment service that isn't served here, so no payment is ever made and every GoPay payment answers unpaid.
package com.midtrans.sdk.corekit.core;

import com.midtrans.sdk.corekit.callback.TransactionCallback;
import com.midtrans.sdk.corekit.models.TransactionResponse;

public class MidtransSDK {

    /** Shown to the user by the app, which then treats the payment as not made. */
    static final String UNPAID_REASON = "Pembayaran GoPay tidak dapat diproses saat ini.";

    private static final MidtransSDK INSTANCE = new MidtransSDK();

    private MidtransSDK() {
    }

    public static MidtransSDK getInstance() {
        return INSTANCE;
    }

    /**
     * Answers onFailure at once, on the calling thread, with a response that has no deeplink.
     */
    public void paymentUsingGoPay(String snapToken, TransactionCallback callback) {
        callback.onFailure(new TransactionResponse(null), UNPAID_REASON);
    }
}
